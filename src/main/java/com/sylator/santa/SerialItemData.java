/*
 * A plain mutable holder whose fields are read and written only through their getters and setters;
 * nothing validates input or links one field to another, so any order of calls works.
 */
package com.sylator.santa;

/**
 * One serial of a product as the remote stock data sends it; copied into ProductSerial.
 */
public class SerialItemData {
    private String itemCode;
    private String serial;
    private String status;
    private String whsCode;
    /**
     * The two int fields are primitives, so unset values read as 0 rather than null, while the
     * four strings start as null.
     */
    private int quantity;
    private int sysSerial;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWhsCode() {
        return whsCode;
    }

    public void setWhsCode(String whsCode) {
        this.whsCode = whsCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getSysSerial() {
        return sysSerial;
    }

    public void setSysSerial(int sysSerial) {
        this.sysSerial = sysSerial;
    }
}
