/*
 * Defines fourteen fixed user roles as enum constants.
 */
package com.sylator.santa;

public enum UserType {
    /**
     * Each constant's ordinal follows this order, so reordering changes ordinals.
     */
    Administrator,SalesManager,SalesPerson,Auditor,RetailHead,Authorizer,
    WhareHouseUser,AccountUser,PurchasingUser,SupportUser,ProductionUser,
    SuperUser,CommercialUser,StockManager,
}
