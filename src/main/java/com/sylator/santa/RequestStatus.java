/*
 * Enumerates eight named request states, from PENDING through ACCEPTED.
 */
package com.sylator.santa;

public enum RequestStatus {
    
    PENDING,APPROVED,COMPLETED,RELEASED,DECLINED,CANCELLED,RETURNED,ACCEPTED
}
