/*
 * Models an Android library variant with the shared BBBaseVariant steps, and nests a BBTestVariant
 * when the library has a test variant.
 */
package com.talralio.plugins.model.variant

import com.android.build.gradle.api.LibraryVariant
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency

class BBLibraryVariant extends BBBaseVariant {
    BBTestVariant test_variant

    BBLibraryVariant(Project project, LibraryVariant libraryVariant, ArrayList<ProjectDependency> projectDependencies) {
        super()
        init(project, libraryVariant)
        processManifests(project, libraryVariant, projectDependencies)
        processOutputs(libraryVariant)
        // When there is no test variant, test_variant stays null.
        if (libraryVariant.getTestVariant()) {
            test_variant = new BBTestVariant(project, libraryVariant.getTestVariant())
        }
    }
}
