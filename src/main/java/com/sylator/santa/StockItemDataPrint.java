/*
 * Holds an item code and name, an IMEI, a barcode image, a serial number and an internal number.
 * The internal number is filled with a random 13-character string when the object is created. That
 * string comes from randomStringOfLength, which joins random UUIDs. Values are set straight on the
 * properties, with none of the snapshot handling used by the other entities.
 */
package com.sylator.santa;

import com.sylator.santa.core.Searchable;

import java.awt.image.BufferedImage;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class StockItemDataPrint extends DbEntity {


    private BufferedImage barCode;
    private int sn;

    public BufferedImage getBarCode() {
        return barCode;
    }

    public void setBarCode(BufferedImage barCode) {
        this.barCode = barCode;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

   


    /**
     * Field initializers, including internalNo's, run before this body, so the property exists
     * here even though it is declared further down. The implicit no-argument superclass
     * constructor is used.
     */
    public StockItemDataPrint() {
        this.internalNo.set(randomStringOfLength(13));
    }

    public String getImei() {
        return this.imei.get();
    }

    public void setImei(String imei) {
        this.imei.set(imei);
    }

    public String getInternalNo() {
        return this.internalNo.get();
    }

    public void setInternalNo(String internalNo) {
        this.internalNo.set(internalNo);
    }

    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
        this.itemCode.set(itemCode);
    }

    private StringProperty itemName = new SimpleStringProperty();

    public StringProperty itemNameProperty() {
        return itemName;
    }

    public String getItemName() {
        return itemName.get();
    }

    public void setItemName(String itemName) {
        this.itemName.set(itemName);
    }

    private StringProperty internalNo = new SimpleStringProperty();

    public StringProperty internalNoProperty() {
        return internalNo;
    }

    /**
     * Starts as an empty string, while itemCode and itemName start null.
     */
    private StringProperty imei = new SimpleStringProperty("");

    public StringProperty imeiProperty() {
        return imei;
    }

    /**
     * Appends 32-character UUID hex strings until the buffer reaches length, then uppercases the
     * result and cuts it to exactly length characters. For 13, one UUID is enough and its first 13
     * characters are kept. Length 0 returns an empty string, and a negative length makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public static String randomStringOfLength(int length) {
        StringBuffer buffer = new StringBuffer();
        while (buffer.length() < length) {
            buffer.append(uuidString());
        }
        return buffer.toString().toUpperCase().substring(0, length);
    }

    private static String uuidString() {
        // Removing the four hyphens leaves the 32 hexadecimal digits of a random UUID.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    @Override
    public void insert() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void update() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void beforeInsert() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterInsert() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
