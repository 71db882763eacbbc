package com.sylator.santa.core;

/**
 * Carries the latest persisted instance as a plain Object, which catchers cast to the type they
 * expect.
 */
public class InconsequentialConcurrencyException extends Exception {

    private Object latestInstance;

    public InconsequentialConcurrencyException() {
    }

    /**
     * @param message
     * @param li latest instance of the object
     */
    public InconsequentialConcurrencyException(String message, Object li) {
        super(message);
        this.setLatestInstance(li);
    }

    /**
     * inner is kept as the cause.
     */
    public InconsequentialConcurrencyException(String message, Exception inner, Object li) {
        super(message, inner);
        this.setLatestInstance(li);
    }

    /**
     * Gets the latest instance of an object in persistence
     *
     * @return
     */
    public Object getLatestInstance() {
        return latestInstance;
    }

    /**
     * Sets the latest instance of the object in persistence
     *
     * @param latestInstance
     */
    public void setLatestInstance(Object latestInstance) {
        this.latestInstance = latestInstance;
    }
}
