/*
 * Mutable pair of two strings; number is kept as text, so leading zeros and non-digit characters
 * survive.
 */
package app.model;

public class TextPair {

    public String number;
    public String name;
}
