package app.model;

/**
 * One saved factor description and its id.
 */
public class NamedCount {

    public String name;
    public int count;
}
