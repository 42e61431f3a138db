/*
 * Application subclass with no overrides, so it keeps default Application lifecycle behaviour.
 */
package com.example.lib;

import android.app.Application;

public class LibraryApplication extends Application {
}
