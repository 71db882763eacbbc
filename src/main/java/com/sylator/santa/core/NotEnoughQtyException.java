package com.sylator.santa.core;

/**
 * Checked exception; the message is the only detail it carries.
 */
public class NotEnoughQtyException extends Exception {

    /**
     * Creates a new instance of <code>NotEnoughQtyException</code> with the
     * specified detail message.
     */
    public NotEnoughQtyException(String exp) {
        super(exp);
    }

}
