/*
 * Mutable holder for a chat contact's user name, display title and unread message count.
 */
package app.model;

/**
 * A chat contact: user name, display title and unread count.
 */
public class TitledEntry {

    public String userName;
    public String userTitle;
    public int unreadCount;
}
