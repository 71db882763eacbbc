/*
 * Lists the statuses a sale can have, together with ALL.
 */
package com.sylator.santa;

public enum SaleStatus {
    ALL,PENDING,COMPLETED,DELETED,CANCELLED,APPROVED,PENDINGRETURN,RETURNED,RETURNAPPROVED
}
