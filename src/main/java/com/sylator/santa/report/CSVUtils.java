package com.sylator.santa.report;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes comma-separated lines.
 */
public class CSVUtils {

    private static final char SEPARATOR = ',';

    /**
     * Writes the values as one line. A value holding a comma, a quote or a line break is quoted,
     * with its quotes doubled.
     */
    public static void writeLine(Writer w, List<String> values) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                sb.append(SEPARATOR);
            }
            sb.append(quote(value == null ? "" : value));
            first = false;
        }
        sb.append("\n");
        w.append(sb.toString());
    }

    private static String quote(String value) {
        if (value.indexOf(SEPARATOR) < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
