/*
 * A file of the Android build, recorded by its absolute path.
 */
package com.talralio.plugins.model

class AndroidFile {
    String absolute_path

    AndroidFile(File file) {
        absolute_path = file.getAbsolutePath()
    }
}
