/*
 * Models a test variant through the shared init and output steps, recording the tested variant's
 * name and signing data, with no manifest processing.
 */
package com.talralio.plugins.model.variant

import com.android.build.gradle.api.TestVariant
import com.talralio.plugins.model.BBSigningConfig
import org.gradle.api.Project

class BBTestVariant extends BBBaseVariant {
    String tested_variant_name

    BBTestVariant(Project project, TestVariant testVariant) {
        super()
        init(project, testVariant)
        tested_variant_name = testVariant.testedVariant.name
        is_signing_ready = testVariant.isSigningReady()
        signing_config = new BBSigningConfig(testVariant.getSigningConfig())
        processOutputs(testVariant)
    }
}
