/*
 * Models a medicine entry as an id plus free text. clone, equals and hashCode all use both values
 * together, so a clone compares equal to its source.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/** A medicine the patient takes at the time of a recording. */
public class Medication implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Random for each new instance; setId and clone can replace it so that an entry keeps its
     * identity.
     */
    private String id = UUID.randomUUID().toString();
    private String medicine;

    public Medication() {
    }

    public Medication(String medicine) {
        this.medicine = medicine;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMedicine() {
        return medicine;
    }

    public void setMedicine(String medicine) {
        this.medicine = medicine;
    }

    /** A copy with the same id and medicine. */
    @Override
    public Medication clone() {
        Medication copy = new Medication(medicine);
        copy.id = id;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Medication)) {
            return false;
        }
        Medication other = (Medication) obj;
        // Both fields must match, so the same id with a different text is not equal. hashCode
        // hashes the same two fields to stay consistent with this.
        return Objects.equals(id, other.id) && Objects.equals(medicine, other.medicine);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, medicine);
    }

    @Override
    public String toString() {
        // Returns empty text instead of "null" for an unset medicine, so joined strings show
        // nothing for it.
        return medicine == null ? "" : medicine;
    }
}
