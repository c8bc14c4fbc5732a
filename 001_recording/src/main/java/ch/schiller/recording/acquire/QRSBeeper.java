/*
 * Plays a beep when a QRS is detected by handing the work to one of two implementations, chosen
 * once when the object is built. On Windows it uses the MediaPlayer-based beeper, and on every
 * other system the AudioClip-based one. Activation, incoming samples and stopping are all passed
 * straight through to that implementation.
 */
package ch.schiller.recording.acquire;

import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Label;

/**
 * This class plays a sound whenever a QRS was detected in the ECG signal.
 *
 */
public final class QRSBeeper extends Label implements ISampleDataListener {
    private final IQRSBeeperImpl qrsBeeper;

    public QRSBeeper() {
        if (PlatformUtils.IS_OS_WINDOWS) {
            this.qrsBeeper = new WindowsQRSBeeperImpl();
        } else {
            this.qrsBeeper = new MacQRSBeeperImpl();
        }

    }

    /**
     * Returns the implementation's own property, so binding to it switches the beeper on and off.
     */
    public BooleanProperty activeProperty() {
        return qrsBeeper.activeProperty();
    }

    @Override
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D samples) {
        qrsBeeper.sampleDataAdded(channel, samples);
    }

    public void stop() {
        this.qrsBeeper.stop();
    }

}
