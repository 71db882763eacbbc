/*
 * Holds one sale row for a report as public fields set by one of two constructors. The
 * ten-argument form leaves creditType and saleId null; the twelve-argument form, which
 * JRCreditDataSource.add uses, fills them too. JRCreditDataSource hands these fields to the report
 * engine by name.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class DailySale {
 
    public byte [] logo;
    public String company;
   
    public String invoiceNo;
    public String customer;
    public String store;
    public String user;
    public BigDecimal amount;
    public Date date;
    public String customerCode;
    public String SN;
    public String creditType;
    public String saleId;
    
    /**
     * customerCode comes before customer and both are Strings, so swapping them compiles and
     * silently swaps the two report columns.
     */
    public DailySale(
            byte [] logo,
            String company,
            String invoiceNo, 
            String customerCode,
            String customer,
            String store,
            String user,
            BigDecimal amount, 
            Date date,
            String SN
         ) {
          this.logo = logo;
          this.company = company;
          this.invoiceNo = invoiceNo;
          this.customer = customer;
          this.store = store;
          this.user = user;
          this.amount = amount;
          this.date = date;
          this.customerCode = customerCode;
          this.SN = SN;
         
}
     /**
      * Same as above plus creditType and saleId, which follow SN at the end of the list.
      */
     public DailySale(
            byte [] logo,
            String company,
            String invoiceNo, 
            String customerCode,
            String customer,
            String store,
            String user,
            BigDecimal amount, 
            Date date,
            String SN,
            String creditType,
            String saleId
         ) {
          this.logo = logo;
          this.company = company;
          this.invoiceNo = invoiceNo;
          this.customer = customer;
          this.store = store;
          this.user = user;
          this.amount = amount;
          this.date = date;
          this.customerCode = customerCode;
          this.creditType = creditType;
          this.saleId = saleId;
          this.SN = SN;
         
}
}
