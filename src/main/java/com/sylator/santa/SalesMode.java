/*
 * Names the two sales modes, Bargain and Discount.
 */
package com.sylator.santa;

public enum SalesMode {
    Bargain,Discount
}
