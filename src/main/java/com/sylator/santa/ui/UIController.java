/*
 * Abstract controller that keeps a mutable list of DataList objects, returned directly by its
 * getter, and requires subclasses to implement effect().
 */
package com.sylator.santa.ui;

import com.sylator.santa.list.DataList;

import java.util.ArrayList;

public abstract class UIController {

    private  ArrayList<DataList> dataLists = new ArrayList<>();

    public UIController() {

    }
    
    public ArrayList<DataList> getDataLists() {
        return dataLists;
    }


     public abstract void effect();
    

   
}
