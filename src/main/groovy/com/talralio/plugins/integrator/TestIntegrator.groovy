/*
 * Prepares an app variant's manifests for testing: each manifest with an application element
 * declares an instrumentation that targets the app itself, so a test runner can drive it. The
 * package is left to the manifest merger's ${applicationId} placeholder, so one manifest serves
 * every variant. A manifest that declares it already is left as it is.
 */
package com.talralio.plugins.integrator

import com.talralio.plugins.Shared
import com.talralio.plugins.model.variant.BBApplicationVariant
import java.util.regex.Matcher

class TestIntegrator {
    static final String INSTRUMENTATION = '<instrumentation android:name="android.test.InstrumentationTestRunner" android:targetPackage="${applicationId}"/>'

    static void modifyManifests(BBApplicationVariant variant) {
        variant.manifests.findAll().each { manifest ->
            Shared.editFile(new File(manifest.absolute_path)) { String text ->
                if (text.contains(INSTRUMENTATION) || !text.contains('<application')) {
                    return text
                }
                text.replaceFirst(/(?m)^([ \t]*)<application/, "\$1${Matcher.quoteReplacement(INSTRUMENTATION)}\n\n\$1<application")
            }
        }
    }
}
