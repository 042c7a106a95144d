/*
 * Mutable holder for one statement row: date, serial, amount, remainder, description and two int
 * color values for display.
 */
package app.model;

/**
 * One row of a person's statement or ledger.
 */
public class StatementRow {

    public String date;
    public int serial;
    public double sum;
    public double remainder;
    public String description;
    public int sumColor;
    public int rowColor;
}
