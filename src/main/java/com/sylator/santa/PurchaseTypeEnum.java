/*
 * Four purchase document kinds, declared as PO, PDN, PI and PR.
 */
package com.sylator.santa;

public enum PurchaseTypeEnum{

    PO,
    PDN,
    PI,
    PR;

}
