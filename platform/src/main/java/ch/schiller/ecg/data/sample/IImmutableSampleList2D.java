package ch.schiller.ecg.data.sample;

import java.io.Serializable;

/** A 2D sample list that never changes, so it may be shared between threads and stored. */
public interface IImmutableSampleList2D extends ISampleList2D, Serializable {
}
