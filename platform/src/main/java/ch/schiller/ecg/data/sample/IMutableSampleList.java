package ch.schiller.ecg.data.sample;

/** A sample list of one signal whose samples can be changed. */
public interface IMutableSampleList extends ISampleList {

    void setValue(int sampleIdx, int value);

    void setState(int sampleIdx, byte state);

    void setMarkerValue(int sampleIdx, int markerValue);
}
