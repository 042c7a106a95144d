/*
 * Mutable holder for one factor line, tied to its statement row only by an equal serial.
 */
package app.model;

/**
 * One factor line nested under the statement row with the same serial.
 */
public class FactorRow {

    public int serial;
    public String name;
    public String quantity;
    public double price;
}
