/*
 * A Gradle task, recorded by its name and path.
 */
package com.talralio.plugins.model

import org.gradle.api.Task

class BBTask {
    String name
    String path

    BBTask(Task task) {
        name = task.getName()
        path = task.getPath()
    }
}
