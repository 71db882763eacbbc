package com.sylator.santa.core;

public class Search {

    /**
     * Stays null until setToSearch is called.
     */
    private Searchable toSearch;

    /**
     * Gets an object that makes the search a specified text condition
     *
     * @param value
     * @return SearchCondition
     */
    public SearchCondition makeSearch(String value) {
        return null;
    }

    /**
     * Gets the targeted object to search
     *
     * @return Searchable
     */
    public Searchable getToSearch() {
        return toSearch;
    }

    /**
     * Sets the targeted object to search
     *
     * @param toSearch
     */
    public void setToSearch(Searchable toSearch) {
        this.toSearch = toSearch;
    }
}
