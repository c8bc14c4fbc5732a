/*
 * Lets listeners follow the writes to a mutable 2D sample list, through add and remove calls.
 */
package ch.schiller.ecg.data.sample;

/** A writable 2D sample list that tells listeners about its changes. */
public interface IObservableSampleList2D extends IMutableSampleList2D {

    void addListener(ISampleList2DChangeListener listener);

    void removeListener(ISampleList2DChangeListener listener);
}
