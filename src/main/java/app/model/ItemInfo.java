/*
 * Mutable holder for one factor list row: person, register and send times, server id, a conflict
 * value and a selection flag.
 */
package app.model;

/**
 * One row of the factor list.
 */
public class ItemInfo {

    public int factorId;
    public String personName;
    public String registerTime;
    public String serverId;
    public String sendTime;
    public int conflict;
    public boolean selected;
}
