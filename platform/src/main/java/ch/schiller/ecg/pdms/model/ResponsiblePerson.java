/*
 * Mutable holder for a person's name, department and institute, all of which may be null. Equality
 * and hash use all three fields, and clone gives a separate object that callers can edit without
 * changing the original.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.util.Objects;

/** A person responsible for a part of a recording: a physician, a technician or the author of an interpretation. */
public class ResponsiblePerson implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String department;
    private String institute;

    /**
     * Leaves all three fields null; Visit starts its physicians this way, so they exist before any
     * data is known.
     */
    public ResponsiblePerson() {
    }

    public ResponsiblePerson(String name, String department, String institute) {
        this.name = name;
        this.department = department;
        this.institute = institute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    /**
     * Strings are immutable, so copying the three references gives a fully independent copy.
     */
    @Override
    public ResponsiblePerson clone() {
        return new ResponsiblePerson(name, department, institute);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResponsiblePerson)) {
            return false;
        }
        ResponsiblePerson other = (ResponsiblePerson) obj;
        return Objects.equals(name, other.name) && Objects.equals(department, other.department)
                && Objects.equals(institute, other.institute);
    }

    /**
     * The hash is built from fields that setters can change, so changing a person while it sits in
     * a hash set or as a map key leaves it under its old hash, where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, department, institute);
    }

    /**
     * Shows only the name, with "" for a missing name, so a person without data prints as empty
     * text rather than "null".
     */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
