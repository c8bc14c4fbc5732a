package ch.schiller.ecg.dataprocessor.spdi;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;

/**
 * The spirometry library: it takes the flow a spirometer streams (signal SPIRO_FLOW) and turns it
 * into volume. Set the ambient conditions and the test length, then {@link #init()}, feed the flow
 * block by block and finally {@link #processData(boolean)}. Output lists hold SPIRO_FLOW and
 * SPIRO_VOLUME, one sample for each input sample (same indices). The volume is either the lung
 * volume (inspiration rises) or, inverted, the expired volume (expiration rises); each is zero at
 * its own start offset.
 */
public interface ISPDILibrary {

    /** Maximum length of one test in seconds; flow beyond it is not taken. */
    void setMaxTestLength(int seconds);

    /** Ambient temperature in 0.1 °C. */
    void setTemperature(int temperature);

    /** Ambient relative humidity in 0.1 %. */
    void setHumidity(int humidity);

    /** Ambient pressure in hPa. */
    void setRelativePressure(int pressure);

    /** Altitude in units of 10 m; used for the pressure when none is set. */
    void setAltitude(int altitude);

    /** Takes the settings; the input is empty afterwards. */
    void init();

    /** Drops the input and the results; the settings stay. */
    void reset();

    /**
     * Appends a block of flow.
     *
     * @return false if the block cannot be used (no SPIRO_FLOW, invalid samples, another sampling
     *         frequency than the blocks before)
     */
    boolean appendFlowData(ISampleList2D flowData);

    /** The flow taken so far. */
    IImmutableSampleList2D getInputData();

    /** The index of the input sample at which the (inverted) volume is zero. */
    int getVolumeStartOffset(boolean inverted);

    /** Flow and (inverted) volume of all input samples. */
    IImmutableSampleList2D getOutputData(boolean inverted);

    /** Flow and (inverted) volume of length input samples from offset on. */
    IImmutableSampleList2D getOutputData(boolean inverted, int offset, int length);

    /** Evaluates the input taken so far; final is true once the test has ended. */
    void processData(boolean finalData);
}
