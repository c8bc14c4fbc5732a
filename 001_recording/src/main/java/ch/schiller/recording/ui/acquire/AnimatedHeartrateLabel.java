/*
 * Shows the latest heart rate as text next to a heartbeat icon, and pulses that icon whenever a
 * QRS trigger marker arrives. sampleDataAdded drives both: numeric batches update the text from
 * the newest heart rate sample, and wave batches start the pulse animation. Label and animation
 * changes are queued with Platform.runLater so they happen on the JavaFX application thread.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.ecg.data.ENumericSignal;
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
import javafx.scene.control.Label;
import javafx.util.Duration;

public final class AnimatedHeartrateLabel extends Label implements ISampleDataListener
{
  // FIELDS
  // ++++++++++++++++++++++++++++++
  private final Timeline heartBeatAnimation;
  
  /**
   * initializes this heart rate label
   */
  public AnimatedHeartrateLabel()
  {
    // create icon
    Label heartIcon = SchillerIconViewFactory.createGlyph(ESchillerIcon.HEARTBEAT);
    // css
    getStyleClass().add("measurement-field");
    setGraphic(heartIcon);

    // Starts with "--" until a valid heart rate sample arrives.
    setValue(null);
    
    // create animation
    heartBeatAnimation = new Timeline();
    // Two cycles with auto-reverse give one beat: the icon grows from scale 1 to 1.2 over 75 ms,
    // then shrinks back over another 75 ms, 150 ms in total.
    heartBeatAnimation.setCycleCount(2);
    heartBeatAnimation.setAutoReverse(true);
    // create key frame
    heartBeatAnimation.getKeyFrames().addAll(
        new KeyFrame(Duration.millis(75), new KeyValue(heartIcon.scaleXProperty(), 1.2), new KeyValue(heartIcon.scaleYProperty(), 1.2)),
        new KeyFrame(Duration.ZERO, new KeyValue(heartIcon.scaleXProperty(), 1), new KeyValue(heartIcon.scaleYProperty(), 1)));
  }

  /*
   * METHODS
   * *****************************
   */

  private void setValue(Integer value)
  {
    setText(value != null ? value.toString() : "--");
  }

  /*
   * INTERFACE: ISampleDataListener
   * *******************************************
   */

  @Override
  public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples)
  {
    // handle HR samples
    if (channel.getDataType() == EDataType.NUMERIC)
    {
      int signalIdx = samples.getMetaData().getSignalIdx(ENumericSignal.HR);
      // Batches whose metadata has no HR signal leave the displayed value unchanged.
      if (signalIdx != -1)
      {
        // Only the newest sample in the batch counts, so earlier values in the same batch are
        // never shown.
        int hrValue = samples.getValue(samples.getSampleCount() - 1, signalIdx);
        byte hrState = samples.getState(samples.getSampleCount() - 1, signalIdx);
        // the value is only valid if none of the lower six state bits is set
        if ((hrState & 0x3f) == 0)
        {
          Platform.runLater(() -> setValue(hrValue));
        }
        else
        {
          // For example, state 0x01 fails the mask, so the label falls back to "--". State 0x40
          // passes, because only bits 0 to 5 are tested.
          Platform.runLater(() -> setValue(null));
        }
      }
    }
    
    // animate QRS marker
    if (channel.getDataType() == EDataType.WAVEDATA)
    {
      for (int sampleIdx = 0; sampleIdx < samples.getSampleCount(); ++sampleIdx)
      {
        if (samples.isMarkerSet(sampleIdx, EMarker.QRS_TRIGGER))
        {
          Platform.runLater(heartBeatAnimation::play);
          // One pulse per batch is enough, even when several samples carry the marker.
          break;
        }
      }
    }
  }
}
