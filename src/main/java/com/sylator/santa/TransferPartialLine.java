/*
 * One transfer line: item id, name, quantity, remaining quantity and transfer id.
 */
package com.sylator.santa;

public class TransferPartialLine {
  String itemId="";
  String name="";
  Integer quantity=0;
  Integer qtyRemain=0;
  String transferId="";
}
