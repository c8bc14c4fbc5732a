package ch.schiller.recording.ui.acquire;

import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconView;

import java.time.Duration;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Duration view widget. Can be bound with a {@link Duration} property. For each duration 
 * update the value is formatted in the form min:sec.
 */
public final class DurationView extends HBox
{
  // PROPERTIES
  // +++++++++++++++++++++++++++++++++
  final ObjectProperty<Duration> durationProperty = new SimpleObjectProperty<>(Duration.ZERO);
  
  // FIELDS
  // +++++++++++++++++++++++++++++++++
  private final Label durationLabel;
  
  public DurationView()
  {
    setAlignment(Pos.CENTER);   
    // duration label
    durationLabel = new Label();
    durationLabel.getStyleClass().add("measurement-field");
    durationLabel.setGraphic(new SchillerIconView(ESchillerIcon.COUNTDOWN));
    getChildren().setAll(durationLabel);
    // add listener to duration property
    durationProperty.addListener(o -> updateDuration());
  }
  
  public ObjectProperty<Duration> durationProperty()
  {
    return durationProperty;
  }
  
  private void updateDuration( )
  {
    Duration duration = durationProperty.get();
    // Seconds are the remainder after whole minutes, truncated: 125.9 s gives "2:05". Minutes do
    // not roll over into hours, so 75 minutes shows "75:00".
    long minutes = duration.toMinutes();
    long seconds = (duration.minusMinutes(minutes)).toMillis() / 1000; 
    durationLabel.setText(String.format("%d:%02d", minutes, seconds));
  }
}
