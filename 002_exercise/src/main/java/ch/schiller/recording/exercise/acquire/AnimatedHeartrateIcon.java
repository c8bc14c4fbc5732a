/*
 * Heartbeat icon whose scale pulses when a batch of wave samples carries a QRS trigger marker. It
 * receives the samples as an ISampleDataListener and queues the animation on the JavaFX
 * application thread.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.util.Duration;

/**
 * Icon node that shows an animated heartbeat symbol when a heartbeat (QRS trigger) is detected on the wave data of an
 * ECG signal.
 */
public final class AnimatedHeartrateIcon implements ISampleDataListener
{
    private final Timeline heartBeatAnimation;
    private final Label heartIcon;

    public AnimatedHeartrateIcon()
    {
        this.heartIcon = SchillerIconViewFactory.createGlyph( ESchillerIcon.HEARTBEAT );

        // Two cycles with auto-reverse: the icon grows from scale 1 to 1.2 in 75 ms and shrinks
        // back, so one pulse lasts 150 ms and ends at normal size.
        heartBeatAnimation = new Timeline();
        heartBeatAnimation.setCycleCount( 2 );
        heartBeatAnimation.setAutoReverse( true );
        heartBeatAnimation.getKeyFrames().addAll(
                new KeyFrame( Duration.millis( 75 ), new KeyValue( heartIcon.scaleXProperty(), 1.2 ),
                                                     new KeyValue( heartIcon.scaleYProperty(), 1.2 ) ),
                new KeyFrame( Duration.ZERO, new KeyValue( heartIcon.scaleXProperty(), 1 ),
                                                     new KeyValue( heartIcon.scaleYProperty(), 1 ) ) );
    }

    @Override
    public void sampleDataAdded( ChannelMetaData channel, ISampleList2D samples )
    {
        // Channels of any other data type are ignored.
        if ( channel.getDataType() == EDataType.WAVEDATA )
        {
            for ( int sampleIdx = 0; sampleIdx < samples.getSampleCount(); sampleIdx++ )
            {
                // Stops at the first trigger, so a batch with several triggers still gives one
                // pulse.
                if ( samples.isMarkerSet( sampleIdx, EMarker.QRS_TRIGGER ) )
                {
                    // Scene graph changes belong on the JavaFX application thread, so play is
                    // queued there; Timeline.play has no effect while the pulse is still running.
                    Platform.runLater( heartBeatAnimation::play );
                    break;
                }
            }
        }
    }

    public Node getNode()
    {
        return this.heartIcon;
    }
}
