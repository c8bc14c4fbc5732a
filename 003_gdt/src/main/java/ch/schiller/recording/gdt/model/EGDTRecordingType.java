/*
 * Pairs each GDT exam-type code with an ERecordingType and resolves in both directions, with
 * Unknown as the fallback either way.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.ecg.pdms.model.ERecordingType;

public enum EGDTRecordingType {
    /**
     * Unknown carries "N/A" as its code, so fromId("N/A") and any unmatched code give the same
     * result.
     */
    Unknown("N/A", ERecordingType.Unknown),
    RestingECG("EKG01", ERecordingType.RestingECG),
    ExerciseECG("ERGO01", ERecordingType.ExerciseECG),
    Spirometry("LUFU00", ERecordingType.Spirometry),
    Bodyplethysmography("LUFU04", ERecordingType.Bodyplethysmography),
    Diffusion("LUFU14", ERecordingType.Diffusion),
    Resistance("LUFU09", ERecordingType.Resistance),
    ErgoSpirometry("ERGO05", ERecordingType.ErgoSpirometry),
    RestingRhythm("EKG02", ERecordingType.RestingRhythm),
    /**
     * Constant names need not match ERecordingType names: LatepotentialECG maps to SaECG, so
     * conversion must go through fromRecordingType, not a lookup by name.
     */
    LatepotentialECG("EKG03", ERecordingType.SaECG),
    HolterECG("EKG04", ERecordingType.HolterECG),
    HolterBloodpressure("BDM01", ERecordingType.HolterBloodpressure);


    private final String id;
    private final ERecordingType recordingType;

    EGDTRecordingType(String id, ERecordingType recordingType) {
        this.id = id;
        this.recordingType = recordingType;
    }

    public String getId() {
        return id;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    /**
     * Returns the first constant with an equal code; codes are distinct, so declaration order does
     * not change the result. A null or unlisted code, e.g. "EKG99", gives Unknown.
     */
    public static EGDTRecordingType fromId(String id) {
        for (EGDTRecordingType recordingType : values()) {
            if (recordingType.getId().equals(id)) {
                return recordingType;
            }
        }
        return Unknown;
    }

    /**
     * Identity comparison suffices for enum constants; an ERecordingType without a row here, or
     * null, yields Unknown.
     */
    public static EGDTRecordingType fromRecordingType(ERecordingType recordingType) {
        for (EGDTRecordingType gdtRecordingType : values()) {
            if (gdtRecordingType.getRecordingType() == recordingType) {
                return gdtRecordingType;
            }
        }
        return Unknown;
    }

}
