/*
 * Holds one directory search result as immutable strings and defines equality over all eight
 * fields, so sets and contains checks treat two copies of the same entry as one. It is
 * Serializable so it can travel inside SearchContactUtil.
 */
package com.elvalio.itelmobiledialer.processor.contactsearch;

import java.io.Serializable;
import java.util.Objects;

/**
 * One person found by a directory search: number, name, designation, office and PIN as the
 * search reply carries them. The reply has no id, department or e-mail, so SignupManager passes
 * "" for those. Two entries are equal when every field is, so a packet received twice adds no
 * duplicate.
 */
public final class ContactEntry implements Serializable {

    /**
     * All fields are final and set only in the constructor; any of them may be null.
     */
    public final String id;
    public final String number;
    public final String name;
    public final String designation;
    public final String office;
    public final String pin;
    public final String department;
    public final String email;

    public ContactEntry(String id, String number, String name, String designation, String office,
                        String pin, String department, String email) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.designation = designation;
        this.office = office;
        this.pin = pin;
        this.department = department;
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null. The class is final, so no subclass can change the comparison.
        if (!(o instanceof ContactEntry)) {
            return false;
        }
        ContactEntry other = (ContactEntry) o;
        // Objects.equals treats two nulls as equal, so entries with the same fields missing still
        // match.
        return Objects.equals(id, other.id) && Objects.equals(number, other.number)
                && Objects.equals(name, other.name) && Objects.equals(designation, other.designation)
                && Objects.equals(office, other.office) && Objects.equals(pin, other.pin)
                && Objects.equals(department, other.department) && Objects.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal entries always have equal
        // hash codes.
        return Objects.hash(id, number, name, designation, office, pin, department, email);
    }
}
