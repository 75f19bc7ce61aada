/*
 * Holds one country's calling code and name as given to the constructor; the fields are public, so
 * the getters return whatever was assigned last.
 */
package com.meltatec.children.model;

/**
 * A row of the country calling code list.
 */
public class CountryCodeSelectModel {
    public String countryCode;
    public String countryName;

    public CountryCodeSelectModel(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }
}
