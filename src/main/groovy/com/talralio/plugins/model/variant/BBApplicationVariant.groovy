/*
 * Models an Android application variant. The shared BBBaseVariant steps run first, then signing,
 * version and signing-readiness values are copied from the plugin's variant. If no application is
 * set, library project dependencies supply one, along with main activities.
 */
package com.talralio.plugins.model.variant

import com.android.build.gradle.LibraryPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.talralio.plugins.model.project.LibraryProject
import com.talralio.plugins.model.BBSigningConfig
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency

class BBApplicationVariant extends BBBaseVariant {

    BBApplicationVariant(Project project, ApplicationVariant appVariant, ArrayList<ProjectDependency> projectDependencies) {
        super()
        init(project, appVariant)
        processManifests(project, appVariant, projectDependencies)
        processOutputs(appVariant)
        // This runs after the base steps and reads application and main_activities as they stand
        // then. It only fills values that are still empty.
        mergeDependencies(projectDependencies)
        signing_config = new BBSigningConfig(appVariant.getSigningConfig())
        version_code = appVariant.getVersionCode()
        version_name = appVariant.getVersionName()
        is_signing_ready = appVariant.isSigningReady()
    }

    // Fills a missing application and empty main activities from the first variant of library dependencies
    private void mergeDependencies(ArrayList<ProjectDependency> projectDependencies) {
        if (application) {
            return
        }

        // Every dependency is visited, because the return below only ends this closure call. A
        // value that is already filled is never replaced by a later library.
        projectDependencies.each { ProjectDependency projectDependency ->
            Project project = projectDependency.getDependencyProject()
            if (project.plugins.hasPlugin(LibraryPlugin)) {
                // A new LibraryProject is built for each library dependency and given the whole
                // dependency list. Only its variant at index 0 is used.
                LibraryProject libraryProject = new LibraryProject(project, projectDependencies)
                if (libraryProject.library_variants.size() > 0) {
                    BBLibraryVariant libraryVariant = libraryProject.library_variants[0]
                    if (!application) {
                        application = libraryVariant.application
                    }
                    if (main_activities.size() == 0) {
                        main_activities = libraryVariant.main_activities
                        return
                    }
                }
            }
        }
    }
}
