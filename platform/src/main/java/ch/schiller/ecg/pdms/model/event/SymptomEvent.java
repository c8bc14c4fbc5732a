/*
 * Records a SYMPTOM event. The renderer shows the translated symptom kind as the first text and
 * the intensity as a plain number, for example "3", as the second.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** A symptom the patient reports, with its intensity. */
public class SymptomEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ESymptomType symptomType;
    /**
     * A short stored as given; no range is checked here.
     */
    private final short levelOfIntensity;

    public SymptomEvent(int timestamp, ESymptomType symptomType, short levelOfIntensity) {
        super(EEventType.SYMPTOM, timestamp);
        this.symptomType = symptomType;
        this.levelOfIntensity = levelOfIntensity;
    }

    public ESymptomType getSymptomType() {
        return symptomType;
    }

    public short getLevelOfIntensity() {
        return levelOfIntensity;
    }
}
