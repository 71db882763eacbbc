package com.sylator.santa;

import java.util.ArrayList;
import java.util.List;

/**
 * A type label under a Maker, with the sizes found for it.
 */
public class Type {
    private String type;
    private List<Size> sizes = new ArrayList<>();
    public boolean isLoaded = false;

    public Type(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public List<Size> getSizes() {
        return sizes;
    }
}
