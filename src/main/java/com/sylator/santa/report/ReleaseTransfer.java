/*
 * Holds one stock transfer or release line as public fields for a report. Two constructors fill
 * the same fields. The first takes docEntry but not transitWH or type. The second takes transitWH
 * and type but not docEntry. The fields a constructor does not take stay null. Both store the
 * status argument in state and derive grossWeight from netWeight and qty in the same way.
 */
package com.sylator.santa.report;

import java.math.BigDecimal;
import java.util.Date;

public class ReleaseTransfer
{
  public byte[] logo;
  public String company;
  public String itemCode;
  public String partNumber;
  public String transitWH;
  public String itemName;
  public String transferNo;
  public String bin;
  public String from;
  public String to;
  public BigDecimal netWeight;
  public BigDecimal grossWeight;
  public int qty;
  public int totQty;
  public Date date;
  public String serials;
  public String user;
  public String state;
  public String address;
  public String type;
  public String rqsState;
  public String docEntry;
  public String releaseAddress;

  /**
   * Leaves transitWH and type null. The status argument goes into the state field.
   */
  public ReleaseTransfer(byte[] logo, String docEntry, String company, String transferNo,String user,String itemCode,String partNumber, String from,String to, String itemName,int qty,String status,Date date,String serials,String rqsState,String bin,Float netWeight, String address, String releaseAddress, int totQty)
  {
      this.logo = logo;
      this.docEntry = docEntry;
      this.address = address;
      this.bin = bin;
      this.totQty = totQty;
      this.company = company;
      this.user = user;
      this.itemCode =itemCode;
      this.itemName = itemName;
      this.partNumber = partNumber;
      this.qty =qty;
      // A null netWeight leaves both weights null. The Float's decimal string is used, e.g. 0.1f
      // becomes 0.1.
      this.netWeight = netWeight == null ? null : new BigDecimal(netWeight.toString());
      // The product is computed in BigDecimal, e.g. qty 3 × 2.5 gives 7.5.
      this.grossWeight = this.netWeight == null ? null : this.netWeight.multiply(BigDecimal.valueOf(this.qty));
      this.date = date;
      this.from = from;
      this.to = to;
      this.state =status;
      this.rqsState =rqsState;
      this.serials = serials;
      this.transferNo = transferNo;
      this.releaseAddress = releaseAddress;
  }
  /**
   * Leaves docEntry null, unlike the constructor above. The other fields are filled from the same
   * arguments.
   */
  public ReleaseTransfer(byte[] logo, String company, String transferNo,String user,String itemCode,String partNumber, String from,String to, String itemName,int qty,String status,Date date,String transitWH,String type,
          String serials,String rqsState,String bin,Float netWeight, String address, String releaseAddress, int totQty)
  {
      this.logo = logo;
      this.address = address;
      this.type = type;
      this.totQty = totQty;
      this.bin = bin;
      this.transitWH = transitWH;
      this.company = company;
      this.user = user;
      this.itemCode =itemCode;
      this.itemName = itemName;
      this.partNumber = partNumber;
      this.qty =qty;
      // As in the first constructor, gross weight is net weight times qty. With a net weight of
      // 1.25 and a qty of 4, it is 5.00. Without a net weight both stay null.
      this.netWeight = netWeight == null ? null : new BigDecimal(netWeight.toString());
      this.grossWeight = this.netWeight == null ? null : this.netWeight.multiply(BigDecimal.valueOf(this.qty));
      this.date = date;
      this.from = from;
      this.to = to;
      this.rqsState =rqsState;
      this.state =status;
      this.serials = serials;
      this.transferNo = transferNo;
      this.releaseAddress = releaseAddress;
  }

}
