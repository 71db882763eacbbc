/*
 * Holds one sale row for a by-account report, including the report's from and to dates, as fields
 * set by a single eighteen-argument constructor.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class DailySaleByAccount {
 
    public byte [] logo;
    public String company;
   
    public String invoiceNo;
    public String customer;
    public String store;
    public String account;
    public BigDecimal amount;
    public Date date;
    public Date fromDate;
    public Date toDate;
    public String customerCode;
    public String postingUser;
    public String storeUser;
    public String accType;
    public String accnumber;
    public String stream;
    public String saleId;
    /**
     * Unlike the other fields, SN has no public modifier, so only code in this package can read it
     * directly.
     */
    String SN;
    
    /**
     * Several parameter names differ from the fields they fill: ToDate goes to toDate, storeuser
     * to storeUser and accNumber to accnumber. Thirteen of the arguments are Strings, so order
     * mistakes still compile.
     */
    public DailySaleByAccount(
            byte [] logo,
            String company,
            String invoiceNo, 
            String customerCode,
            String customer,
            String store,
            String account,
            BigDecimal amount, 
            Date date,
            String SN,
            Date fromDate,
            Date ToDate,
            String postingUser,
            String storeuser,
            String accType,
            String accNumber,
            String stream,
            String saleId
         ) {
          this.logo = logo;
          this.saleId = saleId;
          this.company = company;
          this.invoiceNo = invoiceNo;
          this.customer = customer;
          this.store = store;
          this.account = account;
          this.amount = amount;
          this.date = date;
          this.customerCode = customerCode;
          this.SN = SN;
          this.fromDate = fromDate;
          this.toDate = ToDate;
          this.postingUser = postingUser;
          this.storeUser = storeuser;
          this.accType = accType;
          this.accnumber = accNumber;
          this.stream = stream;
         
}
}
