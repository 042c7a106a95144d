package app.model;

/**
 * One row of the factor list.
 */
public class ItemInfo {

    public int code;
    public String name;
    public String address;
    public String phone;
    public String website;
    public int rank;
    public boolean visible;
}
