/*
 * The rules that turn a manifest into a variant's fields: placeholders, string resources, the main
 * activity and the application file, on files made in a temporary folder.
 */
package com.talralio.plugins.model.variant

import com.android.build.gradle.api.BaseVariant
import com.android.builder.model.BuildType
import com.android.builder.model.ClassField
import com.android.builder.model.ProductFlavor
import groovy.util.slurpersupport.GPathResult
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.junit.Test

import static org.junit.Assert.*

class ManifestRulesTest {
    // JUnit makes a new instance for each test method, so every test gets its own fresh folder.
    File dir = File.createTempDir()

    File write(String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
        return file
    }

    // Both the build type and the merged flavor set kind, and the flavor also sets applicationId
    // while the variant's id is com.a. The single source set has res and java folders under dir.
    BaseVariant variant(Map resValues = [:]) {
        [getBuildType   : { [getManifestPlaceholders: { [appLabel: '@string/title', kind: 'build type'] }] as BuildType },
         getMergedFlavor: { [getManifestPlaceholders: { [kind: 'flavor', applicationId: 'ignored'] }, getResValues: { resValues }] as ProductFlavor },
         getApplicationId: { 'com.a' },
         getSourceSets  : { [[res: [srcDirs: [new File(dir, 'res')] as LinkedHashSet], java: [srcDirs: [new File(dir, 'java')] as LinkedHashSet]]] }] as BaseVariant
    }

    // The argument must close the opening application tag with '>' before any children.
    static GPathResult manifest(String application) {
        new XmlSlurper().parseText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.a">
            <application ${application}</application></manifest>""")
    }

    @Test
    void placeholdersTakeFlavorOverBuildTypeAndTheVariantsApplicationId() {
        // Expected: the flavor's kind over the build type's, the variant's applicationId over the
        // flavor's placeholder, and an unknown placeholder left as written.
        assertEquals('flavor com.a ${unknown}', BBBaseVariant.replaceManifestPlaceholders(variant(), '${kind} ${applicationId} ${unknown}'))
    }

    @Test
    void labelFollowsPlaceholderThenResourceReferencesThenResValues() {
        // title refers to base, whose text holds an escaped apostrophe and a placeholder.
        write('res/values/strings.xml', '''<resources><string name="title">@string/base</string>
            <string name="base">Bob\\'s ${applicationId}</string></resources>''')
        // A malformed values file beside it, which the expected label shows is passed over rather
        // than failing the lookup.
        write('res/values/broken.xml', '<resources><string')
        BBBaseVariant model = new BBBaseVariant()
        model.resolveAndroidLabelFromManifest(manifest('android:label="${appLabel}">'), variant())
        // ${appLabel} gives @string/title from the build type, then @string/base, then Bob\'s
        // ${applicationId}, which resolves to Bob's com.a.
        assertEquals("Bob's com.a", model.android_label)

        // Deleting dir removes the strings files, so the second lookup can find title only among
        // the flavor's resValues.
        dir.deleteDir()
        model.resolveAndroidLabelFromManifest(manifest('android:label="@string/title">'), variant([title: [getValue: { 'From resValue' }] as ClassField]))
        assertEquals('From resValue', model.android_label)
    }

    @Test
    void mainActivityPrefersLauncherThenFallsBackToMainAlone() {
        String mainOnly = '<activity android:name=".MainOnly"><intent-filter><action android:name="android.intent.action.MAIN"/></intent-filter></activity>'
        String launcher = '''<activity android:name=".Launcher"><intent-filter><action android:name="android.intent.action.MAIN"/>
            <category android:name="android.intent.category.LAUNCHER"/></intent-filter></activity>'''
        // With both activities present, the one with the LAUNCHER category wins even though
        // MainOnly comes first.
        assertEquals('.Launcher', BBBaseVariant.getMainActivityXmlNodeFromManifest(manifest(">${mainOnly}${launcher}"))."@android:name".toString())
        assertEquals('.MainOnly', BBBaseVariant.getMainActivityXmlNodeFromManifest(manifest(">${mainOnly}"))."@android:name".toString())
    }

    @Test
    void applicationIsSearchedInSourcesThenDependenciesThenApplicationFiles() {
        BBBaseVariant model = new BBBaseVariant()
        File inSources = write('java/com/a/MyApp.java', 'class MyApp {}')
        // This path also ends in com/a/MyApp.java, but the expected match is the file at the exact
        // package path.
        write('java/com/a/xcom/a/MyApp.java', 'class MyApp {}')
        model.resolveApplicationFromManifest(manifest('android:name="com.a.MyApp">'), variant(), null, [])
        assertEquals(inSources.absolutePath, model.application.absolute_path)

        File library = File.createTempDir()
        File inLibrary = new File(library, 'src/com/a/LibApp.java')
        inLibrary.parentFile.mkdirs()
        inLibrary.text = 'class LibApp {}'
        // The dependency answers only its project directory, and LibApp is expected under that
        // directory's src folder.
        ProjectDependency dependency = [getDependencyProject: { [getProjectDir: { library }] as Project }] as ProjectDependency
        model = new BBBaseVariant()
        model.resolveApplicationFromManifest(manifest('android:name="com.a.LibApp">'), variant(), null, [dependency])
        assertEquals(inLibrary.absolutePath, model.application.absolute_path)

        // No file is named Renamed.java, so the expected match is the Application file whose text
        // declares class Renamed.
        File declaring = write('java/com/a/MainApplication.java', 'public class Renamed extends Application {}')
        write('java/com/a/OtherApplication.java', 'public class Other {}')
        model = new BBBaseVariant()
        // The name .Renamed is relative, starting with a dot.
        model.resolveApplicationFromManifest(manifest('android:name=".Renamed">'), variant(), null, [])
        assertEquals(declaring.absolutePath, model.application.absolute_path)
    }
}
