package com.sylator.santa.core;

/**
 * Describes a free-text search over one table: the table and the columns to match.
 */
public class Searchable {

    private String tableName;
    private String[] parameters = new String[0];

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }
}
