package com.sylator.santa.core;

import java.sql.JDBCType;

/**
 * One named, typed value bound to a "?" placeholder by DataAccess. The value is bound by its
 * position in the array; the name only builds query text and marks optional "dbClone" keys.
 */
public class ParameterValue {

    private final String parameterName;
    private final JDBCType dataType;
    private final Object value;

    public ParameterValue(String parameterName, JDBCType dataType, Object value) {
        this.parameterName = parameterName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getParameterName() {
        return parameterName;
    }

    public JDBCType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return parameterName + "=" + dataType + ":" + value;
    }
}
