/*
 * Drives TestTaskRun through the listener it registers on a task, then checks the suites, cases
 * and results it collects. The task is built from closures, and its addTestListener keeps the
 * listener. The test then calls the listener's hooks itself: first the root run, then the class
 * suite, then its cases, and the afters in reverse.
 */
package com.talralio.plugins.model.test

import org.gradle.api.Task
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.TestResult.ResultType
import org.junit.Test

import static org.junit.Assert.*

class TestTaskRunTest {
    static TestDescriptor descriptor(String name, String className, TestDescriptor parent) {
        // Each descriptor answers only these calls, and its parent links a case to its class
        // suite.
        [getName: { name }, getClassName: { className }, getParent: { parent }, isComposite: { false }] as TestDescriptor
    }

    static TestResult result(ResultType type, long count, long failed) {
        // Start 1000 and end 2500 give every result 1500 ms, which is 1.5 seconds, the time
        // checked below.
        [getResultType: { type }, getStartTime: { 1000L }, getEndTime: { 2500L }, getTestCount: { count },
         getSuccessfulTestCount: { count - failed }, getFailedTestCount: { failed }, getSkippedTestCount: { 0L },
         getException: { null }, getExceptions: { [] }] as TestResult
    }

    @Test
    void collectsCasesAndResultsIntoTheirClassSuite() {
        TestListener listener = null
        Task task = ProxyGenerator.INSTANCE.instantiateAggregate([getName: { 'test' }, getPath: { ':lib:test' },
                testLogging: { Object[] settings -> }, addTestListener: { Object[] args -> listener = args[0] }], [Task]) as Task
        TestTaskRun run = new TestTaskRun(task)

        TestDescriptor root = descriptor('Gradle Test Run :lib:test', null, null)
        TestDescriptor suite = descriptor('com.a.CalcTest', 'com.a.CalcTest', root)
        TestDescriptor passes = descriptor('passes', 'com.a.CalcTest', suite)
        TestDescriptor fails = descriptor('fails', 'com.a.CalcTest', suite)
        listener.beforeSuite(root)
        listener.beforeSuite(suite)
        // passes is started twice, yet below it is expected as a single case.
        [passes, fails, passes].each { listener.beforeTest(it) }
        listener.afterTest(passes, result(ResultType.SUCCESS, 1, 0))
        listener.afterTest(fails, result(ResultType.FAILURE, 1, 1))
        listener.afterSuite(suite, result(ResultType.FAILURE, 2, 1))
        listener.afterSuite(root, result(ResultType.FAILURE, 2, 1))

        assertEquals(['Gradle Test Run :lib:test', 'com.a.CalcTest'], run.test_suites*.name)
        TestSuite calc = run.test_suites[1]
        assertEquals([passes: ResultType.SUCCESS, fails: ResultType.FAILURE], calc.test_cases.collectEntries { [it.name, it.test_result] })
        // 2 and 1 come from the suite's result, and 1.5 from (2500 - 1000) / 1000.
        assertEquals([2, 1, 1.500], [calc.total_count, calc.failed_count, calc.time])
        // The root suite keeps the result passed to its own afterSuite.
        assertEquals(ResultType.FAILURE, run.test_suites[0].test_result)
    }
}
