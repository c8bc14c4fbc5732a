/*
 * Receives the range of samples that were added, removed or changed, as an offset and a count,
 * together with the list that changed.
 */
package ch.schiller.ecg.data.sample;

/** Told about changes of an {@link IObservableSampleList2D}, on the thread that made them. */
public interface ISampleList2DChangeListener {

    void samplesAdded(ISampleList2D source, int offset, int length);

    void samplesRemoved(ISampleList2D source, int offset, int length);

    void samplesChanged(ISampleList2D source, int offset, int length);
}
