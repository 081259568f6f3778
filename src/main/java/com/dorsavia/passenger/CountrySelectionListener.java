package com.dorsavia.passenger;

/**
 * This interface can be implemented by classes that require a callback method for country selection.
 * Every implementor must override {@link #onCountrySelected(String)} method in order to get notified of a selection.
 */
public interface CountrySelectionListener {
    /**
     * After selection is made, this method must be called.
     *
     * @param regionCode The ISO-3166 region code for the country, unique identifier for the country.
     */
    void onCountrySelected(String regionCode);
}
