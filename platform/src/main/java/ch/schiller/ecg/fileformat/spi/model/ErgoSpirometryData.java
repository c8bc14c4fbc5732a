/*
 * Differs from its parent only in the recording type, which the writer stores in the header and
 * weak validation compares; the consistency checks are inherited.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.pdms.model.ERecordingType;

/**
 * The data of an exercise ECG recorded together with a spirometer (ergo-spirometry): the exercise ECG data, whose
 * trends also hold the breath-by-breath values.
 */
public class ErgoSpirometryData extends ExerciseEcgData {
    private static final long serialVersionUID = 1L;

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.ErgoSpirometry;
    }
}
