/*
 * Holds one purchase order line as public fields for report filling. The constructor copies every
 * argument except the company details, which it sets to the same constant text in every instance.
 * The user field has no matching parameter, so it stays null unless a caller assigns it. Dates,
 * amounts and strings are stored as given, with no checks, so any of them may be null. Callers
 * read and write the fields directly.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class Purchase
{
  public byte[] logo;
  public String company;
  public String SN;
  public String itemCode;
  public String remark;
  public String itemName;
  public String documentNo;
  public String supplier;
  public String deliveryAddress;
  public String companyAddress;
  public BigDecimal amount ;
  public BigDecimal unitPrice;
  public BigDecimal taxAmount ;
  public BigDecimal totalTaxPec ;
  public int qty;
  public Date date;
  public Date dateApproved;
  public Date deleveryDate;
  public String serials;
  public String status;
  public String user;
  public String approvalUser;
  public String phoneNumber;
  public String eMail;
  public String website;
  public String paymentTerm;
  public String currency;
  public String POCode;
  public String purchaseType;
  public String supplierCode;
  public String orderId;
  public String parentCode;
  public String partNumber;


  /**
   * Argument order differs from field order: SN comes first and logo second, and poCode is stored
   * in POCode. Callers must pass the 26 values in this exact order.
   */
  public Purchase(String SN,byte[] logo,String poCode,String partNumber,String itemCode, String itemName, String documentNo,String supplier,String supplierCode,
         BigDecimal unitPrice,BigDecimal amount,BigDecimal taxAmount,BigDecimal totalTaxPec,int qty,String status,Date date,Date dateApproved,Date deleveryDate,
         String remark,String paymentTerm,String approvalUser,String purchaseType,String orderId, String parentCode,String serials,String currency)
  {
      this.logo = logo;
      this.partNumber = partNumber;
      this.currency = currency;
      this.totalTaxPec =  totalTaxPec;
      this.orderId = orderId;
      this.parentCode = parentCode;
      this.SN = SN;
      this.taxAmount = taxAmount;
      this.purchaseType = purchaseType;
      this.approvalUser = approvalUser;
      this.deleveryDate = deleveryDate;
      this.supplierCode = supplierCode;
      this.itemCode = itemCode;
      this.itemName = itemName;
      this.documentNo = documentNo;
      this.qty = qty;
      this.date = date;
      this.dateApproved = dateApproved;
      this.status = status;
      this.serials = serials;
      this.supplier = supplier;
      this.amount = amount;
      this.unitPrice = unitPrice;
      this.POCode = poCode;
      this.remark = remark;
      this.paymentTerm  = paymentTerm;
      // These six company values are the same in every instance and no argument can change them.
      this.companyAddress = "12 Sample Street, Example City";
      this.deliveryAddress = "12 Sample Street, Example City";
      this.phoneNumber = "0000 000 0000";
      this.eMail = "help@retailer.example";
      this.website="www.retailer.example";
      this.company = "Example Retailer";
  }

}
