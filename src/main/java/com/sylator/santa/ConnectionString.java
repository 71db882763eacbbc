/*
 * Holds a main connection string and a preload connection string as a serializable value, so the
 * pair can be stored with Java serialization. The no-argument constructor leaves both strings null
 * until their setters are called.
 */
package com.sylator.santa;

import java.io.Serializable;

public class ConnectionString implements Serializable {

    private String mainConnectionString, preLoadConnectionString;

    public ConnectionString(String mainConnectionString, String preLoadConnectionString) {
        this.mainConnectionString = mainConnectionString;
        this.preLoadConnectionString = preLoadConnectionString;
    }

    public ConnectionString() {

    }

    public String getMainConnectionString() {
        return mainConnectionString;
    }

    public void setMainConnectionString(String mainConnectionString) {
        this.mainConnectionString = mainConnectionString;
    }

    public String getPreLoadConnectionString() {
        return preLoadConnectionString;
    }

    public void setPreLoadConnectionString(String preLoadConnectionString) {
        this.preLoadConnectionString = preLoadConnectionString;
    }

}
