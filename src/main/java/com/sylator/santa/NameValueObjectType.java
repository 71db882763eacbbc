/*
 * Fixed set of twelve constants naming categories, such as suppliers, tax codes and banks.
 */
package com.sylator.santa;

public enum NameValueObjectType {
    Supplier,
    CostCentre,
    BusinessStream,
    BusinessUnit,
    TaxCodes,
    Currencies,  
    Banks,
    PaymentTerm,
    PaymentMode,
    ItemGroups,
    Manufacturers,
    VendorGroups;
}
