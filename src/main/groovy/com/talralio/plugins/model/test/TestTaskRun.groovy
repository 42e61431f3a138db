/*
 * Collects per-suite test results from a Gradle test task: the constructor turns on verbose test
 * logging and registers a listener whose callbacks build and update TestSuite objects. Suites are
 * created in beforeSuite and kept both in the public test_suites list and in a map keyed by
 * descriptor name. afterSuite first takes the suite stored under its descriptor's name; otherwise
 * every callback resolves its descriptor to a suite through getTestSuite, which walks up the
 * descriptor's parent chain. Test and suite events whose chain matches no stored
 * suite are dropped.
 */
package com.talralio.plugins.model.test

import org.gradle.api.Task
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestResult

class TestTaskRun {

    /**
     * Suites in the order their beforeSuite events arrived; each instance is the same object
     * stored in internalTestSuiteMap.
     */
    ArrayList test_suites = []
    String test_task_name
    String test_task_path

    private LinkedHashMap internalTestSuiteMap = [:]

    TestTaskRun(Task testTask) {
        test_task_name = testTask.getName()
        test_task_path = testTask.getPath()

        testTask.testLogging {
            events "passed", "skipped", "failed", "standardOut"
            showExceptions true
            exceptionFormat "full"
            showCauses true
            showStackTraces true
        }

        testTask.addTestListener(new TestListener() {
            @Override
            void beforeSuite(TestDescriptor testDescriptor) {
                TestSuite testSuite = getTestSuite(testDescriptor)
                // A suite is created only when neither this descriptor nor any ancestor resolves
                // to one, so a suite nested under a known suite is not added separately.
                if (!testSuite) {
                    // create new test suite.
                    TestSuite newTestSuite = new TestSuite(testDescriptor)
                    internalTestSuiteMap[testDescriptor.name] = newTestSuite
                    test_suites << newTestSuite
                }
            }

            @Override
            void afterSuite(TestDescriptor testDescriptor, TestResult result) {
                // A suite stored under its name in beforeSuite gets its own result, as the
                // className lookup misses the root and executor suites, which have no class name.
                TestSuite testSuite = internalTestSuiteMap[testDescriptor.name] ?: getTestSuite(testDescriptor)
                if (testSuite) {
                    // update test suite result
                    testSuite.update(result)
                }
            }

            @Override
            void beforeTest(TestDescriptor testDescriptor) {
                TestSuite testSuite = getTestSuite(testDescriptor)
                if (testSuite) {
                    // add test to test suite
                    testSuite.addTestCase(testDescriptor)
                }
            }

            @Override
            void afterTest(TestDescriptor testDescriptor, TestResult result) {
                TestSuite testSuite = getTestSuite(testDescriptor)
                if (testSuite) {
                    // update test case result
                    testSuite.updateTestCase(testDescriptor, result)
                }
            }

        })
    }

    private TestSuite getTestSuite(TestDescriptor testDescriptor) {
        if (testDescriptor) {
            // Keys are suite names but the lookup uses className, so a match needs a descriptor
            // whose className equals a stored name; otherwise the search moves to the parent and
            // ends with null past the root.
            TestSuite testSuite = internalTestSuiteMap[testDescriptor.className]

            if (testSuite) {
                return testSuite
            } else {
                return getTestSuite(testDescriptor.parent)
            }
        } else {
            return null
        }
    }

    /**
     * Builds a debug line from the descriptor's name, class name and parent, appending the result
     * type only when a result is passed.
     */
    private static String toString(testDescriptor, testResult=null) {
        String result = ""

        if (testDescriptor) {
            result += "NAME=${testDescriptor.name}, CLASSNAME=${testDescriptor.className}, PARENT=${testDescriptor.parent}"
        }

        if (testResult) {
            result += ", RESULT=${testResult.resultType}"
        }

        result
    }

}
