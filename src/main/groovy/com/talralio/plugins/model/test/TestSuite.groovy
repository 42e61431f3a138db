/*
 * Collects the test cases of one Gradle suite and the suite's own aggregate result. Cases are
 * registered with addTestCase and indexed by a name-and-class key, so that updateTestCase can
 * later find the same object when its result arrives. The map gives lookup while test_cases keeps
 * insertion order. update fills the suite's timing, counts and failures from the suite-level
 * result.
 */
package com.talralio.plugins.model.test

import java.math.BigDecimal

import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.TestResult.ResultType

class TestSuite {

    /**
     * Keyed by getTestCaseKey; holds the same TestCase objects as test_cases.
     */
    private LinkedHashMap<String, TestCase> internalTestCaseMap = [:]

    String name
    String class_name
    String parent_class_name
    boolean is_composite
    long start_time
    long end_time
    long duration
    BigDecimal time // seconds
    ArrayList<TestCase> test_cases = []
    Throwable exception
    List<Throwable> exceptions
    ResultType test_result

    int successful_count
    int skipped_count
    int failed_count
    int total_count

    TestSuite(TestDescriptor testDescriptor) {
        name = testDescriptor.name
        class_name = testDescriptor.className
        parent_class_name = testDescriptor.parent ? testDescriptor.parent.className : null
        is_composite = testDescriptor.isComposite()
    }

    private static String getTestCaseKey(TestDescriptor testDescriptor) {
        if (testDescriptor) {
            return "${testDescriptor.name}-${testDescriptor.className}"
        }
        // A null descriptor maps to the empty key.
        return ''
    }

    void update(TestResult testResult) {
        start_time = testResult.startTime
        end_time = testResult.endTime
        duration = end_time - start_time
        time = BigDecimal.valueOf(duration, 3)
        test_result = testResult.resultType
        successful_count = testResult.successfulTestCount
        failed_count = testResult.failedTestCount
        skipped_count = testResult.skippedTestCount
        total_count = testResult.testCount
        exceptions = testResult.exceptions
        exception = testResult.exception
    }

    void addTestCase(TestDescriptor testDescriptor) {
        // A descriptor whose key is already present is ignored, so test_cases gets no duplicate
        // for that key.
        if (!getTestCase(testDescriptor)) {
            TestCase testCase = new TestCase(testDescriptor)
            internalTestCaseMap[TestSuite.getTestCaseKey(testDescriptor)] = testCase
            test_cases << testCase
        }
    }

    void updateTestCase(TestDescriptor testDescriptor, TestResult testResult) {
        TestCase testCase = getTestCase(testDescriptor)
        // Results for a case that was never added are dropped, so addTestCase must run first.
        if (testCase) {
            testCase.update(testResult)
        }
    }

    TestCase getTestCase(TestDescriptor testDescriptor) {
        return internalTestCaseMap[TestSuite.getTestCaseKey(testDescriptor)]
    }
}
