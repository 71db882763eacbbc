package com.sylator.santa.core;

/**
 * Carries a reference to the latest instance of a business object
 */
public class ConsequentialConcurrencyException extends Exception {

    private Object latestInstance;

    /**
     * Leaves the message and the latest instance null.
     */
    public ConsequentialConcurrencyException() {
    }

    /**
     * @param message
     * @param li latest instance of the object
     */
    public ConsequentialConcurrencyException(String message,Object li) {
        super(message);
        // Stored as a plain Object, so a catcher casts it back to the business object type it
        // expects.
        this.latestInstance = li;
    }

    /**
     * @param message
     * @param inner
     * @param li latest instance of the object
     */
    public ConsequentialConcurrencyException(String message, Exception inner,Object li) {
        super(message, inner);
        // inner is kept as the cause.
        this.latestInstance = li;
    }

    /**
     * Gets a reference to the latest instance of the object
     * 
     * @return latestInstance
     */
    public Object getLatestInstance() {
        return latestInstance;
    }

    /**
     * Sets a reference to the object latest instance
     * 
     * @param latestInstance
     */
    public void setLatestInstance(Object latestInstance) {
        this.latestInstance = latestInstance;
    }
}
