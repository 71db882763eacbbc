/*
 * Distinguishes purchases of goods (Item) from purchases of services (Service).
 */
package com.sylator.santa;

public enum PurchaseType {
    Item,
    Service;
}
