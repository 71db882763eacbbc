/*
 * Enumerates four value kinds: String, Integer, Double and Date.
 */
package com.sylator.santa;

public enum DataTypeEnum {
        String,
        Integer,
        Double,
        Date;
}
