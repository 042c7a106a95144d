package app.model;

import java.util.ArrayList;

/**
 * A server form: its caption (title), its FormID (subtitle) and its fields.
 */
public class Group {

    public String title;
    public String subtitle;
    public ArrayList<Detail> items = new ArrayList<>();
}
