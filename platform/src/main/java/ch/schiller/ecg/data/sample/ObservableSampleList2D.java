/*
 * Decorates another writable 2D list. Every read is passed straight through. Every write is first
 * applied to the wrapped list and then reported to each registered listener with this wrapper as
 * the source. Because the wrapped call runs first, a call that throws notifies nobody. The
 * listener list survives neither serialization nor copying and is rebuilt empty when the object is
 * read back.
 */
package ch.schiller.ecg.data.sample;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A writable 2D sample list that wraps another and tells its listeners about every change, on
 * the thread that made it: appended samples, removed samples (clear) and changed samples.
 */
public class ObservableSampleList2D extends AbstractSampleList2D implements IObservableSampleList2D {
    private static final long serialVersionUID = 1L;

    /**
     * The list that actually holds the samples. All reads and writes delegate to it.
     */
    private final IMutableSampleList2D samples;
    /**
     * A copy-on-write list lets a listener add or remove listeners while being notified without a
     * ConcurrentModificationException.
     */
    private transient List<ISampleList2DChangeListener> listeners = new CopyOnWriteArrayList<>();

    public ObservableSampleList2D(IMutableSampleList2D samples) {
        this.samples = samples;
    }

    /**
     * The transient field is null after default deserialization, so it is recreated empty here.
     * Listeners are not restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addListener(ISampleList2DChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ISampleList2DChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public SignalMetaData2D getMetaData() {
        return samples.getMetaData();
    }

    @Override
    public int getSampleCount() {
        return samples.getSampleCount();
    }

    @Override
    public int getValue(int sampleIdx, int signalIdx) {
        return samples.getValue(sampleIdx, signalIdx);
    }

    @Override
    public byte getState(int sampleIdx, int signalIdx) {
        return samples.getState(sampleIdx, signalIdx);
    }

    @Override
    public int getMarkerValue(int sampleIdx) {
        return samples.getMarkerValue(sampleIdx);
    }

    @Override
    public void setValue(int sampleIdx, int signalIdx, int value) {
        samples.setValue(sampleIdx, signalIdx, value);
        // Each single-cell change is reported as one changed sample at sampleIdx.
        listeners.forEach(l -> l.samplesChanged(this, sampleIdx, 1));
    }

    @Override
    public void setState(int sampleIdx, int signalIdx, byte state) {
        samples.setState(sampleIdx, signalIdx, state);
        listeners.forEach(l -> l.samplesChanged(this, sampleIdx, 1));
    }

    @Override
    public void setMarkerValue(int sampleIdx, int markerValue) {
        samples.setMarkerValue(sampleIdx, markerValue);
        listeners.forEach(l -> l.samplesChanged(this, sampleIdx, 1));
    }

    @Override
    public void add(ISampleList2D source, int offset, int length) {
        // The old count is read before the add, because that is where the appended samples begin.
        // For example, appending 5 to a list of 10 reports samples 10 to 14.
        int first = samples.getSampleCount();
        samples.add(source, offset, length);
        listeners.forEach(l -> l.samplesAdded(this, first, length));
    }

    @Override
    public void clear() {
        int count = samples.getSampleCount();
        samples.clear();
        // Clearing an already empty list sends no event.
        if (count > 0) {
            listeners.forEach(l -> l.samplesRemoved(this, 0, count));
        }
    }
}
