/*
 * The APK splits: the density, ABI and language filters in effect, and whether a universal APK is
 * made beside the ABI splits.
 */
package com.talralio.plugins.model.split

import com.android.build.gradle.internal.dsl.Splits

class BBSplits {
    Set<String> density_filters
    Set<String> abi_filters
    Set<String> language_filters
    boolean is_universal_apk

    BBSplits(Splits splits) {
        density_filters = splits.getDensityFilters()
        abi_filters = splits.getAbiFilters()
        language_filters = splits.getLanguageFilters()
        is_universal_apk = splits.abi.isUniversalApk()
    }
}
