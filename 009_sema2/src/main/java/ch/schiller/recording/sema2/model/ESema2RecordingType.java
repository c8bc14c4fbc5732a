/*
 * Maps Sema2 recording-type letters to ERecordingType and back. LatepotentialECG corresponds to
 * SaECG.
 */
package ch.schiller.recording.sema2.model;

import ch.schiller.ecg.pdms.model.ERecordingType;

public enum ESema2RecordingType {
  Unknown("N/A", ERecordingType.Unknown), //$NON-NLS-1$
  RestingECG("R", ERecordingType.RestingECG), //$NON-NLS-1$
  ExerciseECG("X", ERecordingType.ExerciseECG), //$NON-NLS-1$
  Spirometry("P", ERecordingType.Spirometry), //$NON-NLS-1$
  ErgoSpirometry("Z", ERecordingType.ErgoSpirometry), //$NON-NLS-1$
  RestingRhythm("Y", ERecordingType.RestingRhythm), //$NON-NLS-1$
  LatepotentialECG("L", ERecordingType.SaECG), //$NON-NLS-1$
  HolterECG("H", ERecordingType.HolterECG), //$NON-NLS-1$
  HolterBloodpressure("B", ERecordingType.HolterBloodpressure); //$NON-NLS-1$

  private final String id;
  private final ERecordingType recordingType;

  private ESema2RecordingType(String id, ERecordingType recordingType) {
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
   * "N/A" and any unmatched code both return Unknown, so the two cases cannot be told apart
   * afterwards.
   */
  public static ESema2RecordingType fromId(String id) {
    for (ESema2RecordingType recordingType : ESema2RecordingType.values()) {
      if (recordingType.getId().equals(id)) {
        return recordingType;
      }
    }

    return Unknown;
  }

  /**
   * A recording type that no constant lists maps to Unknown, and its id is written as "N/A".
   */
  public static ESema2RecordingType fromRecordingType(ERecordingType recordingType) {
    for (ESema2RecordingType sema2RecordingType : ESema2RecordingType.values()) {
      if (sema2RecordingType.getRecordingType() == recordingType) {
        return sema2RecordingType;
      }
    }

    return Unknown;
  }
}
