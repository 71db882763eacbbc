/*
 * Reads text from the file at a fixed path, either its first line or all of its lines as an array,
 * and every method reassigns the shared reader fields.
 */
package com.sylator.santa.ui;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PathClass {

    private String path;

    FileReader fr;
    BufferedReader br;

    public PathClass(String path) {
        this.path = path;
    }

    /**
     * Returns the first line, or null for an empty file, and leaves the reader open in the fields.
     */
    public String ReadFile() throws FileNotFoundException, IOException {
        fr = new FileReader(path);
        br = new BufferedReader(fr);
        return br.readLine();
    }

    public String[] ReadFileFDB() throws FileNotFoundException, IOException {
        // Reads the file twice: readLines counts the lines, then the file is reopened and that
        // many lines go into the array. An empty file gives a zero-length array, and if the file
        // shrinks between the two passes the trailing entries are null.
        int size = readLines();
        fr = new FileReader(path);
        br = new BufferedReader(fr);
        String[] txtdata = new String[size];
        for (int i = 0; i < size; i++) {
            txtdata[i] = br.readLine();
        }
        fr.close();
        br.close();
        return txtdata;
    }

    int readLines() throws IOException {
        String line;
        int lines = 0;
        fr = new FileReader(path);
        br = new BufferedReader(fr);
        while ((line = br.readLine()) != null) {
            lines++;
        }
        fr.close();
        br.close();
        return lines;
    }
}
