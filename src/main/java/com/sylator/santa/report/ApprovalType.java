/*
 * Kinds of approval; only PurchaseOrder is defined.
 */
package com.sylator.santa.report;

public enum ApprovalType {
    PurchaseOrder;
}
