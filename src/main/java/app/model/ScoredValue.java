/*
 * Mutable pair of a unit name and its float ratio to the base unit.
 */
package app.model;

/**
 * A unit name and its ratio to the base unit.
 */
public class ScoredValue {

    public String unitName;
    public float ratio;
}
