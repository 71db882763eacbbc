/*
 * Fixed set of three named status values: Active, Disabled and Sacked.
 */
package com.sylator.santa;

public enum Status {
    Active, Disabled, Sacked
}
