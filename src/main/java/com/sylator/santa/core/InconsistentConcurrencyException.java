package com.sylator.santa.core;

/**
 * This exception arises when the attempt to update business objects in
 * persistence leads to inconsistencies or incompleteness of intended data
 * operation
 */
public class InconsistentConcurrencyException extends Exception {

    /**
     * This exception arises when the attempt to update business objects in
     * persistence leads to inconsistencies or incompleteness of intended data
     * operation
     */
    public InconsistentConcurrencyException() {
    }

    /**
     * This exception arises when the attempt to update business objects in
     * SQL persistence leads to inconsistencies or incompleteness of
     * intended data operation
     *
     * @param message
     */
    public InconsistentConcurrencyException(String message) {
        // Message only, so getCause returns null.
        super(message);
    }

    /**
     * This exception arises when the attempt to update business objects in
     * persistence leads to inconsistencies or incompleteness of intended data
     * operation
     *
     * @param message
     * @param inner
     */
    public InconsistentConcurrencyException(String message, Exception inner) {
        // inner becomes the cause, so stack traces show the underlying failure under this one.
        super(message, inner);
    }
}
