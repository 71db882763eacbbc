/*
 * Holds the fields of one inventory movement as JavaFX properties behind plain getters and
 * setters, so each value is read and written through its property with no checks or conversion.
 * Two movements compare equal by item id alone, and the other fields play no part in equals.
 */
package com.sylator.santa;

import java.sql.Timestamp;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * value object for inventory movement
 */
public class InventoryMovement {

    public String getItemId() {
        return itemId.get();
    }

    /**
     * A null argument is stored as null, replacing the empty-string default; after that getItemId
     * and toString return null and equals reports false.
     */
    public void setItemId(String itemId) {
        this.itemId.set(itemId);
    }

    private StringProperty itemId = new SimpleStringProperty("");

    public String getItemName() {
        return itemName.get();
    }

    public void setItemName(String itemName) {
        this.itemName.set(itemName);
    }

    public String getTransType() {
        return transType.get();
    }

    /**
     * Transaction type, number, location and both statuses are free text, and nothing here limits
     * their values.
     */
    public void setTransType(String transType) {
        this.transType.set(transType);
    }

    public String getTransNo() {
        return transNo.get();
    }

    public void setTransNo(String transNo) {
        this.transNo.set(transNo);
    }

    public String getLocation() {
        return location.get();
    }

    public void setLocation(String location) {
        this.location.set(location);
    }

    public String getStatusIssue() {
        return statusIssue.get();
    }

    public void setStatusIssue(String statusIssue) {
        this.statusIssue.set(statusIssue);
    }

    public String getStatusReceipt() {
        return statusReceipt.get();
    }

    public void setStatusReceipt(String statusReceipt) {
        this.statusReceipt.set(statusReceipt);
    }

    /**
     * Quantity is held as text, not as a number.
     */
    public String getQuantity() {
        return quantity.get();
    }

    public void setQuantity(String quantity) {
        this.quantity.set(quantity);
    }

    public Timestamp getTransDate() {
        return transDate.get();
    }

    /**
     * Stores the given Timestamp, replacing the creation-time default.
     */
    public void setTransDate(Timestamp transDate) {
        this.transDate.set(transDate);
    }
    /**
     * Each text field starts as an empty string, so its getter returns "" rather than null until a
     * setter stores something else.
     */
    private StringProperty itemName = new SimpleStringProperty("");
    private StringProperty transType = new SimpleStringProperty("");
    private StringProperty transNo = new SimpleStringProperty("");
    private StringProperty location = new SimpleStringProperty("");
    private StringProperty statusIssue = new SimpleStringProperty("");
    private StringProperty statusReceipt = new SimpleStringProperty("");
    private StringProperty quantity = new SimpleStringProperty("");
    /**
     * Defaults to the time the object was created.
     */
    private ObjectProperty<Timestamp> transDate = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    /**
     * Shows the item id, for example in list cells.
     */
    @Override
    public String toString() {
        return itemId.get();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // Any non-null argument is cast, so passing an object of another type throws
        // ClassCastException.
        InventoryMovement obj = (InventoryMovement) object;
        // Both ids must be non-null. For example, ids "A1" and "A1" give true, while a null id on
        // either side gives false, even when an object is compared with itself.
        if (obj.itemId.get() != null && this.itemId.get() != null) {
            return this.itemId.get().equals(obj.itemId.get());
        } else {
            return false;
        }
    }

}
