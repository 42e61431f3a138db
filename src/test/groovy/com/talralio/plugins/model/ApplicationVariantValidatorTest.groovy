/*
 * Checks that the whitelist splits the property at commas and spaces, matches names without regard
 * to case and is empty when the property is unset.
 */
package com.talralio.plugins.model

import org.gradle.api.Project
import org.junit.Test

import static org.junit.Assert.*

class ApplicationVariantValidatorTest {
    @Test
    void whitelistIsReadFromThePropertyAndMatchesWithoutCase() {
        ApplicationVariantValidator validator = new ApplicationVariantValidator([findProperty: { 'freeDebug, paidRelease' }] as Project)
        assertTrue(validator.isWhiteListed('freedebug'))
        assertFalse(validator.isWhiteListed('freeRelease'))
        assertEquals([], new ApplicationVariantValidator([findProperty: { null }] as Project).getWhiteList())
    }
}
