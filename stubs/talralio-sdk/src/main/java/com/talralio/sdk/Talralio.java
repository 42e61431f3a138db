/*
 * Stand-in for the SDK that the plugin integrates: the initializer that the plugin injects into an
 * app's Application class. It only records that it ran.
 */
package com.talralio.sdk;

public final class Talralio {
    private static Object application;

    private Talralio() {
    }

    public static void init(Object application) {
        Talralio.application = application;
    }
}
