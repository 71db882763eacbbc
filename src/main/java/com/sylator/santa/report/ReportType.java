/*
 * Lists the report kinds as plain constants with no fields or methods. Names such as Tansfer are
 * used exactly as written.
 */
package com.sylator.santa.report;

public enum ReportType 
{
    Invoice, DailySales, DailySalesByAccount, StockList, 
            DailySalesSummary , DailySalesByBusinessStream, DailySalesSummaryAudit,
            StockListAudit, AuditDailySalesByAccount, ReleaseReport, 
            ReleaseReportBin, Gradient, GIT, Tansfer, SaleByCategory, ProductByCategory, CreditSale
}
