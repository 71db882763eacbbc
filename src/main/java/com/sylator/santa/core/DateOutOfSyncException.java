package com.sylator.santa.core;

/**
 * Checked exception with no message or cause; the type alone carries the meaning.
 */
public class DateOutOfSyncException extends Exception {
    /**
     * Creates a new instance of <code>DateOutOfSyncException</code> without
     * detail message.
     */
    public DateOutOfSyncException() {
    }
}
