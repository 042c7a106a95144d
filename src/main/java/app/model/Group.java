/*
 * Mutable holder for a form; items starts as an empty list, so callers can add Detail fields
 * without a null check.
 */
package app.model;

import java.util.ArrayList;

/**
 * A server form: its caption, its FormID and its fields.
 */
public class Group {

    public String caption;
    public String formId;
    public ArrayList<Detail> items = new ArrayList<>();
}
