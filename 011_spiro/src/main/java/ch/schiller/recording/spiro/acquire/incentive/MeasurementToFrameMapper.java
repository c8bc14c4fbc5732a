package ch.schiller.recording.spiro.acquire.incentive;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;

import java.security.InvalidParameterException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * Maps measurement values for PEF and FVC to an integer value between 0 and the number of FVC frames, representing the fraction of the
 * maximum FVC value, when the current PEF value reaches a certain predefined threshold's percentage.<br>
 * After this threshold is reached, the mapper will show only changes of the FVC as a frame index increment
 */
public class MeasurementToFrameMapper {

    /**
     * The percentage, as an integer value ranging from 0 to 100, that needs to be reached until the PEF
     * measurement component of the animation has finished.
     */
    private final IntegerProperty pefThreshold;

    /**
     * The percentage, as an integer value ranging from 0 to 100, that needs to be reached until the FVC
     * measurement component of the animation has finished.
     */
    private final IntegerProperty fvcThreshold;

    /**
     * The current frame index returned by the mapper, ranging from 0 to the number of FVC frames.
     */
    private final IntegerProperty frameIndex;

    /**
     * Variable holding the last known peak expiratory flow measurement value.
     */
    private final IntegerProperty pefValue;

    /**
     * Variable holding the last known forced vital capacity measurement value.
     */
    private final IntegerProperty fvcValue;

    /**
     * Starts as the empty set; the reference values stay 0 until a different set is assigned.
     */
    private final ObjectProperty<IImmutableMeasurementSet> referenceMeasurements;

    /**
     * Variable holding the reference Peak Expiratory Flow measurement value, used to determine the fraction of the PEF measurement at which
     * the animation has to transit from the PEF animation phase to the FVC animation phase.
     */
    private final IntegerProperty pefReference;

    /**
     * Variable holding the reference Forced Vital Capacity measurement value. This value is used to determine the fraction
     * of FVC measurement values that the mapper has to respond to with an increase of the frame index.
     */
    private final IntegerProperty fvcReference;

    /**
     * Variable holding a flag whether the PEF component of the animation is finished. Once this variable switches to 'true',
     * the mapper may change to the FVC phase. This aligns the processing of the FVC measurements
     * with the completion of the PEF animation.
     */
    private final BooleanProperty pefAnimationFinished;

    /**
     * The number of animation frames assigned to the FVC animation segment.
     */
    private final int numFvcFrames;

    /**
     * At the moment when the animation switches from PEF incentivation to FVC incentivation, we store the
     * current FVC measurement value in order to add all measurements following this value to the frame index
     * calculation.
     */
    private int fvcTransition = 0;

    /**
     * At the moment when the animation switches from PEF incentivation to FVC incentivation, we calculate
     * the max possible delta between the current FVC value and the reference value
     */
    private int fvcMaxDelta = 0;

    /**
     * A function that gets called when the state of the measurement to frame mapper changes.
     * This is a step to control the next animation state of the incentive animation.
     */
    private Runnable notifyStateChanged;

    /**
     * Leaves OFF on the first change of either measurement after construction or reset.
     */
    private State state = State.OFF;

    MeasurementToFrameMapper(final int _numFvcFrames) {
        this.pefThreshold = new SimpleIntegerProperty(0);
        this.fvcThreshold = new SimpleIntegerProperty(0);
        this.frameIndex = new SimpleIntegerProperty(0);
        this.pefValue = new SimpleIntegerProperty(0);
        this.fvcValue = new SimpleIntegerProperty(0);
        // Set before the listener is attached, so this initial set is never read.
        this.referenceMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
        this.pefReference = new SimpleIntegerProperty(0);
        this.fvcReference = new SimpleIntegerProperty(0);
        this.pefAnimationFinished = new SimpleBooleanProperty(false);

        this.numFvcFrames = _numFvcFrames;
        // Checked after assignment, so a failed construction never yields an object.
        if (numFvcFrames <= 0) {
            throw new InvalidParameterException(
                    new StringBuilder()
                            .append("The number of frames (")
                            .append(_numFvcFrames)
                            .append(") must be greater than zero").toString()
            );
        }

        // When the reference measurements change, update the PEF and FVC reference values.
        referenceMeasurements.addListener((final ObservableValue<? extends IImmutableMeasurementSet> obs, final IImmutableMeasurementSet oldValue, final IImmutableMeasurementSet newValue) -> {
            // Values are stored in milli resolution and rounded; a set without PEF or FVC keeps
            // the previous reference instead of clearing it.
            newValue.getOptional(ENumericSignal.SPIRO_PEF).ifPresent(
                    (Measurement mPef) -> pefReference.set(
                            (int) Math.round(
                                    mPef.getFactor().convertToResolution(EResolution.MILLI, mPef.getValue())
                            )
                    )
            );

            newValue.getOptional(ENumericSignal.SPIRO_FVC).ifPresent(
                    (Measurement mPef) -> fvcReference.set(
                            (int) Math.round(
                                    mPef.getFactor().convertToResolution(EResolution.MILLI, mPef.getValue())
                            )
                    )
            );
        });

        // React to changes of the Peak Expiratory Flow value.
        // Trigger the state machine with every change of this value.
        pefValue.addListener((final ObservableValue<? extends Number> obs, final Number oldValue, final Number newValue) -> {
            // Listeners fire only on an actual value change, so repeating the same value does not
            // advance the state machine.
            processMeasurement();
        });

        // React to changes of the Forced Vital Capacity value.
        // Trigger the state machine with every change of this value.
        fvcValue.addListener((final ObservableValue<? extends Number> obs, final Number oldValue, final Number newValue) -> {
            processMeasurement();
        });
    }

    public void setNotificationFunction(final Runnable notify) {
        this.notifyStateChanged = notify;
    }

    public IntegerProperty pefThresholdProperty() {
        return this.pefThreshold;
    }

    public IntegerProperty fvcThresholdProperty() {
        return this.fvcThreshold;
    }

    public IntegerProperty peakExpiratoryFlowProperty() {
        return this.pefValue;
    }

    public IntegerProperty forcedVitalCapacityProperty() {
        return this.fvcValue;
    }

    public ObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return this.referenceMeasurements;
    }

    /**
     * Holds the current index of the frame that needs to be rendered.
     *
     * @return the current frame index.
     */
    public ReadOnlyIntegerProperty frameIndexProperty() {
        return frameIndex;
    }

    public BooleanProperty pefAnimationFinishedProperty() {
        return pefAnimationFinished;
    }

    /**
     * fvcTransition and fvcMaxDelta are not cleared here; they are recomputed when the FVC phase
     * is entered again.
     */
    public void reset() {
        frameIndex.set(0);
        state = State.OFF;
    }

    protected boolean percentagePefThresholdReached() {
        // For example, PEF 4000 against a reference of 5000 gives 80 %. With no reference (0), any
        // positive PEF gives infinity and passes, while a PEF of 0 gives NaN and fails.
        final double percentagePefPredicted = (100.0d * pefValue.getValue()) / pefReference.getValue();
        // Strictly greater: with the threshold at 80, exactly 80 % is not enough.
        return percentagePefPredicted > pefThreshold.doubleValue();
    }

    /**
     * A finished PEF animation is only noticed on the next measurement change, not when the flag
     * itself flips.
     */
    protected boolean transitionToProcessFVC() {
        if (pefAnimationFinished.get()) {
            fvcTransition = fvcValue.get(); // store the current FVC at the moment when we start processing FVC incentivation.
            // For example, FVC reference 4000 at an 80 % threshold gives a target of 3200. With
            // 1000 already reached, the delta is 2200.
            final int forcedVitalCapacityMax = (int) Math.round(((double) fvcReference.get()) * fvcThreshold.get() / 100.0d);
            // Zero when the target is already reached, so the first FVC step jumps straight to the
            // last frame.
            fvcMaxDelta = forcedVitalCapacityMax > fvcTransition ? forcedVitalCapacityMax - fvcTransition : 0;
            return true;
        }
        return false;
    }

    /**
     * Auxiliary wrapper to trigger the state machine in order to calculate the current animation state, depending
     * on the current values of pefValue and fvcValue.
     */
    private void processMeasurement() {
        state = state.processMeasurement(this);
    }

    private void stateChanged() {
        if (notifyStateChanged != null) {
            notifyStateChanged.run();
        }
    }

    private boolean percentageFvcThresholdReached() {
        if (fvcMaxDelta > 0) {
            final int fvcDelta = fvcValue.get() - this.fvcTransition;
            // Progress is measured from the FVC at the transition, e.g. 1100 of 2200 with 100
            // frames gives frame 50.
            final int currentFrameIndex = (int) Math.round(((double) fvcDelta) * numFvcFrames / fvcMaxDelta);
            // Capped so that overshooting the target never exceeds the last frame.
            frameIndex.set(currentFrameIndex > numFvcFrames ? numFvcFrames : currentFrameIndex);
            return currentFrameIndex >= numFvcFrames;
        } else {
            // Target already reached at transition time; the animation is completed at once.
            frameIndex.set(numFvcFrames);
            return true;
        }
    }

    /**
     * The states in which the animation-state-switching algorithm could possibly act.
     */
    private enum State {
        OFF {
            @Override
            State processMeasurement(MeasurementToFrameMapper mapper) {
                // Notifies and then evaluates the same measurement against the PEF threshold, so
                // one change can trigger two notifications.
                mapper.stateChanged();
                return CHECK_PEF.processMeasurement(mapper);
            }
        },
        CHECK_PEF {
            @Override
            State processMeasurement(MeasurementToFrameMapper mapper) {
                if (mapper.percentagePefThresholdReached()) {
                    mapper.stateChanged();
                    return WAIT_FOR_PEF_ANIMATION;
                }
                return this;
            }
        },
        WAIT_FOR_PEF_ANIMATION {
            @Override
            State processMeasurement(MeasurementToFrameMapper mapper) {
                // Entering PROCESS_FVC does not move the frame index yet; the first frame update
                // happens on the following change.
                if (mapper.transitionToProcessFVC()) {
                    mapper.stateChanged();
                    return PROCESS_FVC;
                }
                return this;
            }
        },
        PROCESS_FVC {
            @Override
            State processMeasurement(MeasurementToFrameMapper mapper) {

                if (mapper.percentageFvcThresholdReached()) {
                    mapper.stateChanged();
                    return MAX_FRAME_REACHED;
                }
                return this;
            }
        },
        MAX_FRAME_REACHED {
            @Override
            State processMeasurement(MeasurementToFrameMapper mapper) {
                // Terminal state; only reset() leads back to OFF.
                return this;
            }
        }
        ;
        abstract State processMeasurement(MeasurementToFrameMapper mapper);
    }
}
