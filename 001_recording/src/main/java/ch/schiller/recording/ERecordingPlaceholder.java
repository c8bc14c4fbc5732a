/*
 * Lists the placeholders a recording-related interpretation text can contain, grouped into
 * patient, visit and other data. Each constant's id is its exact name, and its display name is a
 * translation of the constant.
 */
package ch.schiller.recording;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

/**
 * {@link IPlaceholder} Implementation specific for the recording
 */
public enum ERecordingPlaceholder implements IPlaceholder {
    // patient
    PatientId,
    LastName,
    FirstName,
    RecordingStartTime,
    Gender,
    Ethnicity,
    DateOfBirth,

    Height,
    Weight,
    BMI,

    Pacemaker,
    CardioDisease,
    Disease1,
    Disease2,
    Consciousness,

    Generic1,
    Generic2,
    Generic3,

    // visit
    VisitId,
    Admitted,
    RefPhysician,
    AcqTechnician,
    AcqDepartment,
    AcqInstitute,

    OrderId,
    OrdProvider,
    StudyId,
    StudyDesc,
    OrderProtocol,

    // other
    Room,

    Medication,

    Indication,

    Remarks,
    ;

    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getDisplayName() {
        return EnumTranslator.translate(this);
    }

    /**
     * Case-sensitive match on the constant name; an unknown or null id gives null rather than an
     * exception.
     */
    public static ERecordingPlaceholder fromId(String id) {
        for (ERecordingPlaceholder p : values()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }
}
