/*
 * Patient data message of set 6301 that adds an optional visit id to the inherited patient fields;
 * it is one of the sets the import reader accepts.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTEthnicity;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;

import java.time.LocalDate;
import java.util.Objects;

/**
 * GDT Message for patient 'send data' messages.
 */
public final class GDT6301 extends GDTPatientMessage {
	public static final String SET_ID = "6301";

	private final String visitId;

	public GDT6301(String receiverId, String senderId, String patientId, String lastname, String firstname, LocalDate birthdate,
			EGDTGender gender, EGDTEthnicity ethnicity, Integer height, Integer weight, String visitId) {

		super(SET_ID, receiverId, senderId, patientId, lastname, firstname, birthdate, gender, ethnicity, height, weight);
		this.visitId = visitId;
	}

	public String getVisitId() {
		return visitId;
	}

	/**
	 * Compares the visit id with Objects.equals, so two null ids match, before comparing the
	 * inherited fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GDT6301 other = (GDT6301) obj;
		if (!Objects.equals(this.visitId, other.visitId)) {
			return false;
		}

		return super.equals(obj);
	}

	/**
	 * Mixes the visit id into the inherited hash, so objects that are equal under equals share a
	 * hash.
	 */
	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 41 * hash + (this.visitId != null ? this.visitId.hashCode() : 0);
		return hash;
	}

	@Override
	protected void formatMessage(final GDTMessageFormatter formatter) {
		super.formatMessage(formatter);

		// A null visit id writes no field at all rather than an empty one.
		if (visitId != null) {
			formatter.addValue(EGDTFieldLabel.VISIT_ID, visitId);
		}
	}

}
