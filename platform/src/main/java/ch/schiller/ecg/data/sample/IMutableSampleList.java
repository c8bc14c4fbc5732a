package ch.schiller.ecg.data.sample;

/** A sample list of one signal whose samples can be changed. */
public interface IMutableSampleList extends ISampleList {
}
