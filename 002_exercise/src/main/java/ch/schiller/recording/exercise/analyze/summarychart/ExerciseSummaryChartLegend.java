package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.commons.I18N;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Displays the legend of the {@link ExerciseSummaryChart}.
 */
public class ExerciseSummaryChartLegend extends HBox {

  /**
   * CSS identifier for the bp-manual color.
   */
  private static final String CSS_BP_MAN = "bpMan";
  /**
   * The editing state.
   */
  private final BooleanProperty editing;

  /**
   * Creates summary legend element.
   */
  public ExerciseSummaryChartLegend() {
    // By default, automatic and manual BP get separate entries.
    this(true);
  }

  /**
   * Creates the summary chart legend.
   *
   * @param separateBPTypes Set to true to separate BP into BPAUTO and BPMAN.
   */
  public ExerciseSummaryChartLegend(final boolean separateBPTypes) {
    super();
    // Not editing initially, so all entries start enabled.
    this.editing = new SimpleBooleanProperty(false);
    getStyleClass().add("exercise-summary-chart-legend");
    // The order of these calls sets the left-to-right order of the entries.
    addLoad();
    addHR();
    addBP(separateBPTypes);
    addMETs();
    // A fixed minimum lets the legend shrink below the width its entries prefer.
    setMinWidth(10);
  }

  /**
   * Adds a field for Load data.
   */
  private void addLoad() {
    final Label load = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.Load"));
    load.getStyleClass().add("load");
    // Load, HR and METs labels are disabled while editing. The BP labels are never bound and stay
    // enabled, matching the chart where only BP items remain editable.
    load.disableProperty().bind(editing);
    final Label loadUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.LoadUnit"));
    loadUnit.getStyleClass().add("load");
    loadUnit.disableProperty().bind(editing);
    getChildren().add(new VBox(load, loadUnit));
  }

  /**
   * Adds a field for HR data.
   */
  private void addHR() {
    final Label hr = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.HR"));
    hr.getStyleClass().add("hr");
    hr.disableProperty().bind(editing);
    final Label hrUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.HRUnit"));
    hrUnit.getStyleClass().add("hr");
    hrUnit.disableProperty().bind(editing);
    getChildren().add(new VBox(hr, hrUnit));
  }

  /**
   * Adds a field for BP data.
   *
   * @param separateBPTypes Set to true to separate BP into BPAUTO and BPMAN.
   */
  private void addBP(final boolean separateBPTypes) {
    // Add seperate legend entries
    if (separateBPTypes) {
      final Label bpAuto = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BPAuto"));
      bpAuto.getStyleClass().add("bpAuto");
      final Label bpAutoUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BPUnit"));
      bpAutoUnit.getStyleClass().add("bpAuto");
      getChildren().add(new VBox(bpAuto, bpAutoUnit));
      final Label bpMan = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BPMan"));
      bpMan.getStyleClass().add(CSS_BP_MAN);
      final Label bpManUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BPUnit"));
      bpManUnit.getStyleClass().add(CSS_BP_MAN);
      getChildren().add(new VBox(bpMan, bpManUnit));
    } else {
      // Add single legend entry
      final Label bp = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BP"));
      // The single combined entry reuses the manual BP style.
      bp.getStyleClass().add(CSS_BP_MAN);
      final Label bpUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.BPUnit"));
      bpUnit.getStyleClass().add(CSS_BP_MAN);
      getChildren().add(new VBox(bp, bpUnit));
    }
  }

  /**
   * Adds a field for MET data.
   */
  private void addMETs() {
    final Label mets = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.METs"));
    mets.getStyleClass().add("mets");
    mets.disableProperty().bind(editing);
    final Label metsUnit = new Label(I18N.translate(ExerciseSummaryChartLegend.class, "ExerciseSummaryChartLegend.METsUnit"));
    metsUnit.getStyleClass().add("mets");
    metsUnit.disableProperty().bind(editing);
    getChildren().add(new VBox(mets, metsUnit));
  }

  /**
   * Change the state whether a view is in editing mode or not.
   *
   * @param newValue New value, true if editing is active.
   */
  public void setEditing(final boolean newValue) {
    this.editing.set(newValue);
  }

}
