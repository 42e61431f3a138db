/*
 * Wraps one Gradle module as a plain record of its name, type, path, build file, assemble task
 * path, root flag and unit test tasks. Subclasses fill the record by calling init from their
 * constructors. The two configure helpers change the Android extension in place, and flags on
 * Shared decide what they set.
 */
package com.talralio.plugins.model.project

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.tasks.Lint
import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.BBTask
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

/**
 * Simple model around a Gradle project module
 */
class BaseProject {
    boolean is_root_project
    String name
    String type

    AndroidFile build_file
    String project_path
    String assemble_path

    /**
     * Filled by init through tasks.withType with a closure, which Gradle also runs for Test tasks
     * added later, so this list can keep growing after init returns.
     */
    ArrayList<BBTask> unit_tests_tasks = []

    /**
     * Configures jumbo mode
     */
    void configureJumboMode(BaseExtension androidProperties) {
        if (Shared.TALRALIO_ENABLE_JUMBOMODE) {
            // Through the getter: the dexOptions block refuses changes once the variants exist, as
            // when an app variant models a library again.
            androidProperties.dexOptions.with {
                jumboMode = true
            }
        }
    }

    /**
     * Configures lint and lint fatal only
     */
    void configureLint(Project project, AppExtension androidProperties) {
        androidProperties.lintOptions {
            // One flag drives both options, so turning lint off also stops lint errors from
            // failing release builds.
            checkReleaseBuilds Shared.TALRALIO_ENABLE_LINT
            abortOnError Shared.TALRALIO_ENABLE_LINT
        }
        if (Shared.TALRALIO_DISABLE_LINT_FATAL_ONLY) {
            project.tasks.withType(Lint) { lintTask ->
                lintTask.doFirst {
                    task ->
                        try {
                            task.setFatalOnly(false)
                        }
                        catch (Exception ex) {
                            // A failure is only logged, so the lint task still runs with its
                            // previous fatal-only setting.
                            Shared.Log.warn("Failed setting fatal only: ${task.name} due to: ${ex}")
                        }
                }
            }
        }
    }

    /**
     * Inits the base module
     */
    protected void init(String type, Project project) {
        this.type = type
        name = project.getName()
        project_path = project.getPath()

        if (project.buildFile.exists()) {
            build_file = new AndroidFile(project.buildFile)
        }

        if (project.assemble != null) {
            assemble_path = project.assemble.getPath()
        }

        // Only a module whose directory is the build's root directory is marked as root; otherwise
        // the flag keeps its default of false.
        if (project.rootDir == project.projectDir) {
            is_root_project = true
        }

        project.tasks.withType(Test) { testTask ->
            unit_tests_tasks << new BBTask(testTask)
        }
    }
}
