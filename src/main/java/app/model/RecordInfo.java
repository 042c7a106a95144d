/*
 * Mutable holder for one extra stock field; fieldName is the key its value is read under in the
 * balance JSON.
 */
package app.model;

/**
 * One extra stock field: its number, its key in the balance JSON, its caption and its value.
 */
public class RecordInfo {

    public int fieldId;
    public String fieldName;
    public String description;
    public String value;
}
