/*
 * Builds a content header node with a header row (heart icon, heart rate, beats-per-minute unit)
 * and a scrollable grid of SA-ECG results. Every value comes from a SaEcgDataProvider that is
 * built from the measurements property alone, with no sample list. A change of measurements
 * rewrites the plain value labels through updateValues. The correlation label instead uses its own
 * binding, which also depends on masterlead and polarity. The grid uses five columns: left-hand
 * captions and values in columns 0 and 1, a separator in column 2, and right-hand captions and
 * values in columns 3 and 4.
 */
package ch.schiller.recording.saecg.analyze;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.saecg.SaEcgDataProvider;
import ch.schiller.ui.contentheader.IContentHeaderNode;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Shows the SA-ECG measurement test.
 *
 */
public final class SaEcgMeasurementNode implements IContentHeaderNode {

	private static final String NO_VALUE = "--"; //$NON-NLS-1$

	private final GridPane gridPane = new GridPane();
	/**
	 * The minimum width equals the preferred width, so the pane is never made narrower than the
	 * grid needs. Together with the disabled horizontal bar, only vertical scrolling remains.
	 */
	private final ScrollPane content = new ScrollPane(gridPane) {
		@Override
		protected double computeMinWidth(final double height) {
			return computePrefWidth(height);
		}
	};

	private final HBox header;

	private final Label hrLabel;

	private final ObjectProperty<IImmutableMeasurementSet> measurements //
			= new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
	/**
	 * Masterlead and polarity start as the undefined values and are read only by the correlation
	 * label's binding.
	 */
	private final ObjectProperty<ESaMasterlead> masterlead //
			= new SimpleObjectProperty<>(ESaMasterlead.Saecg_Lead_Undef);
	private final ObjectProperty<ESaPolarity> polarity //
			= new SimpleObjectProperty<>(ESaPolarity.Saecg_Polarity_Undef);

	private final Label corrTemplateLabel;
	private final Label qrsDurationLabel;
	private final Label acceptedBeatLabel;
	private final Label rejectedBeatLabel;
	private final Label hfDurationLabel;
	private final Label rmsLabel;
	private final Label lasLabel;
	private final Label noiseLabel;

	/**
	 * Creates a new instance.
	 */
	public SaEcgMeasurementNode() {
		super();
		// This listener refreshes only the labels set in updateValues; the correlation label
		// updates itself through its binding.
		measurements.addListener((observable, oldValue, newValue) -> updateValues());
		hrLabel = createMeasurementLabel(null);
		hrLabel.setId("HRLabel"); //$NON-NLS-1$
		header = new HBox(SchillerIconViewFactory.createGlyph(ESchillerIcon.HEART), hrLabel,
				new Label(EUnit.BeatsPerMinute.getAcronym()));

		header.getStyleClass().add("measurement-header"); //$NON-NLS-1$
		content.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

		gridPane.getStyleClass().add("measurement-grid"); //$NON-NLS-1$

		header.setId("SaEcgMeasurementHeader"); //$NON-NLS-1$
		content.setId("SaEcgMeasurementContent"); //$NON-NLS-1$
		final String msUnit = I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Milliseconds.Unit"); //$NON-NLS-1$
		final String uvUnit = I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Microvolt.Unit"); //$NON-NLS-1$
		corrTemplateLabel = createMeasurementLabel(null);
		corrTemplateLabel.setId("CorrTemplateLabel"); //$NON-NLS-1$
		// The binding recomputes when masterlead, polarity or measurements changes, and each
		// evaluation creates a new provider without a sample list.
		corrTemplateLabel.textProperty()
				.bind(Bindings.createStringBinding(() -> new SaEcgDataProvider(null,
						(IMeasurementSet) measurements.get())
						.getCorrelationAsString(masterlead.get(), polarity.get()), masterlead, polarity,
						measurements));
		// Duration values carry the millisecond unit, RMS and noise carry the microvolt unit, and
		// beat counts carry none.
		qrsDurationLabel = createMeasurementLabel(msUnit);
		qrsDurationLabel.setId("QrsDurationLabel"); //$NON-NLS-1$
		acceptedBeatLabel = createMeasurementLabel(null);
		acceptedBeatLabel.setId("AcceptedBeatLabel"); //$NON-NLS-1$
		rejectedBeatLabel = createMeasurementLabel(null);
		rejectedBeatLabel.setId("RejectedBeatLabel"); //$NON-NLS-1$
		hfDurationLabel = createMeasurementLabel(msUnit);
		hfDurationLabel.setId("DurationLabel"); //$NON-NLS-1$
		rmsLabel = createMeasurementLabel(uvUnit);
		rmsLabel.setId("RmsLabel"); //$NON-NLS-1$
		lasLabel = createMeasurementLabel(msUnit);
		lasLabel.setId("LasLabel"); //$NON-NLS-1$
		noiseLabel = createMeasurementLabel(uvUnit);
		noiseLabel.setId("NoiseLabel"); //$NON-NLS-1$

		// The grid can be filled only after every label exists. updateValues then fills in the
		// initial texts, because the listener fires only on later changes.
		initializeView();

		updateValues();

	}

	@Override
	public HBox getHeader() {
		return header;
	}

	@Override
	public Region getContent() {
		return content;
	}

	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		return measurements;
	}

	public ObjectProperty<ESaMasterlead> masterleadProperty() {
		return masterlead;
	}

	public ObjectProperty<ESaPolarity> polarityProperty() {
		return polarity;
	}

	private void initializeView() {
		// rowIdx moves on after each finished row. Row 0 holds the correlation caption (columns 0
		// to 3) and its value, row 1 is a spacer, row 2 holds the section captions, row 3 holds
		// QRS and HF duration, and rows 4 to 6 hold the beat caption and RMS, accepted beats and
		// LAS, and rejected beats and noise.
		int rowIdx = 0;
		gridPane.add(createHeaderLabel(
				I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.CorrelationTemplate.Text")), 0, //$NON-NLS-1$
				rowIdx, 4, 1);
		gridPane.add(corrTemplateLabel, 4, rowIdx++);
		// The empty label gives row 1 its height, which adds space below the correlation row.
		gridPane.addRow(rowIdx++, new Label()); // add empty row for spacing!

		gridPane.add(
				createHeaderLabel(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.QRSDuration.Text")), //$NON-NLS-1$
				0, rowIdx,
				2, 1);
		gridPane.add(createSeparatorPane(), 2, rowIdx);
		gridPane.add(createHeaderLabel(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Result.Text")), //$NON-NLS-1$
				3, rowIdx++, 2,
				1);
		// addRow puts its five nodes into columns 0 to 4, so the separator lands in column 2 as in
		// the caption row above.
		gridPane.addRow(rowIdx++,
				new Label(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Normal.Text")), //$NON-NLS-1$
				qrsDurationLabel, createSeparatorPane(),
				new Label(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Duration.Text")), //$NON-NLS-1$
				hfDurationLabel);

		gridPane.add(createHeaderLabel(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Beat.Text")), //$NON-NLS-1$
				0, rowIdx,
				2, 1);
		gridPane.add(createSeparatorPane(), 2, rowIdx);
		gridPane.add(new Label(ENumericSignal.SAECG_RMS40MS_RES.getDisplayName()), 3, rowIdx);
		gridPane.add(rmsLabel, 4, rowIdx++);
		gridPane.addRow(rowIdx++,
				new Label(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Accepted.Text")), //$NON-NLS-1$
				acceptedBeatLabel, createSeparatorPane(),
				new Label(ENumericSignal.SAECG_LAS_DURATION_RES.getDisplayName()), lasLabel);
		gridPane.addRow(rowIdx++,
				new Label(I18N.translate(SaEcgMeasurementNode.class, "SaEcgMeasurementNode.Rejected.Text")), //$NON-NLS-1$
				rejectedBeatLabel, createSeparatorPane(),
				new Label(ENumericSignal.SAECG_ESTIMATED_NOISE_RES.getDisplayName()), noiseLabel);
	}

	private void updateValues() {
		// pass null as sample list!
		final SaEcgDataProvider dataProvider = new SaEcgDataProvider(null, (IMeasurementSet) measurements.get());
		// Each label shows the provider's preformatted string; units come from each label's
		// graphic, not from this text.
		hrLabel.setText(dataProvider.getHrAsString());
		qrsDurationLabel.setText(dataProvider.getQrsDurationAsString());
		acceptedBeatLabel.setText(dataProvider.getAcceptedBeatsAsString());
		rejectedBeatLabel.setText(dataProvider.getRejectedBeatsAsString());
		hfDurationLabel.setText(dataProvider.getHfDurationAsString());
		rmsLabel.setText(dataProvider.getRmsAsString());
		lasLabel.setText(dataProvider.getLasDurationAsString());
		noiseLabel.setText(dataProvider.getNoiseAsString());
	}

	/**
	 * A non-blank unit is shown as a small label graphic next to the value. A null or blank unit
	 * leaves the label without a graphic, as for the beat counts.
	 */
	private Label createMeasurementLabel(final String unit) {
		final Label label = new Label();
		label.getStyleClass().add("value-label"); //$NON-NLS-1$
		if (Strings.isNotBlank(unit)) {
			label.setGraphic(new Label(unit));
		}
		return label;
	}

	private Label createHeaderLabel(final String text) {
		final Label label = new Label(text);
		label.getStyleClass().add("header-label"); //$NON-NLS-1$
		return label;
	}

	private Pane createSeparatorPane() {
		final Pane pane = new Pane();
		pane.getStyleClass().add("separator-pane"); //$NON-NLS-1$
		return pane;
	}

}
