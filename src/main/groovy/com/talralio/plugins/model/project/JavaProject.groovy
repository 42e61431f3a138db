/*
 * Java module model that holds only the shared base fields, typed 'java'.
 */
package com.talralio.plugins.model.project

import org.gradle.api.Project

/**
 * Represents a Java module of a project
 */
class JavaProject extends BaseProject {

    JavaProject (Project project) {
        init('java', project)
    }
}
