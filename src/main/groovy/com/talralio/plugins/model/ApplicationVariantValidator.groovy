/*
 * The whitelist of application variants, read from the project property
 * TALRALIO_VARIANT_WHITELIST: names such as "freeDebug", separated by commas or spaces. Names are
 * matched without regard to case, so "freeDebug" also matches "freedebug".
 */
package com.talralio.plugins.model

import org.gradle.api.Project

class ApplicationVariantValidator {
    static final String WHITELIST_PROPERTY = 'TALRALIO_VARIANT_WHITELIST'

    private final List<String> whiteList

    ApplicationVariantValidator(Project project) {
        whiteList = (project.findProperty(WHITELIST_PROPERTY) ?: '').toString().tokenize(', ')
    }

    List<String> getWhiteList() {
        return whiteList
    }

    boolean isWhiteListed(String variantName) {
        return whiteList.any { it.equalsIgnoreCase(variantName) }
    }
}
