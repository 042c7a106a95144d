/*
 * Mutable holder for one kardex row: date, document, incoming count and fee, outgoing count, sell
 * fee and balance.
 */
package app.model;

/**
 * One kardex row.
 */
public class GeoRecord {

    public String date;
    public String document;
    public double inCount;
    public double inFee;
    public double outCount;
    public double sellFee;
    public double balance;
}
