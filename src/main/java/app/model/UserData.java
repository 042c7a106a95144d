/*
 * Mutable, serializable holder for one person row; being Serializable lets AppUtils.putExtra pass
 * it as an intent extra.
 */
package app.model;

import java.io.Serializable;

/**
 * A person (customer) row; also the person of the current order, G.factorPerson.
 */
public class UserData implements Serializable {

    public int personId;
    public String code;
    public String personName;
    public double remainder;
    public String phone;
    public String address;
    public boolean useAltPrice;
    public long updateTime;
    public String searchText;

    public UserData() {
    }

    /**
     * Copies every field, so changes to the copy leave the source's fields as they were; a field
     * added to the class must be added here too, or copies keep its default.
     */
    public UserData(UserData other) {
        personId = other.personId;
        code = other.code;
        personName = other.personName;
        remainder = other.remainder;
        phone = other.phone;
        address = other.address;
        useAltPrice = other.useAltPrice;
        updateTime = other.updateTime;
        searchText = other.searchText;
    }
}
