/*
 * Forwards samples appended to whichever list a property holds to a consumer. While started, it
 * follows the property, moving its own registration from the old list to the new one, and passes
 * each added range to the consumer as a read-only copy on the FX thread. Removals and in-place
 * changes are ignored. start and stop must be paired: between stop and the next start, added
 * samples are not delivered.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.data.sample.IObservableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2DChangeListener;
import ch.schiller.ecg.data.sample.SampleList2DView;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;

final class SampleListChangeListener implements ISampleList2DChangeListener {
    /**
     * A single instance is kept so the same listener can be removed from the property in stop.
     */
    private final ChangeListener<IObservableSampleList2D> sampleListListener = (obs, oldValue, newValue) -> sampleListChanged(obs, oldValue, newValue);

    private final ReadOnlyObjectProperty<IObservableSampleList2D> sampleList;
    private final Consumer<ISampleList2D> dataConsumer;

    /**
     * Guards start so the property listener and the list registration are not added twice.
     */
    private boolean listening;


    public SampleListChangeListener(final ReadOnlyObjectProperty<IObservableSampleList2D> sampleList, final Consumer<ISampleList2D> dataConsumer) {
        this.sampleList = sampleList;
        this.dataConsumer = dataConsumer;
    }


    public void start() {
        if (listening) {
            // prevent adding it twice
            return;
        }

        // The property listener is added before attaching to the current list, so a later swap of
        // the list is followed.
        sampleList.addListener(sampleListListener);
        listening = true;

        // add listener to current samples
        sampleListChanged(sampleList, null, sampleList.get());
    }


    public void stop() {
        listening = false;

        // Detaches from the property and from the list it currently holds.
        sampleList.removeListener(sampleListListener);
        // remove listener from current samples
        sampleListChanged(sampleList, sampleList.get(), null);
    }


    @Override
    public void samplesAdded(final ISampleList2D source, final int offset, final int length) {
        // The added range (offset 100, length 10 covers samples 100 to 109) is cloned on the
        // notifying thread, before the consumer runs later.
        final ISampleList2D addedSamples = new SampleList2DView(source, offset, length).cloneReadOnly();
        // The consumer runs on the FX application thread because it changes chart nodes.
        Platform.runLater(() -> dataConsumer.accept(addedSamples));
    }


    @Override
    public void samplesRemoved(final ISampleList2D source, final int offset, final int length) {
        // not supported
    }


    @Override
    public void samplesChanged(final ISampleList2D source, final int offset, final int length) {
        // not supported
    }


    /**
     * Moves this listener's registration from the previous list to the new one; a null on either
     * side is skipped.
     */
    private void sampleListChanged(final Observable obs, final IObservableSampleList2D oldValue, final IObservableSampleList2D newValue) {
        if (oldValue != null) {
            oldValue.removeListener(this);
        }

        if (newValue != null) {
            newValue.addListener(this);
        }
    }
}
