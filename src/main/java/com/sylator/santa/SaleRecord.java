/*
 * Holds one line of a sale in public fields set once by the constructor: company logo bytes and
 * name, invoice number, customer, store, user, item code and name, quantity and a BigDecimal
 * amount.
 */
package com.sylator.santa;

import java.math.BigDecimal;

public class SaleRecord {
    public byte[] logo;
    public String company;
    public String invoiceNo;
    public String customer;
    public String store;
    public String user;
    public String itemCode;
    public String itemName;
    public int qty;
    public BigDecimal amount;
    public SaleRecord(byte[] logo, String company,String invoiceNo, String customer,String store, String user,String itemCode, String itemName,int qty, BigDecimal amount) {
        this.logo = logo;
        this.company=company;
        this.invoiceNo=invoiceNo;
        this.customer=customer;
        this.store=store;
        this.user=user;
        this.itemCode=itemCode;
        this.itemName=itemName;
        this.qty=qty;
        this.amount=amount;
    }
    
}
