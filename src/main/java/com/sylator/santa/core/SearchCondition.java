package com.sylator.santa.core;

import java.util.ArrayList;

public class SearchCondition {
        
    private String query;

    /**
     * Stays null until setParametersvalues is called.
     */
    private ArrayList<ParameterValue> parametersvalues;

    /**
     * Gets the query of this object
     *
     * @return String
     */
    public String getQuery() {
        return query;
    }

    /**
     * Sets the query of this object
     *
     * @param query
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Gets an object for setting parameter values
     *
     * @return ParameterValue
     */
    public ArrayList<ParameterValue> getParametersvalues() {
        return parametersvalues;
    }

    /**
     * Sets an object for setting parameter values
     *
     * @param parametersvalues
     */
    public void setParametersvalues(ArrayList<ParameterValue> parametersvalues) {
        this.parametersvalues = parametersvalues;
    }

    /**
     * Copies the list into an array in the same order, so positions match placeholders bound by
     * index in DataAccess. An empty list gives an empty array; an unset list throws
     * NullPointerException.
     */
    public ParameterValue[] ConvertoparameterValuesArray() {
        ArrayList<ParameterValue> ar = this.getParametersvalues();
        ParameterValue[] pv = new ParameterValue[ar.size()];
        for (int i = 0; i < pv.length; i++) {
            pv[i] = ar.get(i);
        }
        return pv;
    }
}
