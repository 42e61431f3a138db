/*
 * Activity subclass with no members, so it keeps default Activity behaviour.
 */
package com.example.lib;

import android.app.Activity;

public class LibraryActivity extends Activity {
}
