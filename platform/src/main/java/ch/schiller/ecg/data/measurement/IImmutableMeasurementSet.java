package ch.schiller.ecg.data.measurement;

import java.io.Serializable;

/** A measurement set that never changes, so it may be shared between threads and models. */
public interface IImmutableMeasurementSet extends IMeasurementSet, Serializable {
}
