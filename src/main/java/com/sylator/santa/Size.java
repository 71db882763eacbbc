/*
 * Holds a size label with an attached list of strings and a public loaded flag; equality depends
 * on the label alone.
 */
package com.sylator.santa;

import java.util.ArrayList;
import java.util.List;

public class Size{
    private String size;
 
    public Size(String size) {
        setSize(size);
         
    }
 
    public String getSize() {
        return size;
    }
 
    public void setSize(String size) {
        this.size = size;
    }
    /**
     * Starts as an empty ArrayList. The setter replaces the list object itself, so this object
     * then shares whatever list the caller passed.
     */
    private List<String> listStringObject = new ArrayList<>();
    
    public List<String> getListStringObject() {
        return listStringObject;
    }

    public void setListStringObject(List<String> listStringObject) {
        this.listStringObject = listStringObject;
    }
    /**
     * Two sizes are equal when the other's label equals this one's; for example, Size("M") equals
     * another Size("M") whatever their lists hold.
     */
    @Override
       public boolean equals(Object object) 
        {
            if(object==null)
                 return false;
            Size other=(Size)object;
            if(other.getSize().equals(size))
                return true;
            else
                
                return false;
            
        }
    public boolean isLoaded=false;
  
     
}
