/*
 * Lays out a grid that shows three acceptability criteria for a spirometry test: start of test,
 * forced expiration time (FET) and end-of-test volume. Each criterion has a disabled checkbox that
 * mirrors an ok flag set from outside. Callers push the age, the FET, the volume and the ok flags
 * through the public properties, and bindings then update the bars, labels and checkboxes. The FET
 * bar fills in proportion to the minimum exhale duration that SpirometryUtils derives from the
 * age. The volume bar fills in proportion to a fixed limit and carries a threshold marker.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.recording.spiro.SpirometryUtils;

import java.time.Duration;
import java.time.Period;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Line;

/**
 * Displays the spirometry test criteria and if the criteria are met or not.
 */
public final class TestCriteriaPane extends GridPane {
	
	/**
	 * This pseudo-class is toggled on both progress bars so that CSS can style a met criterion
	 * differently.
	 */
	private static final PseudoClass OK = PseudoClass.getPseudoClass("ok");
	/**
	 * Sets where the threshold marker sits on the volume bar, in the same units as
	 * endOfTestVolume; with the limit of 100 the marker lands at 25% of the bar width.
	 */
	private static final int NO_VOLUME_THRESHOLD = 25;
	/**
	 * The volume that fills the bar: 100 gives progress 1.0 and 50 gives 0.5, while values above
	 * 100 give progress above 1.
	 */
	private static final int UPPER_VOLUME_LIMIT = 100;
	
	/**
	 * Changing the age recomputes the minimum exhale duration, which rescales the FET bar and
	 * rewrites the FET checkbox text.
	 */
	private final ObjectProperty<Period> age                         = new SimpleObjectProperty<>(Period.ZERO);
	private final BooleanProperty        startOfTestOk               = new SimpleBooleanProperty();
	private final ObjectProperty<Duration> forcedExpirationTime      = new SimpleObjectProperty<>(Duration.ZERO);
	private final BooleanProperty        forcedExpirationTimeOk      = new SimpleBooleanProperty();
	/**
	 * The label divides this value by 1000 and shows three decimals in liters; for example 1500
	 * shows as 1.500.
	 */
	private final IntegerProperty        endOfTestVolume             = new SimpleIntegerProperty();
	private final BooleanProperty        endOfTestVolumeOk           = new SimpleBooleanProperty();
	
	
	// Constructors --------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public TestCriteriaPane() {
		// A single binding that the FET bar and the FET checkbox text share, so both follow a
		// change of age together.
		ObjectBinding<Duration> minExhaleDuration = Bindings.createObjectBinding(() -> SpirometryUtils.getMinExhale(age.get() )
																							  , age);
		
		// Rows are added in a fixed order: title, start of test, FET, end-of-test volume.
		int rowIdx = 0;
		getStyleClass().add("criteria-grid");
		addRow(rowIdx++, createTitleLabel(I18N.translate(TestCriteriaPane.class,
		                                                 "TestCriteriaPane.TestCriteria.Text")));
		addRow(rowIdx++, new Label(I18N.translate(TestCriteriaPane.class,
		                                          "TestCriteriaPane.StartOfTest.Text")),
		       createStartOfTestCheckBox());
		addRow(rowIdx++, createFETPane(minExhaleDuration), createFETCheckBox(minExhaleDuration));
		addRow(rowIdx, createEndOfTestVolumePane(), createEndOfTestVolumeCheckBox());
	}
	
	/**
	 * The text is bound, so it follows the expression and cannot be set directly while bound.
	 */
	private Label createLabel(StringExpression textExpression){
		Label label = new Label();
		label.textProperty().bind(textExpression);
		return label;
	}
	
	private CheckBox createStartOfTestCheckBox() {
		CheckBox checkBox = new CheckBox(I18N.translate(TestCriteriaPane.class, "TestCriteriaPane.StartOfTestCriteria.Text"));
		checkBox.setId("StartOfTestCheckBox");
		// Disabled so that the user cannot toggle it; its state comes only from startOfTestOk.
		checkBox.setDisable(true);
		checkBox.selectedProperty().bind(startOfTestOk);
		return checkBox;
	}
	
	private StackPane createFETPane(ObjectBinding<Duration> minExhaleDuration) {
		// Converts the FET to seconds for the one-decimal label; for example 2500 ms becomes 2.5.
		DoubleBinding fetInSeconds = Bindings.createDoubleBinding(() -> forcedExpirationTime.get().toMillis() / 1000.0,
		                                                          forcedExpirationTime);
		return new StackPane(createFETProgressBar(minExhaleDuration),
		                     createLabel(Bindings.format("%,.1f [%s]",
		                                                 fetInSeconds,
		                                                 EUnit.Second.getAcronym())));
	}
	
	private ProgressBar createFETProgressBar(ObjectBinding<Duration> minExhaleDuration) {
		ProgressBar progressBar = new ProgressBar();
		// A maximum width of Integer.MAX_VALUE lets the bar stretch across the whole StackPane
		// cell.
		progressBar.setMaxWidth(Integer.MAX_VALUE);
		// The ok style reflects forcedExpirationTimeOk at the moment the progress changes. The
		// style is recomputed only on a progress change, not when the flag alone changes.
		progressBar.progressProperty().addListener(( observable
				                                   , oldValue
				                                   , newValue ) -> progressBar.pseudoClassStateChanged(OK, forcedExpirationTimeOk.get()));
		progressBar.progressProperty().bind(
				Bindings.createDoubleBinding(() -> forcedExpirationTime.get().toMillis() / (minExhaleDuration.get().toMillis() * 1.0),
				                             forcedExpirationTime,
				                             minExhaleDuration));
		return progressBar;
	}
	
	private CheckBox createFETCheckBox(ObjectBinding<Duration> minExhaleDuration) {
		CheckBox checkBox = new CheckBox();
		checkBox.setId("ForcedExpirationTimeCheckBox");
		checkBox.textProperty().bind(
				Bindings.createStringBinding(() -> I18N.translate(TestCriteriaPane.class,
												   "TestCriteriaPane.ForcedExpirationTimeCriteria.Text",
												   minExhaleDuration.get().getSeconds()),
										  minExhaleDuration));
		checkBox.setDisable(true);
		checkBox.selectedProperty().bind(forcedExpirationTimeOk);
		return checkBox;
	}
	
	private StackPane createEndOfTestVolumePane() {
		ProgressBar eotVolumeProgressBar = createEndOfTestVolumeProgressBar();
		// Stacks the bar at the bottom, then the threshold line, and puts the text label on top.
		return new StackPane(eotVolumeProgressBar,
		                     createEndOfTestVolumeThresholdLine(eotVolumeProgressBar),
		                     createLabel(Bindings.format("%,.3f [%s]",
		                                                 endOfTestVolume.divide(1000.0),
		                                                 EUnit.Liter.getAcronym())));
	}
	
	private ProgressBar createEndOfTestVolumeProgressBar() {
		ProgressBar progressBar = new ProgressBar();
		progressBar.setMaxWidth(Integer.MAX_VALUE);
		progressBar.progressProperty().addListener(( observable
				                                   , oldValue
				                                   , newValue ) -> progressBar.pseudoClassStateChanged(OK, endOfTestVolumeOk.get()));
		progressBar.progressProperty().bind(
				Bindings.createDoubleBinding(() -> endOfTestVolume.get() * 1.0 / (double)UPPER_VOLUME_LIMIT,
				                             endOfTestVolume));
		return progressBar;
	}
	
	private Line createEndOfTestVolumeThresholdLine(ProgressBar eotVolumeProgressBar){
		// 25 / 100.0 gives 0.25, so the marker sits at a quarter of the bar width.
		double linePosition = NO_VOLUME_THRESHOLD / (double)UPPER_VOLUME_LIMIT;
		Line line = new Line();
		line.getStyleClass().add("eotv-threshold-line");
		// Unmanaged, so the StackPane neither sizes nor centres the line; its coordinates come
		// only from the bindings to the bar's position.
		line.setManaged(false);
		line.startXProperty().bind(eotVolumeProgressBar.layoutXProperty().add(eotVolumeProgressBar.widthProperty().multiply(linePosition)));
		// The line reaches 5 px above the bar and, through the end y binding, 5 px below it.
		line.startYProperty().bind(eotVolumeProgressBar.layoutYProperty().subtract(5));
		// The end x follows the start x, which keeps the line vertical.
		line.endXProperty().bind(line.startXProperty());
		line.endYProperty().bind(eotVolumeProgressBar.layoutYProperty().add(eotVolumeProgressBar.heightProperty()).add(5));
		return line;
	}
	
	private CheckBox createEndOfTestVolumeCheckBox() {
		CheckBox endOfTestVolumeCheckBox = new CheckBox(I18N.translate(TestCriteriaPane.class,
		                                                               "TestCriteriaPane.EndOfTestVolumeCriteria.Text"));
		endOfTestVolumeCheckBox.setId("EndOfTestVolumeCheckBox");
		endOfTestVolumeCheckBox.setDisable(true);
		endOfTestVolumeCheckBox.selectedProperty().bind(endOfTestVolumeOk);
		return endOfTestVolumeCheckBox;
	}
	
	public ObjectProperty<Period> ageProperty() { return age; }
	
	public BooleanProperty startOfTestOkProperty() { return startOfTestOk; }
	
	public ObjectProperty<Duration> forcedExpirationTimeProperty() { return forcedExpirationTime; }
	
	public BooleanProperty forcedExpirationTimeOkProperty() { return forcedExpirationTimeOk; }
	
	public IntegerProperty endOfTestVolumeProperty() { return endOfTestVolume; }
	
	public BooleanProperty endOfTestVolumeOkProperty() { return endOfTestVolumeOk; }
	
	/**
	 * The title-label style class lets CSS style the title row.
	 */
	private Label createTitleLabel(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("title-label");
		return label;
	}
}
