/*
 * Empty class with no fields or methods, so an instance carries no state.
 */
package app.model;

public class LabeledFlag {
}
