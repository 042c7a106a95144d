/*
 * Mutable pair of a saved factor description's text and its numeric id.
 */
package app.model;

/**
 * One saved factor description and its id.
 */
public class NamedCount {

    public String text;
    public int id;
}
