/*
 * Holds one Gradle test's identity, copied from its descriptor at construction, and its outcome,
 * which update fills in once a TestResult arrives; until then the timing, result and exception
 * fields keep their defaults.
 */
package com.talralio.plugins.model.test

import java.math.BigDecimal

import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.TestResult.ResultType

class TestCase {

    String name
    String class_name
    String parent_class_name
    boolean is_composite
    long start_time
    long end_time
    long duration
    BigDecimal time // seconds
    List<Throwable> exceptions
    Throwable exception
    ResultType test_result

    TestCase(TestDescriptor testDescriptor) {
        name = testDescriptor.name
        class_name = testDescriptor.className
        // A descriptor with no parent leaves the parent class name null.
        parent_class_name = testDescriptor.parent ? testDescriptor.parent.className : null
        is_composite = testDescriptor.isComposite()
    }

    void update(TestResult testResult) {
        start_time = testResult.startTime
        end_time = testResult.endTime
        duration = end_time - start_time
        // Scale 3 turns milliseconds into seconds: a duration of 1500 becomes 1.500.
        time = BigDecimal.valueOf(duration, 3)
        test_result = testResult.resultType
        exceptions = testResult.exceptions
        exception = testResult.exception
    }
}
