/*
 * Mutable holder for one address; isPerson tells which kind of id the id field carries.
 */
package app.model;

/**
 * One address of the current person: the person's own (isPerson, id is the person id) or a saved
 * profile (id is the profileId).
 */
public class ProfileItem {

    public String address;
    public int id;
    public boolean isPerson;
}
