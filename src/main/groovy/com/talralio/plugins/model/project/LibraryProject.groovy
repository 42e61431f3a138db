/*
 * Models an Android library module. The constructor configures the module's dependencies and jumbo
 * mode on its android extension, then runs the shared init. It then wraps every library variant
 * together with the given project dependencies.
 */
package com.talralio.plugins.model.project

import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.LibraryVariant
import com.talralio.plugins.integrator.SDKIntegrator
import com.talralio.plugins.model.variant.BBLibraryVariant
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency

class LibraryProject extends BaseProject {
    ArrayList<BBLibraryVariant> library_variants = []

    LibraryProject(Project project, ArrayList<ProjectDependency> projectDependencies) {
        LibraryExtension androidProperties = project.properties['android']

        SDKIntegrator.configureDependencies(project)

        configureJumboMode(androidProperties)

        init('library', project)

        // Gradle's all also runs for variants created later, so library_variants fills in as the
        // Android plugin creates them, and each one gets the same projectDependencies list.
        androidProperties.libraryVariants.all { LibraryVariant libraryVariant ->
            library_variants << new BBLibraryVariant(project, libraryVariant, projectDependencies)
        }
    }
}
