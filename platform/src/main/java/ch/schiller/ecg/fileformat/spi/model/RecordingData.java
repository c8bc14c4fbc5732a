/*
 * Base of every data type stored in a SEMA3 file. It holds the recording and the anonymous flag,
 * and each subclass names its recording type, which the writer stores and the loader compares.
 * checkConsistency returns a list that each subclass extends.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of one recording as a SEMA3 file holds it: the recording with its visit and patient, and the data
 * that its type records (samples, measurements, events). Each recording type has its subclass.
 */
public abstract class RecordingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Recording recording;
    /**
     * False by default, so strong validation asks for a visit and patient unless this is set.
     */
    private boolean anonymous;

    /** The recording, normally with its visit and patient. */
    public Recording getRecording() {
        return recording;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    /**
     * True if the data need not be tied to a patient (for example test data): a strong validation of its SEMA3 file
     * then does not ask for a visit and a patient.
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /** The type of recording this kind of data holds. */
    public abstract ERecordingType getRecordingType();

    /**
     * What is inconsistent in the data, as texts; empty if nothing is. A strong validation of a SEMA3 file refuses
     * data with problems. Subclasses add the checks of their data to those of this class.
     */
    public List<String> checkConsistency() {
        // A new mutable list on each call, so an overriding method can add its problems to the
        // list it gets from super.
        List<String> problems = new ArrayList<>();
        if (recording == null) {
            problems.add("no recording");
        }
        return problems;
    }
}
