/*
 * Plain data holder for one history entry: seven private fields, each read and written through a
 * getter and setter pair that stores values exactly as given, with no checks.
 */
package com.sylator.santa;

import java.util.Date;

/**
 * One document posted for a step of a transfer, as listed in its "SapDocs".
 */
public class TransferSAPDockHistory {
    /**
     * Both numeric codes default to 0 until set.
     */
    private int requestCode;
    private int docEntry;
    private String requestAction;
    /**
     * The getter returns the same Date object that was set, so changing that object elsewhere
     * changes this entry.
     */
    private Date createdDate;
    private String fromDescription;
    private String toDescription;
    /**
     * Kept as plain text; nothing in this class ties it to a User object.
     */
    private String user;

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getDocEntry() {
        return docEntry;
    }

    public void setDocEntry(int docEntry) {
        this.docEntry = docEntry;
    }

    public String getRequestAction() {
        return requestAction;
    }

    public void setRequestAction(String requestAction) {
        this.requestAction = requestAction;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getFromDescription() {
        return fromDescription;
    }

    public void setFromDescription(String fromDescription) {
        this.fromDescription = fromDescription;
    }

    public String getToDescription() {
        return toDescription;
    }

    public void setToDescription(String toDescription) {
        this.toDescription = toDescription;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
