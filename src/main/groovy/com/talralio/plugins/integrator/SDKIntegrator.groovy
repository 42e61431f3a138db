/*
 * Integrates the SDK into Android modules. The SDK is a folder, set by the plugin from the project
 * property TALRALIO_SDK_DIR, that holds sdk.properties (the dependency's group, name and version and
 * the initializer call), the SDK jar under target/, its assets, its proguard rules and the manifest
 * entries it needs. Every edit of a source file checks for its own result first, so a second run
 * changes nothing more.
 */
package com.talralio.plugins.integrator

import com.android.builder.model.BuildType
import com.talralio.plugins.Shared
import com.talralio.plugins.model.variant.BBApplicationVariant
import java.util.regex.Matcher
import org.gradle.api.GradleException
import org.gradle.api.Project

class SDKIntegrator {
    // The SDK's folder; null when the build names none.
    static File sdkDir

    static Properties getSdk() {
        if (!sdkDir) {
            throw new GradleException('TALRALIO_SDK_DIR is not set: it must point at the SDK folder')
        }
        Properties sdk = new Properties()
        new File(sdkDir, 'sdk.properties').withInputStream { sdk.load(it) }
        return sdk
    }

    /**
     * Adds the SDK's folder as a repository and the SDK as a compile dependency, once.
     */
    static void configureDependencies(Project project) {
        if (!sdkDir) {
            return
        }
        Properties sdk = getSdk()
        if (!project.repositories.findByName('talralioSdk')) {
            project.repositories.flatDir {
                name = 'talralioSdk'
                dirs new File(sdkDir, 'target')
            }
        }
        if (!project.configurations.compile.dependencies.find { it.name == sdk.name }) {
            project.dependencies.add('compile', "${sdk.group}:${sdk.name}:${sdk.version}")
        }
    }

    static void configureAssets(Project project) {
        project.android.sourceSets.main.assets.srcDir(new File(sdkDir, 'assets'))
    }

    /**
     * The SDK's version goes into the default config's manifest placeholders, where the SDK's
     * manifest entries read it.
     */
    static void configureSDKVersion(Project project) {
        project.android.defaultConfig.manifestPlaceholders['TALRALIO_SDK_VERSION'] = getSdk().version
    }

    /**
     * Gives dex the heap that an app with the SDK's classes needs.
     */
    static void configureDex(Project project) {
        project.android.dexOptions.javaMaxHeapSize = '2g'
    }

    static void injectProguardFiles(BuildType buildType) {
        File rules = new File(sdkDir, 'proguard-talralio.pro')
        if (!buildType.proguardFiles.contains(rules)) {
            buildType.proguardFile(rules)
        }
    }

    /**
     * Calls the SDK's initializer right after super.onCreate() in the variant's Application class.
     */
    static void injectApplication(BBApplicationVariant variant) {
        if (!variant.application) {
            Shared.Log.warn("No application to initialize the SDK in: ${variant.name}")
            return
        }
        File file = new File(variant.application.absolute_path)
        String initializer = getSdk().initializer + (file.name.endsWith('.java') ? ';' : '')
        Shared.editFile(file) { String text ->
            if (text.contains(initializer)) {
                return text
            }
            text.replaceFirst(/(?m)^([ \t]*)(super\.onCreate\(\);?)/, "\$1\$2\n\$1${initializer}")
        }
    }

    /**
     * Adds the SDK's application entries to the end of each of the variant's manifests that has an
     * application element.
     */
    static void injectManifests(BBApplicationVariant variant) {
        String sdkManifest = new File(sdkDir, 'AndroidManifest.xml').getText(Shared.UTF_8)
        String entries = (sdkManifest =~ /(?s)<application>\s*(.*?)\s*<\/application>/)[0][1]
        variant.manifests.findAll().each { manifest ->
            Shared.editFile(new File(manifest.absolute_path)) { String text ->
                if (text.contains(entries) || !text.contains('</application>')) {
                    return text
                }
                text.replaceFirst('</application>', Matcher.quoteReplacement("    ${entries}\n    </application>"))
            }
        }
    }
}
