/*
 * Shows the latest blood pressure event as "systolic/diastolic" and lets the user enter a manual
 * reading by clicking the label. The text is bound to nibpEvent, so it updates whether the event
 * is set from outside through nibpEventProperty or by the dialog. sampleDataAdded keeps the
 * current heart rate, and an externally set duration supplies the time. Both values are stamped
 * into any manual event the dialog produces.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.fx.components.dialog.BloodPressureDialog;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

/**
 * Shows the latest blood pressure measurement (manual or automatic). Opens a {@link BloodPressureDialog} where
 * new manual blood pressure (NIBP) results can be added.
 */
public class BloodPressureLabel extends Label implements ISampleDataListener
{
  private final ObjectProperty<NIBPEvent> nibpEvent = new SimpleObjectProperty<>();
  private final IntegerProperty duration = new SimpleIntegerProperty();
  /**
   * Last valid heart rate, or -1 while none has been seen or the latest sample was flagged
   * invalid.
   */
  private int currentHRValue = -1;
  private BloodPressureDialog bpDialog = null;

  public BloodPressureLabel()
  {
    getStyleClass().add("measurement-field");
    getStyleClass().add("bloodpressure-field");
    // Because the text is bound, setText would fail, so change the display through nibpEvent
    // instead. For example, systolic 120 and diastolic 80 show as "120/80", and a null event shows
    // as "--/--".
    textProperty().bind(
        Bindings.createStringBinding(() -> {
          if (nibpEvent.get() == null)
          {
            return "--/--";
          }
          else
          {
            return String.format("%d/%d", nibpEvent.get().getSystolic(), nibpEvent.get().getDiastolic());
          }
        }, nibpEvent)
        );
    setGraphic(SchillerIconViewFactory.createGlyph(ESchillerIcon.BLOOD_PRESSURE));

    // open dialog on mouse click
    addEventHandler(MouseEvent.MOUSE_CLICKED, e -> showDialog());
  }

  private void showDialog()
  {
    // The time and heart rate are read before the dialog is shown, so the event records the moment
    // it was opened, not the moment it was confirmed.
    int eventTime = this.duration.get();
    int heartrate = currentHRValue;
    bpDialog = new BloodPressureDialog(nibpEvent.get(), false);
    // Only an OK_DONE response creates an event. Any other button, or closing the dialog, leaves
    // nibpEvent untouched.
    bpDialog.showDialogAndWait()
        .filter(response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE)
        .ifPresent(response -> {
          NIBPEvent event = new NIBPEvent(EEventType.MANUAL_NIBP, eventTime, bpDialog.getSystolicBP(), -1, bpDialog.getDiastolicBP(), heartrate, null);
          nibpEvent.set(event);
          bpDialog = null;
        });
  }

  /*
   * Interface: ISampleDataListener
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
        if ((hrState & 0x3f) == 0)
        {
          // Unlike the heart rate labels, this only stores the value. It is read when the dialog
          // is opened.
          currentHRValue = hrValue;
        }
        else
        {
          currentHRValue = -1;
        }
      }
    }
  }

  /*
   * PROPERTY ACCESSORS
   * ************************************
   */

  public IntegerProperty durationProperty()
  {
    return duration;
  }

  public ObjectProperty<NIBPEvent> nibpEventProperty()
  {
    return nibpEvent;
  }

  /**
   * Hides a currently opened dialog.
   */
  public void hideDialog()
  {
    if (bpDialog != null)
    {
      bpDialog.hide();
    }
  }
}
