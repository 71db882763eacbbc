/*
 * Defines two constants, REPORT_PRINT and REPORT_VIEW, with no other data.
 */
package com.sylator.santa.report;

public enum JRViewerFxMode 
{
    REPORT_PRINT,
    
    REPORT_VIEW
}
