package app.model;

/**
 * A chat contact: user name (title), display title (value) and unread count (level).
 */
public class TitledEntry {

    public String title;
    public String value;
    public int level;
}
