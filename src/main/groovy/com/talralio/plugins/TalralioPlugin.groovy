/*
 * The plugin, applied to the root project. It reads the flags from project properties, models every
 * module once it is evaluated (before the Android plugin creates its variants, so the variant
 * filter and the callbacks act on them), collects the results of every Test task and, when the
 * build has finished, writes the whole model as JSON under the root build directory.
 */
package com.talralio.plugins

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryPlugin
import com.talralio.plugins.integrator.SDKIntegrator
import com.talralio.plugins.model.project.AppProject
import com.talralio.plugins.model.project.BaseProject
import com.talralio.plugins.model.project.JavaProject
import com.talralio.plugins.model.project.LibraryProject
import com.talralio.plugins.model.test.TestTaskRun
import groovy.json.JsonOutput
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.testing.Test

class TalralioPlugin implements Plugin<Project> {

    void apply(Project root) {
        Shared.TALRALIO_INTEGRATE_SDK = flag(root, 'TALRALIO_INTEGRATE_SDK')
        Shared.TALRALIO_ENABLE_JUMBOMODE = flag(root, 'TALRALIO_ENABLE_JUMBOMODE')
        Shared.TALRALIO_ENABLE_LINT = flag(root, 'TALRALIO_ENABLE_LINT')
        Shared.TALRALIO_DISABLE_LINT_FATAL_ONLY = flag(root, 'TALRALIO_DISABLE_LINT_FATAL_ONLY')
        Shared.parsedManifests.clear()
        SDKIntegrator.sdkDir = root.findProperty('TALRALIO_SDK_DIR') ? root.file(root.findProperty('TALRALIO_SDK_DIR')) : null

        ArrayList<BaseProject> modules = []
        ArrayList<TestTaskRun> testTaskRuns = []

        root.allprojects { Project project ->
            // Registered before the module's build script applies the Android plugin, so this runs
            // before the Android plugin's own afterEvaluate creates the variants.
            project.afterEvaluate {
                ArrayList<ProjectDependency> projectDependencies = project.configurations.collectMany {
                    it.dependencies.withType(ProjectDependency) as List
                }.unique { it.dependencyProject.path }

                if (project.plugins.hasPlugin(AppPlugin)) {
                    // Libraries get their variants first, so an app variant can merge from them.
                    projectDependencies.each { project.evaluationDependsOn(it.dependencyProject.path) }
                    modules << new AppProject(project, projectDependencies)
                } else if (project.plugins.hasPlugin(LibraryPlugin)) {
                    modules << new LibraryProject(project, projectDependencies)
                } else if (project.plugins.hasPlugin(JavaPlugin)) {
                    modules << new JavaProject(project)
                }
            }
            project.tasks.withType(Test) { Test testTask ->
                testTaskRuns << new TestTaskRun(testTask)
            }
        }

        root.gradle.buildFinished {
            File modelFile = new File(root.buildDir, 'talralio/model.json')
            modelFile.parentFile.mkdirs()
            modelFile.write(JsonOutput.prettyPrint(JsonOutput.toJson([modules: modules, test_task_runs: testTaskRuns])), Shared.UTF_8)
            Shared.Log.lifecycle("Talralio model written to: ${modelFile}")
        }
    }

    private static boolean flag(Project project, String name) {
        return Boolean.parseBoolean(project.findProperty(name)?.toString())
    }
}
