/*
 * Turns a measurement set and an event list into the display strings of an exercise summary, and
 * writes abort-reason edits back into the event list. Four input properties (measurements, event
 * list, HR x BP unit, weight) each trigger updateData. updateData asks ExerciseDataProvider for
 * every string, or falls back to "--" through reset when data is missing. updateAbortReason
 * publishes an edited event list, which fires that same listener, so the abort-reason text is
 * re-derived from the list rather than stored directly. The indication string is held here but
 * never computed or reset.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ExerciseSummaryModel {

    /**
     * All value strings come from this provider; the model only decides when to ask for them.
     */
    private final ExerciseDataProvider    provider  = new ExerciseDataProvider();

    private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>();
    private final ObjectProperty<IEventList>               eventList    = new SimpleObjectProperty<>();
    /**
     * Starts as DivideBy100 and is passed to the provider's BP x HR formatters until a caller sets
     * another unit. A null is passed on as it is.
     */
    private final ObjectProperty<EHRxBPUnit>               hrXBpUnit    = new SimpleObjectProperty<>(EHRxBPUnit.DivideBy100);
    /**
     * Starts null and is passed unchecked to the power-to-weight formatter.
     */
    private final ObjectProperty<Integer>                  weight       = new SimpleObjectProperty<>();

    private final StringProperty          protocol            = new SimpleStringProperty();
    private final StringProperty          ergoDevice          = new SimpleStringProperty();
    private final StringProperty          bpDevice            = new SimpleStringProperty();
    private final StringProperty          restHr              = new SimpleStringProperty();
    private final StringProperty          restBP              = new SimpleStringProperty();
    /**
     * reset and updateData never touch this field, so it keeps whatever a caller sets and starts
     * as null rather than "--".
     */
    private final StringProperty          indication          = new SimpleStringProperty();
    private final StringProperty          prephase            = new SimpleStringProperty();
    private final StringProperty          warmup              = new SimpleStringProperty();
    private final StringProperty          exercise            = new SimpleStringProperty();
    private final StringProperty          recovery            = new SimpleStringProperty();
    private final StringProperty          total               = new SimpleStringProperty();
    private final StringProperty          maxLoad             = new SimpleStringProperty();
    private final StringProperty          powerToWeightRatio  = new SimpleStringProperty();
    private final StringProperty          maxMETs             = new SimpleStringProperty();
    private final StringProperty          pwc130              = new SimpleStringProperty();
    private final StringProperty          pwc150              = new SimpleStringProperty();
    private final StringProperty          pwc170              = new SimpleStringProperty();
    /**
     * Output only: set from the event list by updateData, or to "--" by reset. Edits go through
     * updateAbortReason, which changes the list instead.
     */
    private final StringProperty          abortReason         = new SimpleStringProperty();
    private final StringProperty          maxHR               = new SimpleStringProperty();
    private final StringProperty          maxBP               = new SimpleStringProperty();
    private final StringProperty          minBPxHR            = new SimpleStringProperty();
    private final StringProperty          maxBPxHR            = new SimpleStringProperty();
    private final StringProperty          dpFactor            = new SimpleStringProperty();

    /**
     * reset runs first so every derived field shows "--" before any input arrives. After that, a
     * change to any of the four inputs recomputes all fields.
     */
    public ExerciseSummaryModel() {
        reset();
        measurements.addListener((obs) -> updateData());
        eventList.addListener((obs) -> updateData());
        hrXBpUnit.addListener((obs) -> updateData());
        weight.addListener((obs) -> updateData());
    }

    /**
     * Sets every derived string to the "--" placeholder and leaves the indication as it is.
     */
    private void reset() {
        protocol.set("--");
        ergoDevice.set("--");
        bpDevice.set("--");
        restHr.set("--");
        restBP.set("--");
        prephase.set("--");
        warmup.set("--");
        exercise.set("--");
        recovery.set("--");
        total.set("--");
        maxLoad.set("--");
        powerToWeightRatio.set("--");
        maxMETs.set("--");
        pwc130.set("--");
        pwc150.set("--");
        pwc170.set("--");
        abortReason.set("--");
        maxHR.set("--");
        maxBP.set("--");
        minBPxHR.set("--");
        maxBPxHR.set("--");
        dpFactor.set("--");
    }

    /**
     * Needs a non-empty event list and a measurement set. If either is missing, all derived fields
     * go back to "--" instead of keeping values from earlier data. Weight and unit may be null and
     * are passed through. Every field is recomputed on each call, so a new weight also re-reads
     * the protocol and durations.
     */
    private void updateData() {
        if (eventList.get() == null || eventList.get().isEmpty() || measurements.get() == null) {
            reset();
            return;
        }

        // Protocol, devices and abort reason are read from the event list; all other values come
        // from the measurements.
        protocol.set(provider.getProtocol(eventList.get()));
        ergoDevice.set(provider.getErgoDevice(eventList.get()));
        bpDevice.set(provider.getBPDevice(eventList.get()));
        restHr.set(provider.getRestingHrString(measurements.get()));
        restBP.set(provider.getRestingBPString(measurements.get()));
        prephase.set(provider.getPrePhaseDurationString(measurements.get()));
        warmup.set(provider.getWarmupDurationString(measurements.get()));
        exercise.set(provider.getWorkDurationString(measurements.get()));
        recovery.set(provider.getRecoveryDurationString(measurements.get()));
        total.set(provider.getTotalDurationString(measurements.get()));
        maxLoad.set(provider.getMaxLoadString(measurements.get()));
        powerToWeightRatio.set(provider.getPowerToWeightRatioString(measurements.get(), weight.get()));
        maxMETs.set(provider.getMaxMetsString(measurements.get()));
        pwc130.set(provider.getPWC130String(measurements.get()));
        pwc150.set(provider.getPWC150String(measurements.get()));
        pwc170.set(provider.getPWC170String(measurements.get()));
        abortReason.set(provider.getAbortReason(eventList.get()));
        maxHR.set(provider.getMaxHrString(measurements.get()));
        maxBP.set(provider.getMaxBpString(measurements.get()));
        minBPxHR.set(provider.getMinBPxHRString(measurements.get(), hrXBpUnit.get()));
        maxBPxHR.set(provider.getMaxBPxHRString(measurements.get(), hrXBpUnit.get()));
        dpFactor.set(provider.getDPFactorString(measurements.get()));
    }

    /**
     * Compares with the current text first, so an editor echo of the same text returns without
     * publishing a new list. With no event list there is nowhere to store the reason, and the edit
     * is dropped.
     */
    public void updateAbortReason(String abortReason) {
        if (Objects.equals(this.abortReason.get(), abortReason))
            return;

        if (eventList.get() == null)
            return;

        // Changes are made on the list returned by cloneMutable and published with eventList.set.
        // Listeners of eventListProperty, including updateData, see a new list object, and the
        // abort text is read back from it.
        final IMutableEventList mutableList = eventList.get().cloneMutable();

        // A blank reason removes the abort-criteria event found by getSingleEvent and publishes
        // the list without it.
        if (Strings.isBlank(abortReason)) {
            final Event abortEvent = mutableList.getSingleEvent(EEventType.ABORT_CRITERIA);
            mutableList.remove(abortEvent);
            eventList.set(mutableList.cloneImmutable());
            return;
        }

        // A non-blank reason removes the existing abort-criteria event, if getSingleEvent finds
        // one, before adding a new AbortCriteriaEvent that carries the text.
        final Event abortEvent = mutableList.getSingleEvent(EEventType.ABORT_CRITERIA);
        if (abortEvent != null)
            mutableList.remove(abortEvent);
        mutableList.add(new AbortCriteriaEvent(0, (short) 0, new short[0], abortReason));
        eventList.set(mutableList.cloneImmutable());
    }

    /**
     * Setting any of the four input properties below triggers updateData through the constructor's
     * listeners.
     */
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }

    public ObjectProperty<IEventList> eventListProperty() {
        return eventList;
    }

    public ObjectProperty<EHRxBPUnit> hrXBpUnitProperty() {
        return hrXBpUnit;
    }

    public ObjectProperty<Integer> weightProperty() {
        return weight;
    }

    /**
     * Exposed for display binding. Values written here are overwritten on the next updateData.
     */
    public StringProperty abortReasonProperty() {
        return abortReason;
    }

    public StringProperty bpDeviceProperty() {
        return bpDevice;
    }

    public StringProperty ergoDeviceProperty() {
        return ergoDevice;
    }

    public StringProperty dpFactorProperty() {
        return dpFactor;
    }

    public StringProperty exerciseProperty() {
        return exercise;
    }

    public StringProperty indicationProperty() {
        return indication;
    }

    public StringProperty maxBPProperty() {
        return maxBP;
    }

    public StringProperty maxBPxHRProperty() {
        return maxBPxHR;
    }

    public StringProperty maxHRProperty() {
        return maxHR;
    }

    public StringProperty maxLoadProperty() {
        return maxLoad;
    }

    public StringProperty powerToWeightRatioProperty() {
        return powerToWeightRatio;
    }

    public StringProperty maxMETsProperty() {
        return maxMETs;
    }

    public StringProperty minBPxHRProperty() {
        return minBPxHR;
    }

    public StringProperty prephaseProperty() {
        return prephase;
    }

    public StringProperty protocolProperty() {
        return protocol;
    }

    public StringProperty pwc130Property() {
        return pwc130;
    }

    public StringProperty pwc150Property() {
        return pwc150;
    }

    public StringProperty pwc170Property() {
        return pwc170;
    }

    public StringProperty recoveryProperty() {
        return recovery;
    }

    public StringProperty restBPProperty() {
        return restBP;
    }

    public StringProperty restHrProperty() {
        return restHr;
    }

    public StringProperty totalProperty() {
        return total;
    }

    public StringProperty warmupProperty() {
        return warmup;
    }
}
