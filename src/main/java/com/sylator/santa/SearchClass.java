/*
 * Gives search or list entries a string key that decides their order and a separate label returned
 * by toString; setters can replace either one.
 */
package com.sylator.santa;

/**
 * Pairs a key with display text. compareTo orders by key, and returns -1 for null.
 */
public class SearchClass implements Comparable<SearchClass> {
    private String   uniqueString;
    private String   toString;
     public SearchClass(String uniqString, String toString){
         this.uniqueString=uniqString;
         this.toString=toString;
     }
      /**
       * Equal keys give 0, otherwise the lexicographic result of String.compareTo; for example,
       * "A10" sorts before "A2" because '1' comes before '2'.
       */
      @Override
      public int compareTo(SearchClass o) {
        if(o==null)
            return -1;
        if(uniqueString.equals(o.uniqueString))
            return 0;
        else if(!uniqueString.equals(o.uniqueString))
            return uniqueString.compareTo(o.uniqueString);
        else
            return -1;
       
    }

    public String getUniqueString() {
        return uniqueString;
    }

    public void setUniqueString(String uniqueString) {
        this.uniqueString = uniqueString;
    }

    public String getToString() {
        return toString;
    }
    
    public void setToString(String toString) {
        this.toString = toString;
    }

    /**
     * String.valueOf turns a null label into the text "null" instead of returning null.
     */
    @Override
    public String toString() {
        return String.valueOf(this.toString);
    }
      
}
