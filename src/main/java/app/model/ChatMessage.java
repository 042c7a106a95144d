/*
 * Mutable holder for one chat message row: its database id, time, the two parties, the text and
 * its delivery state flags.
 */
package app.model;

/**
 * One userChat row.
 */
public class ChatMessage {

    public int dbId;
    public String time;
    public String from;
    public String to;
    public int ref;
    public String text;
    public boolean outgoing;
    public boolean read;
    public boolean sent;
    public boolean failed;
}
