/*
 * Base grid for labelled info panes: row 0 holds a title spanning all columns, and subclasses add
 * text and value rows whose values are computed from the event list in eventsProperty. Each value
 * label is recomputed only when a new list is set on that property.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;

import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public abstract class SpirometryInfoPane extends GridPane {

  /**
   * Starts as the empty event list, so value functions get that list rather than null until one is
   * set.
   */
  private final ObjectProperty<IEventList> events = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);

  private final Label titleLabel;

  public SpirometryInfoPane(final int columns) {
    getStyleClass().add("spiro-info-pane");
    titleLabel = new Label();
    titleLabel.getStyleClass().add("title");
    GridPane.setColumnSpan(titleLabel, Integer.MAX_VALUE);
    add(titleLabel, 0, 0);
    // With columns set to 2, one growing region goes into column 1 of row 0, which lets that
    // column take the spare width.
    for (int col=1; col < columns; col++) {
      add(createHorizontalFillerNode(), col, 0);
    }
  }

  public final ObjectProperty<IEventList> eventsProperty() {
    return events;
  }

  protected final void setTitle(final String title) {
    titleLabel.setText(title);
  }

  protected final void addRow(final String text, final Function<IEventList, String> valueFunction, final int rowIdx) {
    final Label textLabel = new Label(text);
    textLabel.getStyleClass().add("text");
    final Label valueLabel = new Label();
    valueLabel.getStyleClass().add("value");
    valueLabel.textProperty().bind(Bindings.createObjectBinding(() -> valueFunction.apply(events.get()), events));
    addRow(rowIdx, textLabel, valueLabel);
  }

  private Node createHorizontalFillerNode() {
    final Region region = new Region();
    GridPane.setHgrow(region, Priority.ALWAYS);
    return region;
  }
}
