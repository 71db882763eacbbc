package com.sylator.santa;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an export: one header row and the data rows.
 */
public class ExcelReportObject {
    private final List<String> headers = new ArrayList<>();
    private final List<List<String>> values = new ArrayList<>();

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<String>> getValues() {
        return values;
    }
}
