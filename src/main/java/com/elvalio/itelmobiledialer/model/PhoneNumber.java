/*
 * Wraps a phone number string; equality compares only that string, and the type is always Home
 * when built.
 */
package com.elvalio.itelmobiledialer.model;

public final class PhoneNumber {
    public String number;
    private PhoneNumberType type;

    public PhoneNumber(String num) {
        this.number = num;
        this.type = PhoneNumberType.Home;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof PhoneNumber)) {
            return false;
        }

        PhoneNumber other = (PhoneNumber) o;
        // number must be non-null here; type plays no part in the comparison.
        return this.number.equals(other.number);
    }

    public enum PhoneNumberType {
        Mobile,
        Work,
        Home,
        Main,
        Other
    }
}
