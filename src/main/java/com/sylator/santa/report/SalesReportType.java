package com.sylator.santa.report;

/**
 * ordinal() follows declaration order. Inserting a constant shifts the ordinals of those after it.
 */
public enum SalesReportType 
{
    /**
     * Sales Summary Report
     */
    SalesSummary,
    
    /**
     * Sales Report By Staff
     */
    SalesReportByStaff,
    
    /**
     * Sales Report By Payemnt Mode
     */
    SalesReportByPayemntMode,
    
    /**
     * Sales Report By Business Stream
     */
    SalesReportByBusinessStream
}
