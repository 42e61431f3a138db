/*
 * A product flavor's settings, also used for the default config and a variant's merged flavor.
 * Given the project's signing configs by name, its signing config is the project's config of that
 * name; a signing config passed in explicitly comes first.
 */
package com.talralio.plugins.model

import com.android.builder.model.ProductFlavor
import com.android.builder.model.SigningConfig

class BBProductFlavor {
    String name
    String dimension
    String application_id
    Integer version_code
    String version_name
    String min_sdk_version
    String target_sdk_version
    Boolean multi_dex_enabled
    Map<String, Object> manifest_placeholders
    ArrayList<AndroidFile> proguard_files = []
    BBSigningConfig signing_config

    BBProductFlavor(ProductFlavor productFlavor, LinkedHashMap<String, SigningConfig> signingConfigs = null, SigningConfig signingConfig = null) {
        name = productFlavor.getName()
        dimension = productFlavor.getDimension()
        application_id = productFlavor.getApplicationId()
        version_code = productFlavor.getVersionCode()
        version_name = productFlavor.getVersionName()
        min_sdk_version = productFlavor.getMinSdkVersion()?.apiString
        target_sdk_version = productFlavor.getTargetSdkVersion()?.apiString
        multi_dex_enabled = productFlavor.getMultiDexEnabled()
        manifest_placeholders = productFlavor.getManifestPlaceholders()
        productFlavor.getProguardFiles().each { File file -> proguard_files << new AndroidFile(file) }
        signing_config = signingConfig ? new BBSigningConfig(signingConfig) : BBSigningConfig.of(productFlavor.signingConfig, signingConfigs)
    }
}
