/*
 * Mutable holder for one form field: its name, caption, mode, options text and the entered input.
 */
package app.model;

/**
 * One field of a server form.
 */
public class Detail {

    public String name;
    public String caption;
    public String mode;
    public String options;
    public String input;
}
