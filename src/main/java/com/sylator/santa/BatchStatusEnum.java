/*
 * Six batch status values; declaration order fixes each constant's ordinal.
 */
package com.sylator.santa;

public enum BatchStatusEnum {
    Created,
    Linked,
    Posted,
    Pending,
    Passed,
    Failed
}
