/*
 * Immutable value pairing a country name with its dialling code, both stored as given.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * A country and its international dialling code, digits only (no "+").
 */
public final class Country {

    public final String name;
    public final String dialingCode;

    public Country(String name, String dialingCode) {
        this.name = name;
        this.dialingCode = dialingCode;
    }
}
