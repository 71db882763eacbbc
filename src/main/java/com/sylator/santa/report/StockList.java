/*
 * Holds one stock list row for a report as public fields. The constructor copies each argument,
 * but turns null cns or dsp quantities into 0.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class StockList
{
  public byte[] logo;
  public String company;
  public String SAPCode;
  public String SKU;
  public String store;
  public String itemName;
  /**
   * Unlike cns and dsp, qty stays an Integer and may be null. Report code reading it must allow
   * for that.
   */
  public Integer qty;
  public BigDecimal retailPrice;
  public BigDecimal bulkPrice;
  public String SN;
  public Date date ;
  public int cns;
  public int dsp;

  /**
   * cnsqty and dspqty are stored in cns and dsp; a null quantity is stored as 0.
   */
  public StockList(byte[] logo,String company, String SAPCode, String SKU, String store, String itemName,Integer qty,
                     Integer cnsqty, Integer dspqty,BigDecimal retailPrice,BigDecimal bulkPrice,String SN,Date date)
  {
      this.logo = logo;
      this.company = company;
      this.SAPCode = SAPCode;
      this.SKU = SKU;
      this.store = store;
      this.itemName = itemName;
      this.qty = qty;
      this.cns = cnsqty != null ? cnsqty : 0;
      this.dsp = dspqty != null ? dspqty : 0;
      this.retailPrice = retailPrice;
      this.bulkPrice =  bulkPrice;
      this.SN = SN;
      this.date = date;
  }

}
