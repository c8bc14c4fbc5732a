/*
 * Receiver of live volume curves: it states which volume direction it wants, then is cleared,
 * replaced or extended with samples.
 */
package ch.schiller.recording.spiro.acquire;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

public interface ISpirometryDataListener {

    boolean useInvertedVolume();

    void clear();

    void setSampleData(IImmutableSampleList2D samples);

    void appendSampleData(IImmutableSampleList2D samples);

}
