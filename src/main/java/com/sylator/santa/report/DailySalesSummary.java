/*
 * Holds one item line of a daily sales summary report, with invoice, store, user, item, quantity,
 * price, total and serial details, all set by one seventeen-argument constructor.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.sql.Date;

public class DailySalesSummary {
 
    public byte [] logo;
    public String company;
   
    public String invoiceNo;
    public String store;
    public String user;
    public String itemCode;
    public String itemName;
    public int qty;
    public BigDecimal unitPrice;
    public String customer;
    /**
     * This date is java.sql.Date, while DailySale and Invoice use java.util.Date, so callers must
     * pass a java.sql.Date here.
     */
    public Date date;
    public String SN;
    public String type;
    public String partNumber;
    public BigDecimal total;
    public String serials;
    public String saleId;
    
    /**
     * unitPrice and total are both BigDecimal; total is stored as passed, not derived from qty and
     * unitPrice.
     */
    public DailySalesSummary(
            byte [] logo,
            String company,
            String invoiceNo, 
            String store,
            String user,
            String itemCode,
            String itemName,
            int qty,
            BigDecimal unitPrice, 
            String customer,
            Date date,
            String SN,
            String type,
            String partNumber,
            BigDecimal total,
            String serials,
            String saleId
         ) {
          this.logo = logo;
          this.saleId = saleId;
          this.company = company;
          this.invoiceNo = invoiceNo;
          this.store = store;
          this.user = user;
          this.itemCode = itemCode;
          this.itemName = itemName;
          this.qty = qty;
          this.unitPrice = unitPrice;
          this.customer = customer;
          this.date = date;
          this.SN = SN;
          this.type = type;
          this.partNumber = partNumber;
          this.total = total;
          this.serials = serials;
         
}
}
