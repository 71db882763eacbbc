package com.sylator.santa.core;

import java.sql.ResultSet;

/**
 * Instances of this exception can be thrown when the execution of an updating
 * method results in updating zero (0) number of records, or when the
 * execution of a selecting method results in a returned query of zero (0)
 * result sets
 */
public class BaseConcurrencyException extends Exception {

    // member fields
    private ResultSet reader;

    /**
     * Initializes the new instance of BaseConcurrencyException, with the given
     * error message
     *
     * @param message error message
     */
    public BaseConcurrencyException(String message) {
        super(message);
    }

    /**
     * Leaves both the message and the reader null.
     */
    public BaseConcurrencyException() {
    }

    /**
     * Initializes the new instance of BaseConcurrencyException, with the given
     * given error message
     *
     * @param message error message
     * @param rd
     */
    public BaseConcurrencyException(String message, ResultSet rd) {
        super(message);
        // The result set is only referenced, never closed here, so whoever catches this exception
        // has to close it.
        this.reader = rd;
    }

    /**
     * Initializes the new instance of BaseConcurrencyException, with the given
     * error message and a reference to the inner excption that is the cause
     * of this exception
     *
     * @param message
     * @param inner
     * @param rd
     */
    public BaseConcurrencyException(String message, Exception inner, ResultSet rd) {
        // inner becomes the cause, so getCause returns it alongside the reader.
        super(message, inner);
        this.reader = rd;
    }

    /**
     * Gets a reference to the reader
     *
     * @return
     */
    public ResultSet getReader() {
        return reader;
    }

    /**
     * Sets reference to the reader
     *
     * @param reader
     */
    public void setReader(ResultSet reader) {
        // Replaces the reference without closing the previous result set.
        this.reader = reader;
    }
}
