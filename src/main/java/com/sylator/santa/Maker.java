package com.sylator.santa;

import com.sylator.santa.core.DataAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * A maker label, the top of the maker, type and size tree of the items catalogue.
 */
public class Maker {
    private String maker;
    private List<Type> types = new ArrayList<>();
    public boolean isLoaded = false;

    public Maker(String maker) {
        this.maker = maker;
    }

    public String getMaker() {
        return maker;
    }

    public List<Type> getTypes() {
        return types;
    }

    /**
     * One Maker for each distinct maker of the items table.
     */
    public static List<Maker> LoadMakers(DataAccess da) {
        List<Maker> makers = new ArrayList<>();
        for (String maker : StockPreload.LoadColumnGen(da, "SELECT DISTINCT MAKER FROM ITEMS", "MAKER")) {
            makers.add(new Maker(maker));
        }
        return makers;
    }
}
