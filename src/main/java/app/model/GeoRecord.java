package app.model;

/**
 * One kardex row.
 */
public class GeoRecord {

    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public double radius;
    public double minZoom;
    public double maxZoom;
}
