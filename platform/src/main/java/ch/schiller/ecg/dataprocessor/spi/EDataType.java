package ch.schiller.ecg.dataprocessor.spi;

/** The kind of data a channel delivers. */
public enum EDataType {
    /** Sampled waveforms, e.g. the ECG leads with their markers. */
    WAVEDATA,
    /** Numeric values derived from the waves, e.g. the heart rate. */
    NUMERIC,
    /** Signal quality: electrode states and lead noise, one sample per block. */
    QUALITY,
    /** Slow trends from external devices, e.g. ergometer load and speed. */
    TREND
}
