/*
 * Stores a report type, the application object and the invoices to report on; the constructor does
 * not set path.
 */
package com.sylator.santa.report;

import com.sylator.santa.ui.Santa;

import java.util.List;

public class GenerateReport {

    ReportType type;
    String path;
    Santa app;
    List<Invoice> invoices;

    public GenerateReport(ReportType type, Santa app, List<Invoice> invoices) {
        this.type = type;
        this.app = app;
        this.invoices = invoices;
    }
}
