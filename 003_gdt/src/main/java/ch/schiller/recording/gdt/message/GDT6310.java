/*
 * Set 6310 result message that is filled through setters after construction and written out by
 * formatMessage. The formatter's measurement export type decides where the measurements go: right
 * after the interpretation, after the comment in one of two layouts, or nowhere. Whether the
 * interpretation text is written may depend on validation. An archived report file is referenced
 * by identifier, format, description and path, and the path length is checked before any of these
 * is written. The signature of the validating user comes last.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.message.formatter.IGDTRecordingMeasurements;
import ch.schiller.recording.gdt.model.ArchiveFileReference;
import ch.schiller.recording.gdt.model.EGDTEthnicity;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EGDTMeasurementExportType;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * GDT Message for reporting 'done' recordings
 */
public final class GDT6310 extends GDTPatientMessage {

	/**
	 * Paths must stay below this length: 259 characters pass, 260 throw.
	 */
	private static final int MAX_PATH_LENGTH = 260;
	public static final String SET_ID = "6310";

	private EGDTRecordingType recordingType;
	private ZonedDateTime storageDateTime;
	private Interpretation interpretation;
	private String comment;
	private ArchiveFileReference pdfFileRef;
	/**
	 * Chooses which path string the PDF reference supplies; false by default.
	 */
	private boolean useAbsolutePath = false;
	private IGDTRecordingMeasurements measurements;

	public GDT6310() {

	}

	/**
	 * Patient fields are fixed here; the result fields are set afterwards through the setters.
	 */
	public GDT6310(String receiverId, String senderId, String patientId, String lastname, String firstname, LocalDate birthdate,
			EGDTGender gender, EGDTEthnicity ethnicity, Integer height, Integer weight) {

		super(SET_ID, receiverId, senderId, patientId, lastname, firstname, birthdate, gender, ethnicity, height, weight);
	}

	public IGDTRecordingMeasurements getRecordingMeasurements() {
		return measurements;
	}

	public void setRecordingMeasurements(IGDTRecordingMeasurements measurements) {
		this.measurements = measurements;
	}

	public EGDTRecordingType getRecordingType() {
		return recordingType;
	}

	public void setRecordingType(EGDTRecordingType recordingType) {
		this.recordingType = recordingType;
	}

	/**
	 * Overload that takes the recording model type and stores the GDT type mapped from it.
	 */
	public void setRecordingType(ERecordingType recordingType) {
		this.recordingType = EGDTRecordingType.fromRecordingType(recordingType);
	}

	public ZonedDateTime getStorageDateTime() {
		return storageDateTime;
	}

	public void setStorageDateTime(ZonedDateTime storageDateTime) {
		this.storageDateTime = storageDateTime;
	}

	public Interpretation getInterpretation() {
		return interpretation;
	}

	public void setInterpretation(Interpretation interpretation) {
		this.interpretation = interpretation;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public ArchiveFileReference getPdfFileReference() {
		return pdfFileRef;
	}

	public void setPdfFileReference(ArchiveFileReference pdfFileRef) {
		this.pdfFileRef = pdfFileRef;
	}

	public void setUseAbsolutePath(boolean useAbsolutePath) {
		this.useAbsolutePath = useAbsolutePath;
	}

	@Override
	protected void formatMessage(final GDTMessageFormatter formatter) {
		super.formatMessage(formatter);

		// Each optional field is written only when set, so a message with no result fields
		// produces only the inherited fields.
		if (recordingType != null) {
			formatter.addValue(EGDTFieldLabel.EXAM_TYPE, recordingType.getId());
		}

		if (storageDateTime != null) {
			// One storage timestamp fills both the storage and the acquisition date and time
			// fields.
			formatter.addDateValue(EGDTFieldLabel.STORAGE_DATE, storageDateTime);
			formatter.addTimeValue(EGDTFieldLabel.STORAGE_TIME, storageDateTime);
			formatter.addDateValue(EGDTFieldLabel.ACQUISITION_DATE, storageDateTime);
			formatter.addTimeValue(EGDTFieldLabel.ACQUISITION_TIME, storageDateTime);
		}

		formatInterpretation(formatter);

		// With AfterInterpretation the measurements follow the interpretation directly and are not
		// repeated after the comment.
		if (formatter.getMeasurementExportType() == EGDTMeasurementExportType.AfterInterpretation && measurements != null) {
			measurements.formatForInterpretation(formatter);

		}

		if (!Strings.isEmpty(comment)) {
			formatter.addMultilineValue(EGDTFieldLabel.COMMENT, comment);
		}

		// The two table layouts go after the comment; any other export type writes no measurements
		// at this point.
		if (measurements != null) {
			if (formatter.getMeasurementExportType() == EGDTMeasurementExportType.PreformattedResultTable) {
				measurements.formatAsPreformattedResultTable(formatter);
			} else if (formatter.getMeasurementExportType() == EGDTMeasurementExportType.ReoccuringTestParamFields) {
				measurements.formatAsReoccuringParamFields(formatter);
			}

		}

		// May throw GDTException for an over-long path after the earlier fields were already added
		// to the formatter.
		addReportFileReference(formatter);

		// The signature needs a nonzero validated flag and a named validator; this test accepts
		// any nonzero value, while formatInterpretation requires exactly 1.
		if (interpretation != null && interpretation.getValidated() != 0 && interpretation.getValidatedBy() != null
				&& interpretation.getValidatedBy().getName() != null) {
			formatter.addValue(EGDTFieldLabel.SIGNATURE, interpretation.getValidatedBy().getName());
		}
	}

	private void addReportFileReference(final GDTMessageFormatter formatter) {
		if (pdfFileRef == null) {
			return;
		}

		String pdfFilePathAsString = pdfFileRef.getFilePathAsString(useAbsolutePath);

		// The check runs before any archive field is added, so either all four fields are written
		// or none.
		if (pdfFilePathAsString.length() >= MAX_PATH_LENGTH) {
			throw new GDTException(String.format("Absolute path %s exceeds maximum of %d characters", pdfFilePathAsString,
					MAX_PATH_LENGTH));
		}

		formatter.addValue(EGDTFieldLabel.ARCHIVE_FILE, pdfFileRef.getIdentifier());
		formatter.addValue(EGDTFieldLabel.ARCHIVE_FILE_FORMAT, pdfFileRef.getFormat());
		formatter.addValue(EGDTFieldLabel.ARCHIVE_FILE_CONTENT_INFO, pdfFileRef.getDescription());
		formatter.addValue(EGDTFieldLabel.ARCHIVE_FILE_REF, pdfFilePathAsString);
	}

	/**
	 * Covers every field, including useAbsolutePath and measurements, to match equals.
	 */
	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 37 * hash + Objects.hashCode(this.recordingType);
		hash = 37 * hash + Objects.hashCode(this.storageDateTime);
		hash = 37 * hash + Objects.hashCode(this.interpretation);
		hash = 37 * hash + Objects.hashCode(this.comment);
		hash = 37 * hash + Objects.hashCode(this.pdfFileRef);
		hash = 37 * hash + (this.useAbsolutePath ? 1 : 0);
		hash = 37 * hash + Objects.hashCode(this.measurements);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// The same instance returns at once; otherwise the inherited state is compared first and
		// then each own field.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		final GDT6310 other = (GDT6310) obj;
		if (this.useAbsolutePath != other.useAbsolutePath) {
			return false;
		}
		if (!Objects.equals(this.comment, other.comment)) {
			return false;
		}
		if (this.recordingType != other.recordingType) {
			return false;
		}
		if (!Objects.equals(this.storageDateTime, other.storageDateTime)) {
			return false;
		}
		if (!Objects.equals(this.interpretation, other.interpretation)) {
			return false;
		}
		if (!Objects.equals(this.pdfFileRef, other.pdfFileRef)) {
			return false;
		}
		if (!Objects.equals(this.measurements, other.measurements)) {
			return false;
		}
		return true;
	}

	private void formatInterpretation(final GDTMessageFormatter formatter) {
		// An interpretation is expected to carry a document; a missing interpretation counts as
		// empty text and writes nothing.
		String plainTextInterpretation = (interpretation != null) ? interpretation.getDocument().getPlainText() : "";
		if (Strings.isEmpty(plainTextInterpretation)) {
			return;
		}

		// Without the validation requirement, any non-empty text is written; with it, only a
		// validated value of 1 passes, so 0 or 2 write nothing.
		if (!formatter.isValidatedInterpretationNeeded()) {
			formatter.addMultilineValue(EGDTFieldLabel.INTERPRETATION, plainTextInterpretation);
		} else {
			// Only a validated interpretation is written when validation is required
			if (interpretation.getValidated() == 1) {
				formatter.addMultilineValue(EGDTFieldLabel.INTERPRETATION, plainTextInterpretation);
			}
		}
	}
}
