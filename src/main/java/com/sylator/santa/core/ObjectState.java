package com.sylator.santa.core;

/**
 * State of a business object compared with its stored record.
 */
public enum ObjectState {    
    /** this object has not been saved to the database*/
    New,
    /** this object has been modified and is different from its state in the database*/
    Changed,
    /**this object has not been modified and it the same with the state in the database*/
    Unchanged,
    /**this object has been flaged to be deleted*/
    Removed
}
