/*
 * Holds one invoice line for a printed invoice, with company header details, customer, item,
 * quantity, prices, payment detail and serials, all as public fields filled by a single
 * nineteen-argument constructor.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class Invoice {
 
    public byte [] logo;
    public String company;
   
    public String invoiceNo;
    public String customer;
    public String store;
    public String user;
    public String itemCode;
    public String itemName;
    public int qty;
    public BigDecimal amount;
    public Date date;
    public String customerCode;
    public BigDecimal unitPrice;
    public String state;
    public String paymentDetail;
    public String serials;
    public String address;
    public String phone;
    public String location;

    /**
     * amount comes before unitPrice and both are BigDecimal, so swapping them compiles. The
     * constructor does no arithmetic, so amount is kept as given rather than worked out from qty
     * times unitPrice. address, phone and location come last in the list, though they are assigned
     * right after company.
     */
    public Invoice(
            byte [] logo,
            String company,
            String invoiceNo, 
            String customerCode,
            String customer,
            String store,
            String user,
            String itemCode,
            String itemName,
            int qty,
            BigDecimal amount, 
            BigDecimal unitPrice,
            String state,
            Date date,
            String paymentDetail,
            String serials,
            String address,
            String phone,
            String location
         ) {
          this.logo = logo;
          this.company = company;
          this.address = address;
          this.phone = phone;
          this.location = location;
          this.invoiceNo = invoiceNo;
          this.customer = customer;
          this.store = store;
          this.user = user;
          this.itemCode = itemCode;
          this.itemName = itemName;
          this.qty = qty;
          this.amount = amount;
          this.date = date;
          this.customerCode = customerCode;
          this.unitPrice = unitPrice;
          this.state = state;
          this.paymentDetail = paymentDetail;
          this.serials = serials;
         
}
}
