/*
 * Turns an Android application module into a data model by reading the project's `android`
 * extension inside the constructor. The constructor first restricts variants to a whitelist, then
 * copies the SDK and build tools versions, splits, signing configs, build types, flavors and
 * variants into the list fields. When Shared.TALRALIO_INTEGRATE_SDK is set, SDKIntegrator also
 * injects assets, dex options, proguard files, application code and manifest entries. The
 * collections are walked with Gradle's `all`, so each callback also runs for elements added after
 * registration.
 */
package com.talralio.plugins.model.project

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.TestVariant
import com.android.build.gradle.api.VariantFilter
import com.android.builder.model.BuildType
import com.android.builder.model.ProductFlavor
import com.android.builder.model.SigningConfig
import com.talralio.plugins.Shared
import com.talralio.plugins.integrator.SDKIntegrator
import com.talralio.plugins.integrator.TestIntegrator
import com.talralio.plugins.model.ApplicationVariantValidator
import com.talralio.plugins.model.BBBuildType
import com.talralio.plugins.model.BBProductFlavor
import com.talralio.plugins.model.BBSigningConfig
import com.talralio.plugins.model.split.BBSplits
import com.talralio.plugins.model.variant.BBApplicationVariant
import com.talralio.plugins.model.variant.BBTestVariant
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import java.util.concurrent.CompletableFuture

/**
 * <p>
 *     This class represents a talralio data model version of an Android app project.
 * </p>
 */
class AppProject extends BaseProject {

    // Version of the compile SDK
    String compile_sdk_version

    // The required minimum build tools version
    String build_tools_revision

    // Container of the information for the APK splits.
    BBSplits splits

    // TalraLio data model version of the application default config.
    BBProductFlavor default_config

    // Collection of build types supported by this project.
    ArrayList<BBBuildType> build_types = []

    // Collection of product flavors supported by this project.
    ArrayList<BBProductFlavor> product_flavors = []

    // Collection of signing configurations supported by this project.
    ArrayList<BBSigningConfig> signing_configs = []

    // Collection of application variants supported by this project.
    ArrayList<BBApplicationVariant> application_variants = []

    // Collection of test variants supported by this project.
    ArrayList<BBTestVariant> test_variants = []

    /**
     * The variant filter is registered before the variant callbacks below, so whitelisted-out
     * variants are never modelled or modified.
     */
    AppProject(Project project, ArrayList<ProjectDependency> projectDependencies) {
        // Initialize base information of the TalraLio data model version of an Android app project.
        init('application', project)

        // Groovy casts the `android` property to AppExtension here, so a module without the
        // application plugin fails with a cast error.
        AppExtension androidProperties = project.properties['android']

        // Apply project variant filters in order to eliminate variants that are not white listed.
        applyApplicationVariantFilters(project, androidProperties)

        // These are raw values from the extension and may be null if the build script never set
        // them.
        compile_sdk_version = androidProperties.getCompileSdkVersion()
        build_tools_revision = androidProperties.getBuildToolsRevision()
        splits = new BBSplits(androidProperties.splits)
        configureLint(project, androidProperties)
        configureJumboMode(androidProperties)

        // Inject SDK dependencies into the build.
        SDKIntegrator.configureDependencies(project)

        if (Shared.TALRALIO_INTEGRATE_SDK) {
            // Inject assets into the app
            SDKIntegrator.configureAssets(project)

            // Configure the SDK version for the build
            SDKIntegrator.configureSDKVersion(project)

            // Configure dex file options
            SDKIntegrator.configureDex(project)
        }

        // The map is keyed by signing config name; the 'default' entry becomes the default
        // config's signing config, and a missing key passes null.
        LinkedHashMap<String, SigningConfig> signingConfigs = BBSigningConfig.buildSigningConfigs(project)
        // With no defaultConfig, default_config stays null rather than an empty flavor.
        if (androidProperties.defaultConfig != null)
            default_config = new BBProductFlavor(androidProperties.defaultConfig, signingConfigs, signingConfigs['default'])

        androidProperties.signingConfigs.all { SigningConfig signingConfig ->
            signing_configs << new BBSigningConfig(signingConfig)
        }

        androidProperties.buildTypes.all { BuildType buildType ->
            build_types << new BBBuildType(buildType, signingConfigs)

            // Proguard files are injected into the live Gradle build type, not into the
            // BBBuildType copy made above.
            if (Shared.TALRALIO_INTEGRATE_SDK)
                SDKIntegrator.injectProguardFiles(buildType)
        }

        androidProperties.productFlavors.all { ProductFlavor productFlavor ->
            if (productFlavor)
                // Groovy truth skips null flavors.
                product_flavors << new BBProductFlavor(productFlavor, signingConfigs)
        }

        androidProperties.applicationVariants.all { ApplicationVariant appVariant ->
            BBApplicationVariant variant = new BBApplicationVariant(project, appVariant, projectDependencies)
            // The variant is added to the list before any injection, so the model lists it even if
            // an injection step throws.
            application_variants << variant

            if (Shared.TALRALIO_INTEGRATE_SDK) {
                // Application and manifest injection run side by side and both finish, or fail the
                // build, before TestIntegrator.modifyManifests edits the same variant.
                CompletableFuture.allOf(CompletableFuture.runAsync {
                    // Inject the SDK framework and initializer into the application.
                    SDKIntegrator.injectApplication(variant)
                }, CompletableFuture.runAsync {
                    // Inject the SDK entries into the manifests.
                    SDKIntegrator.injectManifests(variant)
                }).join()
            }

            // Modify the variant's manifests for testing.
            TestIntegrator.modifyManifests(variant)
        }

        // Test variants are modelled as they come and get none of the SDK or manifest handling
        // above.
        androidProperties.testVariants.all { TestVariant testVariant ->
            test_variants << new BBTestVariant(project, testVariant)
        }
    }

    /**
     * <p>
     *    This method applies project variant filters and eliminates variants that are not white listed.
     * </p>
     */
    private static void applyApplicationVariantFilters(Project project, BaseExtension androidProperties) {
        ApplicationVariantValidator validator = new ApplicationVariantValidator(project)
        // With an empty whitelist no filter is registered, so every variant is kept.
        if (validator.getWhiteList().size() > 0)
            androidProperties.variantFilter { VariantFilter variant ->
                String flavors = variant.flavors.collect { it.name }.join('')
                String variantName = "${flavors}${variant.buildType.name}"
                if (!validator.isWhiteListed(variantName))
                    // An ignored variant is never created, so it never reaches applicationVariants
                    // or testVariants.
                    variant.setIgnore(true)
            }
    }
}
