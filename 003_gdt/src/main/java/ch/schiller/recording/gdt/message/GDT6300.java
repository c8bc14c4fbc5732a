/*
 * Builds a set 6300 message that names one owner, a patient or a visit, by id; formatMessage
 * writes the inherited fields and then the owner id under a label chosen by the owner type.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EOwnerType;

/**
 * GDT Message for selecting a record
 */
public final class GDT6300 extends GDTMessage {
	public static final String SET_ID = "6300";
	private final String ownerId;
	private final EOwnerType ownerType;

	public GDT6300(String receiverId, String senderId, String ownerId, EOwnerType ownerType) {
		super(SET_ID, receiverId, senderId);
		this.ownerId = ownerId;
		this.ownerType = ownerType;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public EOwnerType getOwnerType() {
		return ownerType;
	}

	/**
	 * Equal only for the same concrete class with an equal owner id (two nulls count as equal) and
	 * owner type; the inherited comparison decides last.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GDT6300 other = (GDT6300) obj;
		if ((this.ownerId == null) ? (other.ownerId != null) : !this.ownerId.equals(other.ownerId)) {
			return false;
		}

		if (this.ownerType != other.ownerType) {
			return false;
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 17 * hash + (this.ownerId != null ? this.ownerId.hashCode() : 0);
		hash = 17 * hash + (this.ownerType != null ? this.ownerType.hashCode() : 0);
		return hash;
	}

	@Override
	protected void formatMessage(final GDTMessageFormatter formatter) {
		super.formatMessage(formatter);

		// Any owner type other than Patient, including null, selects the visit id label; for
		// example, Patient with id 42 is written under PAT_ID.
		EGDTFieldLabel ownerTypeLabel = (ownerType == EOwnerType.Patient) ? EGDTFieldLabel.PAT_ID : EGDTFieldLabel.VISIT_ID;
		formatter.addValue(ownerTypeLabel, ownerId);
	}
}
