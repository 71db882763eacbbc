/*
 * Checked exception that carries only a caller-supplied message and no other state.
 */
package com.sylator.santa.core;

public class OutstandingQtyGreaterException extends Exception{
    
    public OutstandingQtyGreaterException(String x)
    {
        super(x);
    }
}
