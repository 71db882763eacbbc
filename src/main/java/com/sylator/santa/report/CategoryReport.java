/*
 * Holds one row of a category report as public fields, filled by its constructor and read by
 * JRCategoryReportDataSource, which creates instances through its add method and hands fields to
 * the report engine by name. The constructor takes no company argument; it always sets company to
 * the same fixed string that the field initializer uses.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;

public class CategoryReport {
 
    public byte [] logo;
    public String company = "Example Retail";
    public String SN;
   
    public String itemCode;
    public String itemName;
    public String group;
    public String serials;
    public String dateSold;
    public String lastPurchaseDate;
    public String storeName;
    public BigDecimal price;
    public BigDecimal b2bPrice;
    public BigDecimal total;
    public BigDecimal costprice;
    public String currency;
    public int qty;
    public int CNSQty;
    public int DSPQty;
   
    
    /**
     * Four BigDecimal and three int parameters sit side by side, so swapped arguments still
     * compile. unitPrice is stored in price, and total comes after costprice in the list.
     */
    public CategoryReport(
            String SN,
            byte [] logo,
            String itemCode, 
            String itemName,
            String group,
            String dateSold,
            String lastPurchaseDate,
            String storeName,
            BigDecimal unitPrice,
            BigDecimal b2bPrice,
            BigDecimal costprice,
            BigDecimal total,
            String currency,
            int qty,
            int CNSQty,
            int DSPQty,
            String serials
         ) {
          this.logo = logo;
          this.SN = SN;
          this.total = total;
          this.itemCode = itemCode;
          this.itemName = itemName;
          this.qty = qty;
          this.group = group;
          this.dateSold = dateSold;
          this.lastPurchaseDate = lastPurchaseDate;
          this.storeName = storeName;
          this.serials = serials;
          this.currency = currency;
          this.price = unitPrice;
          this.b2bPrice = b2bPrice;
          this.costprice = costprice;
          this.CNSQty = CNSQty;
        this.DSPQty = DSPQty;
          this.company = "Example Retail";
       
}
}
