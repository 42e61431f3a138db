/*
 * Collects metadata for one Android Gradle variant: its identity from the project and variant, its
 * outputs, and values read from its manifests. processManifests parses each existing manifest once
 * per absolute path, using the shared cache in Shared.parsedManifests. For each manifest, parsed
 * now or cached, it resolves the label, icon, main activity sources, Application class source and
 * package name into this object's fields. Label and icon values first have ${...} placeholders
 * replaced from the build type and merged flavor, then follow @-references into res/values XML or
 * drawable files.
 */
package com.talralio.plugins.model.variant

import com.android.build.VariantOutput
import com.android.build.gradle.api.BaseVariant
import com.android.builder.model.ProductFlavor
import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.BBBuildType
import com.talralio.plugins.model.BBProductFlavor
import com.talralio.plugins.model.BBSigningConfig
import com.talralio.plugins.model.BBVariantOutput
import groovy.io.FileType
import groovy.util.XmlSlurper
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency

class BBBaseVariant {
    String hash
    AndroidFile build_file
    String name
    boolean is_signing_ready
    String assemble_name
    String assemble_path
    String application_id
    String android_label
    String android_icon
    BBSigningConfig signing_config
    BBProductFlavor product_flavor
    BBBuildType build_type

    String version_name
    String version_code

    AndroidFile application
    AndroidFile mapping_file

    String package_name

    /**
     * These three lists start empty and are only appended to; nothing here clears them, so
     * repeated processing calls add entries again.
     */
    ArrayList<BBVariantOutput> outputs = []
    ArrayList<AndroidFile> manifests = []
    ArrayList<AndroidFile> main_activities = []

    // Helper Static Methods

    static boolean isResourceIdentifier(String string) {
        // Groovy truth makes null and "" false; for example "@string/app_name" gives true and "My
        // App" gives false.
        string && string.startsWith('@')
    }

    static boolean isManifestPlaceholder(String string) {
        // Only looks for the opening "${", so "${name" without a closing brace still counts as a
        // placeholder.
        string && string.contains('${')
    }

    static String getResourceIdentifierName(String resourceIdentifier) {
        if(isResourceIdentifier(resourceIdentifier)) {
            String[] valSplit = resourceIdentifier.split('/')
            if (valSplit.length == 2) {
                return valSplit[1]
            }
        }

        return resourceIdentifier
    }

    static String replaceManifestPlaceholders(BaseVariant variant, String manifestValue) {
        // The placeholder map is rebuilt from the variant on every call.
        LinkedHashMap manifestPlaceholders = accumulateManifestPlaceholders(variant)
        // Group 1 captures the placeholder name between "${" and the next "}", and the name may
        // not contain "{".
        Pattern manifestPlaceholderRegex = ~/\$\{([^{]*)}/
        Matcher matcher = manifestPlaceholderRegex.matcher(manifestValue)
        // Each match is [whole match, name]; known names replace every literal occurrence of the
        // whole match, unknown ones stay as written. With applicationId "com.a",
        // "${applicationId}.x" becomes "com.a.x".
        matcher.each {
            if (manifestPlaceholders.containsKey(it[1])) {
                manifestValue = manifestValue.replace(it[0], manifestPlaceholders[it[1]])
            }
        }
        return manifestValue
    }

    static LinkedHashMap accumulateManifestPlaceholders(BaseVariant variant) {
        // Merge order matters: build type entries go in first, and merged flavor entries overwrite
        // equal keys. applicationId is set last from the variant, so it wins over any placeholder
        // with that name.
        LinkedHashMap manifestPlaceholders = [:]
        manifestPlaceholders << variant.getBuildType().manifestPlaceholders
        manifestPlaceholders << variant.getMergedFlavor().manifestPlaceholders
        manifestPlaceholders['applicationId'] = variant.getApplicationId()
        return manifestPlaceholders
    }

    static String sanitizeResourceValue(String resourceValue) {
        // null or empty input gives "". The regex "\\\\" matches one backslash, so all backslashes
        // are removed, e.g. "Bob\'s" becomes "Bob's".
        if(!resourceValue || resourceValue.isEmpty()) {
            return ""
        }

        return resourceValue.replaceAll("\\\\", "")
    }

    /**
     * Turns a manifest class name into a relative path: ".MainActivity" becomes "/MainActivity"
     * and then "MainActivity", and "com.a.Main" becomes "com/a/Main". The last step strips an
     * underscore followed only by whitespace at the end.
     */
    static String convertManifestDotValueToPath(String manifestValue) {
        if(!manifestValue || manifestValue.isEmpty()) {
            return ""
        }

        manifestValue = manifestValue.replace(".", "/")
        manifestValue = manifestValue.replaceFirst("^/", "")
        manifestValue = manifestValue.replaceFirst("_\\s*\$", "")

        return manifestValue
    }

    void resolvePackageNameFromManifest(GPathResult manifest) {
        // The @package attribute result is coerced to a String; a manifest without that attribute
        // yields an empty string.
        package_name = manifest."@package"
    }

    static boolean isIntentActionMain(NodeChild action) {
        return action."@android:name".toString() == "android.intent.action.MAIN"
    }

    static boolean isIntentCategoryLauncher(NodeChild category) {
        return category."@android:name".toString() == "android.intent.category.LAUNCHER"
    }

    static GPathResult getApplicationXmlNodeFromManifest(GPathResult manifest) {
        return manifest.application
    }

    static String parseAndroidIconFromManifest(GPathResult manifest) {
        return manifest.application."@android:icon"
    }

    /**
     * Reads android:name from the activity chosen by getMainActivityXmlNodeFromManifest; if no
     * activity qualifies, the result is empty.
     */
    String parseMainActivityFromManifest(GPathResult manifest) {
        GPathResult mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
        return mainActivityXmlNode."@android:name"
    }

    static String parseApplicationFromManifest(GPathResult manifest) {
        GPathResult applicationXmlNode = getApplicationXmlNodeFromManifest(manifest)
        return applicationXmlNode."@android:name"
    }

    /**
     * Falls back to the main activity's android:label only when the application element has no
     * label or an empty one.
     */
    String parseAndroidLabelFromManifest(GPathResult manifest) {
        String androidLabel = manifest.application."@android:label"
        if (!androidLabel || androidLabel.size() == 0) {
            GPathResult mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            androidLabel = mainActivityXmlNode."@android:label"
        }
        return androidLabel
    }

    /**
     * The first pass wants an activity whose intent-filter has both the MAIN action and the
     * LAUNCHER category. Only if none matches does the second pass accept the first activity with
     * a MAIN action alone. The result can still be an empty GPathResult.
     */
    static GPathResult getMainActivityXmlNodeFromManifest(GPathResult manifest) {
        GPathResult mainActivityXmlNode = manifest.application.activity.find { activity ->
            activity."intent-filter".find { GPathResult filter ->
                filter.action.find { action ->
                    isIntentActionMain(action)
                } && filter.category.find { category ->
                    isIntentCategoryLauncher(category)
                }
            }
        }

        if (mainActivityXmlNode == null || mainActivityXmlNode.isEmpty()) {
            mainActivityXmlNode = manifest.application.activity.find { activity ->
                activity."intent-filter".find { GPathResult filter ->
                    filter.action.find { action ->
                        isIntentActionMain(action)
                    }
                }
            }
        }
        return mainActivityXmlNode
    }

    /**
     * Every matching file overwrites drawablePath, so the last file visited wins, and null means
     * nothing matched. Because the pattern starts with ".*", "ic_launcher" also matches
     * "my_ic_launcher.png". Only png and jpg are matched, case-insensitively.
     */
    static String findDrawablePathFromResourceDirs(String drawableName, variant) {
        String drawablePath = null
        // Each element of srcDirs is treated as the set of res directories of one source set.
        variant.sourceSets.res.srcDirs.each { LinkedHashSet<File> resDirs ->
            resDirs.each { File resDir ->
                ArrayList resFiles = searchDirRecursively(resDir, "(?i).*${Pattern.quote(drawableName)}\\.(png|jpg)")
                resFiles.each { File resFile ->
                    drawablePath = resFile.getAbsolutePath()
                }
            }
        }
        return drawablePath
    }

    /**
     * Searches for files recursively in directory that match regex pattern
     */
    static ArrayList<File> searchDirRecursively(File dir, String searchPattern) {
        // A missing directory gives an empty list. matches() needs the whole absolute path to fit
        // the pattern, and the pattern string is compiled again for each file.
        ArrayList list = []
        if (dir.exists()) {
            dir.eachFileRecurse(FileType.FILES) { File file ->
                if ((file.absolutePath =~ ~"${searchPattern}").matches()) {
                    list << file
                }
            }
        }
        return list
    }


    // Manifest processing

    void resolveAndroidLabelFromManifest(GPathResult manifest, BaseVariant variant) {
        // Placeholders are replaced before the resource lookup and again after it, because a
        // string resource can itself contain a placeholder.
        String androidLabel = parseAndroidLabelFromManifest(manifest)

        // Resolve Manifest Placeholders
        if (isManifestPlaceholder(androidLabel) == true) {
            androidLabel = replaceManifestPlaceholders(variant, androidLabel)
        }

        // Resolve Android Resource
        if (isResourceIdentifier(androidLabel) == true) {
            String resIdName = getResourceIdentifierName(androidLabel)
            // If the res/values files give no value, the merged flavor's resValue entry with the
            // same name is used instead.
            androidLabel = parseStringResourceFromResourceDirs(resIdName, variant)

            if (!androidLabel) {
                ProductFlavor productFlavor = variant.getMergedFlavor()
                if (productFlavor.getResValues().containsKey(resIdName)) {
                    androidLabel = productFlavor.getResValues().get(resIdName).getValue()
                }
            }
        }

        // Resolve Manifest Placeholders inside of a Resource
        if (isManifestPlaceholder(androidLabel) == true) {
            androidLabel = replaceManifestPlaceholders(variant, androidLabel)
        }

        // android_label is set only for a non-empty result, so a label set from an earlier
        // manifest is kept when a later one resolves to nothing.
        if (androidLabel) {
            android_label = sanitizeResourceValue(androidLabel)
        }
    }

    /**
     * Parses a string resource value, following references to other string resources
     */
    String parseStringResourceFromResourceDirs(String resourceName, BaseVariant variant) {
        // For each res source set, only the first directory is used. Every file under its values
        // folder is parsed, and a later file that resolves the name overwrites an earlier result.
        String resourceValue = null

        variant.sourceSets.res.srcDirs.each { LinkedHashSet<File> resDir ->
            File stringResourcesDir = new File("${resDir.toArray()[0]}/values")

            if (stringResourcesDir.exists()) {
                // iterate over files
                stringResourcesDir.eachFileRecurse(FileType.FILES) { File stringResourcesFile ->
                    try {
                        // Keep external entities and DTDs out of the parse
                        XmlSlurper slurper = new XmlSlurper()
                        // These three features turn off external general entities, external
                        // parameter entities and external DTD loading for each parsed values file.
                        slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
                        slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                        slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                        GPathResult resources = slurper.parse(stringResourcesFile)

                        String currResourceName = resourceName
                        while (currResourceName) {
                            GPathResult foundNode = resources.string.find { GPathResult node -> node.@name.text() == currResourceName }
                            // find yields an empty result when nothing matches, which is falsy, so
                            // tmpResourceValue becomes null and the loop below ends.
                            String tmpResourceValue = foundNode ? foundNode.text() : null

                            if (tmpResourceValue) {
                                // Stop here on a non-resource id
                                if (!isResourceIdentifier(tmpResourceValue)) {
                                    resourceValue = tmpResourceValue
                                    break
                                }

                                // A value such as "@string/base" sends the loop on to look up
                                // "base" in the same file; references are not followed into other
                                // files.
                                currResourceName = getResourceIdentifierName(tmpResourceValue)
                            } else {
                                break
                            }
                        }
                    } catch (Exception ex) {
                        // A file that fails to parse is logged and skipped, and the remaining
                        // files are still searched.
                        Shared.Log.warn("Failed parsing string resources file: ${stringResourcesFile} due to: ${ex}")
                    }
                }
            }
        }

        return resourceValue
    }

    /**
     * A non-@ icon value is kept as written, while an @-reference becomes the absolute path of a
     * matching drawable file. If no drawable is found, the path is null and android_icon keeps its
     * previous value.
     */
    void resolveAndroidIconFromManifest(GPathResult manifest, BaseVariant variant) {
        String androidIcon = parseAndroidIconFromManifest(manifest)

        // Resolve Manifest Placeholders
        if (isManifestPlaceholder(androidIcon) == true) {
            androidIcon = replaceManifestPlaceholders(variant, androidIcon)
        }

        // Resolve Android Resource
        if (isResourceIdentifier(androidIcon) == true) {
            String resIdName = getResourceIdentifierName(androidIcon)
            androidIcon = findDrawablePathFromResourceDirs(resIdName, variant)
        }

        if (androidIcon) {
            android_icon = androidIcon
        }
    }

    /**
     * ".MainActivity" becomes "MainActivity" and is matched, case-insensitively, against .java and
     * .kt files in every java source directory. Every existing match is appended, so files sharing
     * that path suffix are all added.
     */
    void resolveMainActivityFromManifest(GPathResult manifest, BaseVariant variant) {
        String mainActivity = parseMainActivityFromManifest(manifest)
        if (mainActivity) {
            mainActivity = convertManifestDotValueToPath(mainActivity)

            variant.sourceSets.java.srcDirs.each { LinkedHashSet<File> srcDirs ->
                srcDirs.each { File srcDir ->
                    ArrayList srcFiles = searchDirRecursively(srcDir, "(?i).*${Pattern.quote(mainActivity)}\\.(java|kt)")
                    srcFiles.each { File srcFile ->
                        if (srcFile.exists()) {
                            main_activities << new AndroidFile(srcFile)
                        }
                    }
                }
            }
        }
    }

    void resolveApplicationFromManifest(GPathResult manifest, BaseVariant variant, Project project, ArrayList<ProjectDependency> projectDeps) {
        String mainApplication = parseApplicationFromManifest(manifest)

        // mainApplication is read when the closure runs, after it has been turned into a path, so
        // "com.a.MyApp" becomes "com/a/MyApp". The file is then accepted only if its text contains
        // "class" followed by whitespace and "MyApp".
        Closure checkApplicationFile = { File applicationFile ->
            if (applicationFile.exists() == true) {
                if (mainApplication) {
                    String applicationText = applicationFile.getText(Shared.UTF_8)

                    String className = mainApplication.tokenize('/').last() // get last word after '/'
                    def matcher = applicationText =~ ~"(\$?)class\\s+${Pattern.quote(className)}"
                    if (matcher.getCount() > 0) {
                        return true
                    }
                }
            }

            return false
        }

        // Each accepted file overwrites application, so the last accepted match wins. A predicate
        // returning false skips only that file.
        Closure searchSrcDir = { Project currentProject, File srcDir, String searchPattern, predicate = null ->
            ArrayList srcFiles = searchDirRecursively(srcDir, searchPattern)
            srcFiles.each { File srcFile ->
                if (srcFile.exists() == true) {
                    if(predicate != null && !predicate(srcFile)) {
                        return
                    }

                    application = new AndroidFile(srcFile)
                }
            }
        }

        // The search runs in up to three stages. First it looks in the variant's java directories,
        // where the pattern's leading "/" keeps "com/a/MyApp" from matching "xcom/a/MyApp.java".
        // If nothing is found, it looks in the whole directory of each dependency project. Last,
        // it scans *Application files that declare the class.
        if (mainApplication) {
            mainApplication = convertManifestDotValueToPath(mainApplication)

            // Look for file
            variant.sourceSets.java.srcDirs.each { LinkedHashSet<File> srcDirs ->
                srcDirs.each { File srcDir ->
                    searchSrcDir(project, srcDir, "(?i).*/${Pattern.quote(mainApplication)}\\.(java|kt)")
                }
            }


            // Look for file in project dependencies
            if (!application) {
                projectDeps.each { ProjectDependency projectDep ->
                    searchSrcDir(projectDep.dependencyProject, projectDep.dependencyProject.projectDir, "(?i).*${Pattern.quote(mainApplication)}\\.(java|kt)")
                }

                // Look for a file named '*Application' that declares the class
                variant.sourceSets.java.srcDirs.each { LinkedHashSet<File> srcDirs ->
                    srcDirs.each { File srcDir ->
                        searchSrcDir(project, srcDir, "(?i).*Application\\.(java|kt)", checkApplicationFile)
                    }
                }
            }
        }
    }

    protected void processManifests(Project project, BaseVariant variant, ArrayList<ProjectDependency> projectDeps) {
        // There is one manifest file per source set of the variant; files that do not exist are
        // skipped.
        ArrayList androidManifests = variant.sourceSets.manifest.srcFile
        androidManifests.each { File manifest ->
            if (manifest.exists()) {
                AndroidFile androidFile = null
                // The cache lives in Shared and is keyed by absolute path, so a manifest used by
                // several variants is parsed only once; each variant resolves its values from it.
                GPathResult slurpedAndroidManifest = Shared.parsedManifests.get(manifest.getAbsolutePath())
                if (slurpedAndroidManifest == null) {
                    Shared.Log.lifecycle("Parsing Android Manifest: $manifest")
                    // Keep external entities and DTDs out of the parse
                    XmlSlurper slurper = new XmlSlurper()
                    // External entities and DTD loading are turned off here too, as for the values
                    // files.
                    slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    slurpedAndroidManifest = slurper.parse(manifest)
                    Shared.parsedManifests.put(manifest.getAbsolutePath(), slurpedAndroidManifest)
                }

                // An empty parse result is not resolved, and androidFile is still null when it is
                // appended below.
                if (slurpedAndroidManifest.size() > 0) {
                    // The resolve steps write into this object's fields, and the label and
                    // icon only replace earlier values when they resolve to something.
                    resolveAndroidLabelFromManifest(slurpedAndroidManifest, variant)
                    resolveAndroidIconFromManifest(slurpedAndroidManifest, variant)
                    resolveMainActivityFromManifest(slurpedAndroidManifest, variant)
                    resolveApplicationFromManifest(slurpedAndroidManifest, variant, project, projectDeps)
                    resolvePackageNameFromManifest(slurpedAndroidManifest)

                    androidFile = new AndroidFile(manifest)
                }
                manifests << androidFile
            }
        }
    }

    protected void processOutputs(BaseVariant variant) {
        try {
            // Gradle's all() applies the closure to outputs already present and to any added
            // later. If it throws, the catch falls back to a plain each over the current outputs.
            variant.outputs.all { VariantOutput output ->
                BBVariantOutput parsedOutput = new BBVariantOutput(output)
                if (parsedOutput != null) {
                    outputs << parsedOutput
                }
            }
        } catch (Exception e) {
            variant.outputs.each { VariantOutput output ->
                BBVariantOutput parsedOutput = new BBVariantOutput(output)
                if (parsedOutput != null) {
                    outputs << parsedOutput
                }
            }
        }
    }

    protected void init(Project project, BaseVariant variant) {
        // build_file is set only when the project's build file exists, and the variant-derived
        // fields are skipped for a null variant.
        boolean buildFileExists = project.buildFile.exists()

        if (buildFileExists) {
            build_file = new AndroidFile(project.buildFile)
        }

        if (variant) {
            if (buildFileExists) {
                // The hash is the MD5 of the build file path joined with the variant name, e.g.
                // "/p/app/build.gradle" plus "debug". It stays null when no build file exists.
                this.hash = Shared.generateMD5(project.buildFile.toString() + variant.name)
            }

            this.name = variant.getName()
            this.application_id = variant.getApplicationId()
            this.product_flavor = new BBProductFlavor(variant.getMergedFlavor())
            this.build_type = new BBBuildType(variant.getBuildType())

            this.assemble_name = variant.getAssemble().name
            this.assemble_path = variant.getAssemble().path

            File file = variant.getMappingFile()
            // mapping_file is set only when the variant reports a mapping file and that file
            // exists on disk.
            if (file && file.exists()) {
                this.mapping_file = new AndroidFile(file)
            }
        }
    }
}
