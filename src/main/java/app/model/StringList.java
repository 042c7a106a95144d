/*
 * Holds one table report row as a list of cell strings; values starts empty, never null.
 */
package app.model;

import java.util.ArrayList;

/**
 * One row of a table report.
 */
public class StringList {

    public ArrayList<String> values = new ArrayList<>();
}
