package app.model;

/**
 * One field of a server form.
 */
public class Detail {

    public String key;
    public String title;
    public String value;
    public String unit;
    public String note;
}
