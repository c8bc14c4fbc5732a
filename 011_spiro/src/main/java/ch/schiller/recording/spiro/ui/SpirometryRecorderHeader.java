/*
 * Builds a one-row header with a trial title, the measurement standard and the normals, the last
 * two separated by a "|" label. Callers set the step type, standard, normals and post-mode
 * properties. onResume binds the three labels to those properties and to the model's six sample
 * lists, and onPause releases the bindings again. The title shows PRE or POST and the number of
 * the next trial for the current step, which is the count of samples already recorded for that
 * step plus one.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.EnumStringConverter;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.fx.components.FTBindings;
import ch.schiller.recording.spiro.ISpirometryModel;
import ch.schiller.recording.ui.acquire.IRecorderHeader;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Displays the header of a spirometry measurement.
 */
public final class SpirometryRecorderHeader extends HBox implements IRecorderHeader {
	
	/**
	 * Starts as InvalidStepType, which createTitleLabel rejects with an IllegalStateException, so
	 * a valid step type has to be set before the title is computed.
	 */
	private final ObjectProperty<ESpirometryStepType> stepType = new SimpleObjectProperty<>(ESpirometryStepType.InvalidStepType);
	private final ObjectProperty<ESpirometryStandard> measurementStandard = new SimpleObjectProperty<>(ESpirometryStandard.Undefined);
	private final ObjectProperty<ESpirometryNormals> normals = new SimpleObjectProperty<>(ESpirometryNormals.Undefined);
	/**
	 * False selects the "PRE" title text and true selects "POST".
	 */
	private final BooleanProperty postMode = new SimpleBooleanProperty();
	private final Label titleLabel = new Label();
	private final Label measurementStandardLabel = new Label();
	private final Label normalsLabel = new Label();
	/**
	 * Supplies the six observable sample lists that act both as dependencies of the title binding
	 * and as the source of the trial counts.
	 */
	private final ISpirometryModel dataModel;
	
	
	// Constructors --------------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 *
	 * @param dataModel the data model
	 */
	public SpirometryRecorderHeader(ISpirometryModel dataModel) {
		// The model is only stored here and its lists are read only from onResume onward.
		this.dataModel = dataModel;
			
		// These style classes hook the header into the stylesheets for the online view.
		getStyleClass().addAll("spirometry-recorder-header", "onlineview-header");
		
		titleLabel.setId("TitleLabel");
		titleLabel.getStyleClass().add("title-label");
		measurementStandardLabel.setId("MeasurementStandardLabel");
		measurementStandardLabel.getStyleClass().add("standard-label");
		normalsLabel.setId("NormalsLabel");
		normalsLabel.getStyleClass().add("normals-label");
		
		// The title label takes all spare horizontal space, which pushes the standard and normals
		// labels to the right end of the row.
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		getChildren().addAll( titleLabel
							, measurementStandardLabel
							, new Label("|")
							, normalsLabel);
	}
	
	
	// IRecorderHeader -----------------------------------------------------------------------------		
	
	@Override
	public Node getNode() {
		// The header is its own node, so the recorder can place this HBox directly.
		return this;
	}
	
	public ObjectProperty<ESpirometryStepType> stepTypeProperty() { return stepType; }
	
	public ObjectProperty<ESpirometryStandard> measurementStandardProperty() { return measurementStandard; }
	
	public ObjectProperty<ESpirometryNormals> normalsProperty() { return normals; }
	
	public BooleanProperty postModeProperty() { return postMode; }
	
	@Override
	public void onResume() {
		// The title recomputes whenever the step type, the post mode or any of the six sample lists
		// change. It is bound only while resumed, and onPause releases it.
		titleLabel.textProperty().bind(
				Bindings.createStringBinding( this::createTitleLabel
										    , stepType
										    , postMode
										    , dataModel.getPreFvcSamples()
										    , dataModel.getPostFvcSamples()
										    , dataModel.getPreSvcSamples()
										    , dataModel.getPostSvcSamples()
										    , dataModel.getPreMvvSamples()
										    , dataModel.getPostMvvSamples()));
		// Shows the current standard enum as text through an EnumStringConverter for
		// ESpirometryStandard.
		FTBindings.bind(measurementStandardLabel.textProperty(),
		     measurementStandard,
		     new EnumStringConverter<>(ESpirometryStandard.class));
		FTBindings.bind(normalsLabel.textProperty(),
		     normals,
		     new EnumStringConverter<>(ESpirometryNormals.class));
	}
	
	@Override
	public void onPause() {
		// Releasing all three bindings detaches the labels from the properties and from the model
		// lists while paused, and each label keeps the last text it showed.
		titleLabel.textProperty().unbind();
		measurementStandardLabel.textProperty().unbind();
		normalsLabel.textProperty().unbind();
	}
		
	
	// Private methods -----------------------------------------------------------------------------
	
	private String createTitleLabel() {
		int preFvcTrialCount  = dataModel.getPreFvcSamples().size();
		int postFvcTrialCount = dataModel.getPostFvcSamples().size();
		int preSvcTrialCount = dataModel.getPreSvcSamples().size();
		int postSvcTrialCount = dataModel.getPostSvcSamples().size();
		int preMvvTrialCount = dataModel.getPreMvvSamples().size();
		int postMvvTrialCount = dataModel.getPostMvvSamples().size();
		// Starts at one so that the title names the next trial, not the last one; for example
		// Pre_SVC with two recorded samples gives 3.
		int trialNumber = 1;
		
		// Only the six pre and post step types are accepted, and any other value throws, including
		// the initial InvalidStepType.
		switch(stepType.get()) {
			case Pre_FVC:
				trialNumber += preFvcTrialCount;
				break;
			case Post_FVC:
				trialNumber += postFvcTrialCount;
				break;
			case Pre_SVC:
				trialNumber += preSvcTrialCount;
				break;
			case Post_SVC:
				trialNumber += postSvcTrialCount;
				break;
			case Pre_MVV:
				trialNumber += preMvvTrialCount;
				break;
			case Post_MVV:
				trialNumber += postMvvTrialCount;
				break;
			default:
				throw new IllegalStateException("Invalid step type: " + stepType);
		}
		
		// The mode text depends only on postMode and is independent of the prefix in the step
		// type's name.
		String mode = postMode.get() ? "POST" : "PRE";
		// The translation receives the mode and the trial number as arguments, for example "PRE"
		// and 3.
		return I18N.translate(SpirometryRecorderHeader.class,
		                      "SpirometryRecorderHeader.Trial.Text",
		                      mode, trialNumber);
	}
}
