/*
 * Plays a beep through a JavaFX AudioClip for each sample block that carries a QRS trigger marker,
 * while the active property is true. The clip is created on the first activation and kept after
 * that, even when the beeper is deactivated or stopped.
 */
package ch.schiller.recording.acquire;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.media.AudioClip;

final class MacQRSBeeperImpl extends Label implements IQRSBeeperImpl {
    private final BooleanProperty active = new SimpleBooleanProperty();
    /**
     * Stays null until the active property first turns true, so sampleDataAdded skips playback
     * until then.
     */
    private volatile AudioClip qrsBeepClip = null;

    public MacQRSBeeperImpl() {
        // load the clip lazily on first activation
        this.active.addListener((obs, oldV, newV) -> {
            if (newV && this.qrsBeepClip == null) {
                this.qrsBeepClip = new AudioClip(this.getClass().getResource("qrsbeep.wav").toExternalForm());

            }
        });
    }

    @Override
    public BooleanProperty activeProperty() {
        return active;
    }

    @Override
    @SuppressWarnings("squid:S2234")
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D samples) {
        if (!this.active.get()) {
            return;
        }
        // One beep per block: several trigger markers in the same block still give a single play
        // call.
        boolean qrsTriggered = false;
        for (int sampleIdx = 0; sampleIdx < samples.getSampleCount(); sampleIdx++) {
            if (samples.isMarkerSet(sampleIdx, EMarker.QRS_TRIGGER)) {
                qrsTriggered = true;
            }

        }
        // Reads the field once so that the null check and the play call use the same clip.
        final AudioClip clip = this.qrsBeepClip;
        if (qrsTriggered && clip != null) {
            clip.play();
        }
    }

    @Override
    public void stop() {
        // Ends the current playback only; the clip is kept for the next activation.
        if (this.qrsBeepClip != null) {
            this.qrsBeepClip.stop();
        }
    }
}
