/*
 * Lists approval status values; Pending is its only constant.
 */
package com.sylator.santa;

public enum ApprovalStatus {
    Pending
}
