/*
 * Declares three request type constants: All, Inbound and Outbound.
 */
package com.sylator.santa;

public enum RequestType {
    All,Inbound,Outbound;
    private RequestType(){
        
    }
}
