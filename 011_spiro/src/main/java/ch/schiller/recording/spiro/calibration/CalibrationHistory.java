/*
 * Holds the set of calibration entries as an XML setting that JAXB maps through its fields.
 * Entries are deduplicated by CalibrationHistoryElement equality, which looks only at user and
 * timestamp. Two histories are equal when their sets are equal.
 */
package ch.schiller.recording.spiro.calibration;

import ch.schiller.services.settings.IXMLSetting;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container for the whole calibration history.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class CalibrationHistory implements IXMLSetting {

	private final Set<CalibrationHistoryElement> elements = new HashSet<>();

	/**
	 * Empty constructor for JAXB.
	 */
	public CalibrationHistory() {
	}

	/**
	 * Copies the given entries, and entries equal by user and timestamp collapse to one. A null
	 * collection throws NullPointerException from addAll.
	 */
	public CalibrationHistory(final Collection<CalibrationHistoryElement> elements) {
		this.elements.addAll(elements);
	}

	public Set<CalibrationHistoryElement> getElements() {
		return Collections.unmodifiableSet(this.elements);
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 71 * hash + Objects.hashCode(this.elements);
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CalibrationHistory other = (CalibrationHistory)obj;
		return Objects.equals(this.elements, other.elements);
	}

}
