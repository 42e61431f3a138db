/*
 * One output of a variant: its name, output type, split filters and file.
 */
package com.talralio.plugins.model

import com.android.build.FilterData
import com.android.build.VariantOutput

class BBVariantOutput {
    String name
    String output_type
    // Filter type to identifier, e.g. DENSITY to "hdpi"; empty for the main output.
    LinkedHashMap<String, String> filters = [:]
    AndroidFile output_file

    BBVariantOutput(VariantOutput output) {
        // The plugin's outputs are BaseVariantOutput, which adds the name and the output file.
        name = output.name
        output_type = output.mainOutputFile.outputType
        output.mainOutputFile.filters.each { FilterData filter ->
            filters[filter.filterType] = filter.identifier
        }
        if (output.outputFile) {
            output_file = new AndroidFile(output.outputFile)
        }
    }
}
