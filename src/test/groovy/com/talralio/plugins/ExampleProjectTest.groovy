/*
 * Runs the plugin as its users do: Debian's Gradle on a copy of the example project, which loads
 * the plugin from target/classes, then reads the model JSON and the files the plugin changed.
 */
package com.talralio.plugins

import groovy.json.JsonSlurper
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*

class ExampleProjectTest {
    // One temporary folder for both tests, so source files edited by one Gradle run are still
    // edited when the next run starts.
    static File root

    @BeforeClass
    static void copyExample() {
        root = File.createTempDir()
        // The relative paths are resolved against the working directory, which must therefore hold
        // example and stubs.
        ['cp', '-r', 'example', 'stubs', root.path].execute().waitFor()
        new File(root, 'target').mkdir()
        // The symlink puts the built plugin classes at the path the copied example loads them
        // from, without copying them.
        ['ln', '-s', new File('target/classes').absolutePath, "${root}/target/classes"].execute().waitFor()
    }

    static String gradle(List<String> args) {
        // With --no-daemon each run gets a fresh JVM, so the static flags and manifest cache in
        // Shared start anew. The working directory is the copied example.
        Process process = (['gradle', '--no-daemon'] + args).execute(null, new File(root, 'example'))
        // Standard output is read to its end before waitFor, so the build cannot stall on a full
        // pipe.
        String output = process.inputStream.text
        // When the build fails, the assertion's message is the whole build output.
        assertEquals(output, 0, process.waitFor())
        return output
    }

    static Map model(String output) {
        // The path is taken from the line the plugin logs after writing the model, so the test
        // finds the file wherever the root build directory lies.
        String path = (output =~ /Talralio model written to: (.*)/)[0][1]
        return new JsonSlurper().parse(new File(path)) as Map
    }

    static String text(String path) {
        // Paths are relative to the copied app's main source set, which holds the files the
        // integrators edit.
        new File(root, "example/app/src/main/${path}").text
    }

    @Test
    void modelsEveryModuleAndTheTestResults() {
        String output = gradle([':javalib:test', ':app:showOptions'])
        Map model = model(output)
        Map app = model.modules.find { it.type == 'application' }
        // Without a whitelist all four variants are expected, in the order paid then free.
        assertEquals(['paidDebug', 'paidRelease', 'freeDebug', 'freeRelease'], app.application_variants*.name)

        Map first = app.application_variants[0]
        assertEquals('Example Paid', first.android_label)
        assertTrue(first.android_icon.endsWith('res/drawable/ic_launcher.png'))
        assertEquals('com.example.app', first.package_name)
        assertTrue(first.application.absolute_path.endsWith('ExampleApplication.java'))
        assertTrue(first.main_activities[0].absolute_path.endsWith('MainActivity.java'))
        // findAll drops the empty filter maps of main outputs, leaving only the density splits.
        assertEquals([[DENSITY: 'hdpi'], [DENSITY: 'xhdpi']], first.outputs*.filters.findAll())
        // The app's manifest is parsed once, yet every variant resolves its own values from it.
        assertEquals(['Example Paid', 'Example Paid', 'Example', 'Example'], app.application_variants*.android_label)
        assertTrue(app.application_variants.every { it.application.absolute_path.endsWith('ExampleApplication.java') })

        Map library = model.modules.find { it.type == 'library' }
        assertEquals('debug', library.library_variants[0].test_variant.tested_variant_name)
        assertEquals([':javalib'], model.modules.findAll { it.type == 'java' }*.project_path)

        Map suite = model.test_task_runs.find { it.test_task_path == ':javalib:test' }.test_suites.find { it.name == 'com.example.calc.CalculatorTest' }
        // The skipped case is expected to be kept with its result, not dropped.
        assertEquals([addsTwoNumbers: 'SUCCESS', subtracts: 'SKIPPED'], suite.test_cases.collectEntries { [it.name, it.test_result] })
        // 2 counts both the passing and the skipped case.
        assertEquals(2, model.test_task_runs.find { it.test_task_path == ':javalib:test' }.test_suites[0].total_count)

        // Without the flags: no jumbo mode, no lint, none of the SDK's changes; the test manifest change.
        assertTrue(output.contains('jumboMode=false'))
        assertTrue(output.contains('lint.abortOnError=false'))
        assertFalse(output.contains('talralio-sdk/assets'))
        assertFalse(text('AndroidManifest.xml').contains('com.talralio.sdk.VERSION'))
        assertFalse(text('java/com/example/app/ExampleApplication.java').contains('Talralio'))
        // The instrumentation is expected even without any flag set.
        assertTrue(text('AndroidManifest.xml').contains('<instrumentation android:name="android.test.InstrumentationTestRunner"'))
    }

    @Test
    void flagsWhitelistAndSdkIntegration() {
        // -x leaves paidRelease's javac task out of the run while its lintVital task still runs.
        List<String> args = ['-PTALRALIO_INTEGRATE_SDK=true', '-PTALRALIO_ENABLE_JUMBOMODE=true', '-PTALRALIO_ENABLE_LINT=true',
                             '-PTALRALIO_DISABLE_LINT_FATAL_ONLY=true', '-PTALRALIO_VARIANT_WHITELIST=freeDebug,paidRelease',
                             ':app:showOptions', ':app:lintVitalPaidRelease', '-x', ':app:compilePaidReleaseJavaWithJavac']
        String output = gradle(args)
        Map app = model(output).modules.find { it.type == 'application' }
        // The whitelist names freeDebug first, yet the variants keep their own order: paidRelease,
        // then freeDebug.
        assertEquals(['paidRelease', 'freeDebug'], app.application_variants*.name)

        assertTrue(output.contains('jumboMode=true'))
        assertTrue(output.contains('lint.abortOnError=true lint.checkReleaseBuilds=true'))
        // Lint ran in full, not fatal-only, so its report has no "-fatal" suffix.
        assertTrue(new File(root, 'example/app/build/reports/lint-results-paidRelease.xml').exists())

        assertTrue(output.contains('talralio-sdk-1.0.0.jar'))
        assertTrue(output.contains('javaMaxHeapSize=2g'))
        assertTrue(output.contains('talralio-sdk/assets'))
        // The version in the SDK's sdk.properties is expected in the default config's
        // placeholders.
        assertEquals('1.0.0', app.default_config.manifest_placeholders.TALRALIO_SDK_VERSION)
        assertTrue(app.application_variants[0].build_type.proguard_files*.absolute_path.any { it.endsWith('proguard-talralio.pro') })
        String manifest = text('AndroidManifest.xml')
        String application = text('java/com/example/app/ExampleApplication.java')
        assertTrue(manifest.contains('<meta-data android:name="com.talralio.sdk.VERSION" android:value="${TALRALIO_SDK_VERSION}"/>'))
        // Expected to follow super.onCreate() on its own line at the same indentation, here eight
        // spaces, with a semicolon added because the file is Java.
        assertTrue(application.contains('super.onCreate();\n        com.talralio.sdk.Talralio.init(this);'))

        // A second run changes nothing more.
        assertFalse(gradle(args).contains('Modified:'))
        // Unchanged text after the second run shows that each edit found its own result and
        // returned the text as it was.
        assertEquals(manifest, text('AndroidManifest.xml'))
        assertEquals(application, text('java/com/example/app/ExampleApplication.java'))
    }
}
