/*
 * A build type's settings. Given the project's signing configs by name, its signing config is the
 * project's config of that name.
 */
package com.talralio.plugins.model

import com.android.builder.model.BuildType
import com.android.builder.model.SigningConfig

/**
 * With signingConfigs, the build type's signing config is looked up by name among the project's
 * configs. With null, its own config object is modeled. With no config at all, signing_config
 * stays null.
 */
class BBBuildType {
    String name
    boolean is_debuggable
    boolean is_jni_debuggable
    boolean is_minify_enabled
    boolean is_zip_align_enabled
    String application_id_suffix
    String version_name_suffix
    /**
     * Boxed, so it is null when the build type leaves multidex unset, unlike the plain boolean
     * flags above.
     */
    Boolean multi_dex_enabled
    Map<String, Object> manifest_placeholders
    ArrayList<AndroidFile> proguard_files = []
    BBSigningConfig signing_config

    BBBuildType(BuildType buildType, LinkedHashMap<String, SigningConfig> signingConfigs = null) {
        name = buildType.getName()
        is_debuggable = buildType.isDebuggable()
        is_jni_debuggable = buildType.isJniDebuggable()
        is_minify_enabled = buildType.isMinifyEnabled()
        is_zip_align_enabled = buildType.isZipAlignEnabled()
        application_id_suffix = buildType.getApplicationIdSuffix()
        version_name_suffix = buildType.getVersionNameSuffix()
        multi_dex_enabled = buildType.getMultiDexEnabled()
        manifest_placeholders = buildType.getManifestPlaceholders()
        // Each proguard file is kept by absolute path, and a build type with none leaves the list
        // empty.
        buildType.getProguardFiles().each { File file -> proguard_files << new AndroidFile(file) }
        signing_config = BBSigningConfig.of(buildType.signingConfig, signingConfigs)
    }
}
