/*
 * A signing config without its passwords. A null config (an unsigned variant) gives empty fields.
 */
package com.talralio.plugins.model

import com.android.builder.model.SigningConfig
import org.gradle.api.Project

class BBSigningConfig {
    String name
    AndroidFile store_file
    String store_type
    String key_alias
    boolean is_v1_signing_enabled
    boolean is_v2_signing_enabled
    boolean is_signing_ready

    BBSigningConfig(SigningConfig signingConfig) {
        if (signingConfig) {
            name = signingConfig.getName()
            if (signingConfig.getStoreFile()) {
                store_file = new AndroidFile(signingConfig.getStoreFile())
            }
            store_type = signingConfig.getStoreType()
            key_alias = signingConfig.getKeyAlias()
            is_v1_signing_enabled = signingConfig.isV1SigningEnabled()
            is_v2_signing_enabled = signingConfig.isV2SigningEnabled()
            is_signing_ready = signingConfig.isSigningReady()
        }
    }

    /**
     * The model of a build type's or flavor's signing config: given the project's signing configs
     * by name, the project's config of that name, else the config itself; null when there is none.
     */
    static BBSigningConfig of(SigningConfig signingConfig, LinkedHashMap<String, SigningConfig> signingConfigs) {
        SigningConfig projectSigningConfig = signingConfigs?.get(signingConfig?.name) ?: signingConfig
        return projectSigningConfig ? new BBSigningConfig(projectSigningConfig) : null
    }

    /**
     * The android extension's signing configs by name, and under 'default' the default config's
     * signing config.
     */
    static LinkedHashMap<String, SigningConfig> buildSigningConfigs(Project project) {
        def androidProperties = project.properties['android']
        LinkedHashMap<String, SigningConfig> signingConfigs = [:]
        androidProperties.signingConfigs.each { SigningConfig signingConfig ->
            signingConfigs[signingConfig.name] = signingConfig
        }
        signingConfigs['default'] = androidProperties.defaultConfig.signingConfig
        return signingConfigs
    }
}
