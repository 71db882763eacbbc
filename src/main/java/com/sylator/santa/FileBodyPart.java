/*
 * Holds an id, a file name and a File, defaulting to empty and null.
 */
package com.sylator.santa;

import java.io.File;

public class FileBodyPart {
     public String id = "";
    public String filename = "";
    public File file = null;

    public FileBodyPart() {
    }

}
