/*
 * State shared by the whole plugin: the feature flags that the plugin reads from project
 * properties when it is applied, the Gradle logger, the cache of parsed manifests and small helpers.
 */
package com.talralio.plugins

import groovy.util.slurpersupport.GPathResult
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class Shared {
    static boolean TALRALIO_INTEGRATE_SDK = false
    static boolean TALRALIO_ENABLE_JUMBOMODE = false
    static boolean TALRALIO_ENABLE_LINT = false
    static boolean TALRALIO_DISABLE_LINT_FATAL_ONLY = false

    static final Logger Log = Logging.getLogger('talralio')

    static final String UTF_8 = 'UTF-8'

    // Manifests already parsed, keyed by absolute path.
    static final Map<String, GPathResult> parsedManifests = new ConcurrentHashMap<String, GPathResult>()

    /**
     * Rewrites a file with the text that edit returns for its current text, one edit at a time, as
     * the SDK's injection steps run on threads of their own.
     */
    static synchronized void editFile(File file, Closure<String> edit) {
        String text = file.getText(UTF_8)
        String edited = edit(text)
        if (edited != text) {
            file.write(edited, UTF_8)
            Log.lifecycle("Modified: ${file}")
        }
    }

    /**
     * Hex digest of the MD5 of the given string's UTF-8 bytes
     */
    static String generateMD5(String string) {
        MessageDigest.getInstance('MD5').digest(string.getBytes(UTF_8)).encodeHex().toString()
    }
}
