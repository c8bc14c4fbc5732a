/*
 * Shows the latest valid heart rate followed by a unit marker. For a Chinese default locale the
 * marker is a translated text label; otherwise it is a bpm image chosen to contrast with the
 * background. sampleDataAdded reads the newest heart rate sample from numeric batches and posts
 * the label update to the JavaFX application thread. The white background flag swaps the image at
 * runtime, and the unit's visibility property is exposed so callers can hide it.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;

import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class HeartrateLabel extends HBox implements ISampleDataListener
{
  // CONSTANTS
  // +++++++++++++++++++++
  private static final String CHINESE_LANGUAGE_CODE = "zh";
  private static final String WHITE_RESOURCE = "/ch/schiller/recording/ui/acquire/bpm_white.png";
  private static final String BLACK_RESOURCE = "/ch/schiller/recording/ui/acquire/bpm_black.png";

  // FIELDS
  // ++++++++++++++++++++++
  private final BooleanProperty white = new SimpleBooleanProperty(false);
  private final Label hrLabel;
  private final Node hrUnit;

  /**
   * initializes this heart rate label
   */
  public HeartrateLabel()
  {
    // initialize box
    setAlignment(Pos.CENTER_LEFT);
    // initialize value label
    hrLabel = new Label();
    hrLabel.getStyleClass().add("measurement-field");
    hrLabel.getStyleClass().add("hr-field");

    setHrValue(null);

    // create icon
    if (Objects.equals(Locale.getDefault(), Locale.forLanguageTag(CHINESE_LANGUAGE_CODE)))
    {
      // The locale is compared once, at construction. Only a default locale equal to the bare "zh"
      // tag takes this branch; one that also carries a country or script compares unequal.
      hrUnit = new Label(I18N.translate(HeartrateLabel.class, "HeartrateLabel.Unit"));
      hrUnit.getStyleClass().add("measurement-field-unit");
    }
    else
    {
      hrUnit = new ImageView();
      // The image is set here because the listener below fires only on later changes.
      setHRIcon(white.get());
      white.addListener((obs, oldV, newV) -> setHRIcon(newV));
    }
    // Tying managed to visible makes a hidden unit give up its space in the box instead of leaving
    // a gap.
    hrUnit.managedProperty().bind(hrUnit.visibleProperty());

    getChildren().setAll(hrLabel, hrUnit);
  }
  
  /*
   * +++++++++++++++++++++++++
   * PROPERTY ACCESSORS
   * +++++++++++++++++++++++++
   */
  
  public BooleanProperty hrUnitVisibleProperty()
  {
    // Exposes the unit node's own visibility, so binding or setting it hides the unit directly.
    return hrUnit.visibleProperty();
  }

  public BooleanProperty whiteBackgroundProperty()
  {
    return white;
  }

  /*
   * METHODS
   * ++++++++++++++
   */

  private void setHrValue(Integer hrValue)
  {
    hrLabel.setText(hrValue != null ? hrValue.toString() : "--");
  }

  /*
   * INTERFACE: ISampleDataListener
   * ++++++++++++++++++++++++++++++++++++++++++
   */

  @Override
  public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples)
  {
    // handle HR samples
    if (channel.getDataType() == EDataType.NUMERIC)
    {
      int signalIdx = samples.getMetaData().getSignalIdx(ENumericSignal.HR);
      if (signalIdx != -1)
      {
        int hrValue = samples.getValue(samples.getSampleCount() - 1, signalIdx);
        byte hrState = samples.getState(samples.getSampleCount() - 1, signalIdx);
        // the value is only valid if none of the lower six state bits is set
        if ( (hrState & 0x3f) == 0)
        {
          Platform.runLater(() -> setHrValue(hrValue));
        }
        else
        {
          Platform.runLater(() -> setHrValue(null));
        }
      }
    }
  }

  private void setHRIcon(boolean white)
  {
    // A white background gets the black image and vice versa. The cast holds because this is
    // called only when hrUnit was created as an ImageView.
    if (white)
    {
      ((ImageView) hrUnit).setImage(new Image(getClass().getResource(BLACK_RESOURCE).
        toExternalForm()));
    }
    else
    {
      ((ImageView) hrUnit).setImage(new Image(getClass().getResource(WHITE_RESOURCE).
        toExternalForm()));
    }
  }
}
