/*
 * Plays a beep through a JavaFX MediaPlayer for each sample block with a QRS trigger marker, while
 * the active property is true. The player is created on the first trigger and released by stop(),
 * so the next trigger after a stop builds a new player. A trigger during a running beep restarts
 * that beep instead of queuing another one.
 */
package ch.schiller.recording.acquire;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

final class WindowsQRSBeeperImpl extends Label implements IQRSBeeperImpl {

    private final BooleanProperty active = new SimpleBooleanProperty();
    /**
     * Set together with mediaPlayer in initMediaPlayer and cleared with it in stop().
     */
    private Media beep = null;
    private MediaPlayer mediaPlayer = null;

    public WindowsQRSBeeperImpl() {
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
        // Any number of trigger markers in one block results in a single beep.
        boolean qrsTriggered = false;
        for (int sampleIdx = 0; sampleIdx < samples.getSampleCount(); sampleIdx++) {
            if (samples.isMarkerSet(sampleIdx, EMarker.QRS_TRIGGER)) {
                qrsTriggered = true;
            }

        }
        if (qrsTriggered) {
            // This lazy creation is also the path that rebuilds the player after stop() has
            // disposed of it.
            if (this.mediaPlayer == null) {
                initMediaPlayer();
            }
            // start from beginning of wave file
            if (this.mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                this.mediaPlayer.seek(Duration.ZERO);
            } else {
                this.mediaPlayer.play();
            }
        }
    }

    @Override
    public void stop() {
        if (this.mediaPlayer != null) {
            // Playback is stopped before dispose, and both fields are cleared so that
            // sampleDataAdded creates a fresh player.
            this.mediaPlayer.stop();
            this.mediaPlayer.dispose();
            this.mediaPlayer = null;
            this.beep = null;
        }
    }

    @SuppressWarnings("squid:S2095")
    private void initMediaPlayer() {
        try {
            URI beepURI = this.getClass().getResource("qrsbeep.wav").toURI();
            this.beep = new Media(beepURI.toString());
            this.mediaPlayer = new MediaPlayer(beep);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Error loading wave file for beep", e);
        }
    }
}
