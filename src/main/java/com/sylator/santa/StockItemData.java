/*
 * Plain mutable holder for one stock item's codes, description, prices, quantities, net weight and
 * serial list, with no validation or persistence. The two-argument constructor sets only the item
 * code and description, and the other fields keep Java defaults until their setters run.
 */
package com.sylator.santa;

import java.util.ArrayList;
import java.util.List;

public class StockItemData {

    private String partNumber;
    private String description;
    private String itemCode;
    private String group;
    private double costPrice;
    private double sellingPrice;
    private int storeQuantity;
    private double b2bprice;
    private double cnsQty;
    private double dspQty;

    /**
     * Returns the list object itself, so items added through it change this object's serials.
     */
    public List<SerialItemData> getSerials() {
        return serials;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public double getCnsQty() {
        return cnsQty;
    }

    public void setCnsQty(double cnsQty) {
        this.cnsQty = cnsQty;
    }

    public double getDspQty() {
        return dspQty;
    }

    public void setDspQty(double dspQty) {
        this.dspQty = dspQty;
    }

    public StockItemData(String itemCode, String description) {
        this.description = description;
        this.itemCode = itemCode;
    }

    public StockItemData(){

    }
    
    /**
     * Stored as a primitive float but exposed as Float: the getter boxes it, and
     * setNetWeight(null) throws NullPointerException when unboxing.
     */
    private float netWeight = 0.0F;
    /**
     * Starts empty and has no setter, so getSerials never returns null.
     */
    private List<SerialItemData> serials = new ArrayList<>();


    

    
    public Float getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(Float netWeight) {
        this.netWeight = netWeight;
    }



    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public int getStoreQuantity() {
        return storeQuantity;
    }

    public void setStoreQuantity(int storeQuantity) {
        this.storeQuantity = storeQuantity;
    }

    public double getB2bprice() {
        return b2bprice;
    }

    public void setB2bprice(double b2bprice) {
        this.b2bprice = b2bprice;
    }

   
    /**
     * Returns the description, so anything that renders the item through toString displays it; the
     * result is null when no description was set.
     */
    @Override
    public String toString(){
        return description;
    }


}
