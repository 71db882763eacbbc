/*
 * Mutable holder for one payment batch change record: a comment, a user, a date kept as text, and
 * a current and a previous amount, each with a getter and setter that store the value unchecked.
 */
package com.sylator.santa;

/**
 * One change made to a payment batch, as listed in its "PaymentHistories".
 */
public class PaymentBatchHistory {
    private String comment;
    private String user;
    /**
     * Stored as text exactly as set, since nothing here parses or checks its format.
     */
    private String date;
    private double currentAmt;
    /**
     * Kept beside currentAmt, but nothing here compares the two or derives a difference.
     */
    private double previousAmt;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getCurrentAmt() {
        return currentAmt;
    }

    public void setCurrentAmt(double currentAmt) {
        this.currentAmt = currentAmt;
    }

    public double getPreviousAmt() {
        return previousAmt;
    }

    public void setPreviousAmt(double previousAmt) {
        this.previousAmt = previousAmt;
    }
}
