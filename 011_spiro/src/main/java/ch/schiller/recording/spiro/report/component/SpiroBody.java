/*
 * Base for the spirometry report body components: it passes fixed geometry values (0, 0, 270, 150)
 * to the base report component and leaves draw to subclasses. Subclasses call getChartData to turn
 * pre and post steps into coloured chart curves and getColumns to turn a filled ReportTableModel
 * into table columns. Both switch on the shared spirometryDataType, so a Pre, Post or PrePost
 * report shows different curves and columns from the same data. Value columns are placed left to
 * right by an offset that grows by 12 per column.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.wave.HSLColor;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.recording.spiro.ESpirometryColumnType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryTableType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.report.component.chart.ChartCurve;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class SpiroBody extends AbstractReportComponent {

	/**
	 * Fixed colours for table headers and trial columns; chart curves get their colours from the
	 * SpirometryUtils HSL values in getColor instead.
	 */
	protected static final Color COLOR_PRE = new Color(0, 88, 253);
	protected static final Color COLOR_POST = new Color(190, 35, 35);
	protected static final Color COLOR_OTHER = new Color(29, 31, 31);
	/**
	 * Chooses which curves and columns appear; any value other than Pre, Post and PrePost yields
	 * empty curve and column lists.
	 */
	protected final ESpirometryDataType spirometryDataType;

	public SpiroBody(final ReportConfig config, final ESpirometryDataType spirometryDataType) {
		super(config, 0.0f, 0.0f, 270.0f, 150.f);
		this.spirometryDataType = spirometryDataType;
	}

	abstract public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException;

	protected List<ReportTable.Column> getColumns(final ReportTableModel reportTableModel) {
		final List<ReportTable.Column> columns = new ArrayList<>();
		// Spalten konfigurieren
		int columnOffset = 45;
		switch (this.spirometryDataType) {
		case PrePost:
			columns.add(createTypeColumn(reportTableModel));
			columns.add(createUnitColumn(reportTableModel));
			columns.add(createRefColumn(reportTableModel));
			columns.add(createLLNColumn(reportTableModel));
			columnOffset += 12;
			columns.add(createPreBestColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPreBestPercentColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPreZScoreColumn(reportTableModel, columnOffset));
			columnOffset = columnOffset + 12;
			columns.add(createPostBestColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPostBestPercentColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPostZScoreColumn(reportTableModel, columnOffset));
			columns.add(createDiffPercentColumn(reportTableModel, columnOffset + 12));
			break;
		case Pre:
			columns.add(createTypeColumn(reportTableModel));
			columns.add(createUnitColumn(reportTableModel));
			columns.add(createRefColumn(reportTableModel));
			columns.add(createLLNColumn(reportTableModel));
			columnOffset += 12;
			columns.add(createPreBestColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPreBestPercentColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPreZScoreColumn(reportTableModel, columnOffset));
			// Pre trial columns follow the pre z-score at 93, 105 and so on; the returned offset
			// is not needed here because nothing is placed after them.
			addPreTrials(reportTableModel, columnOffset, columns);
			break;
		case Post:
			columns.add(createTypeColumn(reportTableModel));
			columns.add(createUnitColumn(reportTableModel));
			columns.add(createRefColumn(reportTableModel));
			columns.add(createLLNColumn(reportTableModel));
			columnOffset += 12;
			columns.add(createPostBestColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPostBestPercentColumn(reportTableModel, columnOffset));
			columnOffset += 12;
			columns.add(createPostZScoreColumn(reportTableModel, columnOffset));
			// The returned offset is the last trial column's, so pre best and diff come after the
			// trials; with two post trials they sit at 117 and 129 after trials at 93 and 105.
			columnOffset = addPostTrials(reportTableModel, columnOffset, columns);
			columnOffset += 12;
			columns.add(createPreBestColumn(reportTableModel, columnOffset));
			columns.add(createDiffPercentColumn(reportTableModel, columnOffset + 12));
			break;
		default:
			break;
		}
		return columns;
	}

	protected List<ChartCurve> getChartData(final ESpirometryTableType spirometryTableType, final EECGSignal signal,
			final Optional<SpirometryData.SpirometryStep> pre, final Optional<SpirometryData.SpirometryStep> post) {
		final List<ChartCurve> chartData = new ArrayList<>();
		// Pre and Post show every trial of their step, with the best trial drawn thick; PrePost
		// shows only the best trial of each step.
		switch (this.spirometryDataType) {
		case Pre:
			if (pre.isPresent()) {
				// The best index, found from the measurement lists, is matched against the index
				// into the sample lists, so both lists must follow the same trial order.
				int bestTrialIdx = SpirometryDataProvider.determineBestTrialIdx(spirometryTableType, pre.get().getMeasurementLists());
				// Trials are added from last to first, so trial 0 ends up last in the returned
				// list.
				for (int curveIdx = pre.get().getSampleLists().size() - 1; curveIdx >= 0; curveIdx--) {
					final float curveWith = bestTrialIdx == curveIdx ? ChartCurve.CURVEWIDTH_THICK : ChartCurve.CURVEWIDTH_NORMAL;
					chartData.add(new ChartCurve(pre.get().getSampleLists().get(curveIdx).getSampleList(signal),
							getColor(SpirometryUtils.PRE_HUE, SpirometryUtils.PRE_SATURATION, SpirometryUtils.PRE_LIGHTNESS, curveIdx, pre.get().getSampleLists().size()), curveWith));
				}
			}
			break;
		case PrePost:
			if (pre.isPresent()) {
				final int bestTrialIdx = SpirometryDataProvider.determineBestTrialIdx(spirometryTableType, pre.get().getMeasurementLists());
				// Passing index 0 and count 1 makes getColor keep the base lightness, so the pre
				// and post best curves use the plain pre and post colours.
				chartData.add(new ChartCurve(pre.get().getSampleLists().get(bestTrialIdx).getSampleList(signal),
						getColor(SpirometryUtils.PRE_HUE, SpirometryUtils.PRE_SATURATION, SpirometryUtils.PRE_LIGHTNESS, 0, 1), ChartCurve.CURVEWIDTH_THICK));
			}
			if (post.isPresent()) {
				final int bestTrialIdx = SpirometryDataProvider.determineBestTrialIdx(spirometryTableType, post.get().getMeasurementLists());
				chartData.add(new ChartCurve(post.get().getSampleLists().get(bestTrialIdx).getSampleList(signal),
						getColor(SpirometryUtils.POST_HUE, SpirometryUtils.POST_SATURATION, SpirometryUtils.POST_LIGHTNESS, 0, 1), ChartCurve.CURVEWIDTH_THICK));
			}
			break;
		case Post:
			if (post.isPresent()) {
				final int bestTrialIdx = SpirometryDataProvider.determineBestTrialIdx(spirometryTableType, post.get().getMeasurementLists());
				for (int curveIdx = post.get().getSampleLists().size() - 1; curveIdx >= 0; curveIdx--) {
					final float curveWith = bestTrialIdx == curveIdx ? ChartCurve.CURVEWIDTH_THICK : ChartCurve.CURVEWIDTH_NORMAL;
					chartData.add(new ChartCurve(post.get().getSampleLists().get(curveIdx).getSampleList(signal),
							getColor(SpirometryUtils.POST_HUE, SpirometryUtils.POST_SATURATION, SpirometryUtils.POST_LIGHTNESS, curveIdx, post.get().getSampleLists().size()), curveWith));
				}
			}
			break;
		default:
			break;
		}
		return chartData;
	}

	/**
	 * Returns the measurement in base units by converting it to milli resolution and dividing by
	 * 1000, so 3200 milli gives 3.2; a null measurement gives null.
	 */
	protected Float convert(final Measurement measurement) {
		if (Objects.nonNull(measurement)) {
			return measurement.convert(EResolution.MILLI).getValue() / 1000.0f;
		}
		return null;
	}

	/**
	 * Liefert die Farbe der Messreihe zurück
	 * 
	 * @param h   Basis HUE
	 * @param s   Basis Saturation
	 * @param l   Basis Lightness
	 * @param idx Index der Messreihe (Gradation/Aufhellung der Farbe)
	 * @param max Max Anzahl Messreihen (Gradation/Aufhellung der Farbe)
	 * @return Color der Messreihe
	 */
	private Color getColor(final int h, final int s, double l, final int idx, final int max) {
		// Animiere Luminance
		double stepSize = 0.0d;
		// With more than one trial the lightness first drops by LIGHTNESS_DELTA and then rises by
		// 50/(max-1) per index, so the last trial ends 50 above the darkened base. For base 50 and
		// three trials: index 0 gets 50-D, index 1 gets 75-D, index 2 gets 100-D. With one trial
		// or none the base is used as given.
		if (max > 1) {
			l = l - SpirometryUtils.LIGHTNESS_DELTA; // Basis Farben etwas dunkler
			stepSize = 50.0d / (max - 1); // 50 -> Verstearkunngsfaktor
			for (int i = 0; i < idx; i++) {
				l = l + stepSize;
			}
		}
		// The cast truncates the lightness, so 62.9 becomes 62.
		return new Color(HSLColor.convertHSLtoARGB(h, s, (int) l));
	}

	/**
	 * Adds one red column for each post trial and returns the offset of the last one added, or the
	 * input offset if none were added.
	 */
	private int addPostTrials(final ReportTableModel reportTableModel, int columnOffset, final List<ReportTable.Column> columns) {
		int trialNumber = 1;
		// EnumSet iterates in the enum's declaration order. The loop stops at the first trial with
		// no values, so trials after a gap are never shown.
		for (final ESpirometryColumnType spirometryColumnType : EnumSet.of(ESpirometryColumnType.PostTrial1, ESpirometryColumnType.PostTrial2,
				ESpirometryColumnType.PostTrial3, ESpirometryColumnType.PostTrial4, ESpirometryColumnType.PostTrial5)) {
			final Map<ENumericSignal, Float> preTrial1 = reportTableModel.getAllValues(spirometryColumnType);
			if (Objects.nonNull(preTrial1)) {
				Color color = COLOR_POST;
				columnOffset += 12;
				columns.add(createTrialColumn(preTrial1, color, columnOffset, trialNumber++));
			} else {
				break;
			}
		}
		return columnOffset;
	}

	private int addPreTrials(final ReportTableModel reportTableModel, int columnOffset, final List<ReportTable.Column> columns) {
		int trialNumber = 1;
		// Same scheme as addPostTrials for pre trials in the pre colour: numbering starts at 1 and
		// stops at the first missing trial.
		for (final ESpirometryColumnType spirometryColumnType : EnumSet.of(ESpirometryColumnType.PreTrial1, ESpirometryColumnType.PreTrial2,
				ESpirometryColumnType.PreTrial3, ESpirometryColumnType.PreTrial4, ESpirometryColumnType.PreTrial5)) {
			final Map<ENumericSignal, Float> preTrial1 = reportTableModel.getAllValues(spirometryColumnType);
			if (Objects.nonNull(preTrial1)) {
				Color color = COLOR_PRE;
				columnOffset += 12;
				columns.add(createTrialColumn(preTrial1, color, columnOffset, trialNumber++));
			} else {
				break;
			}
		}
		return columnOffset;
	}

	/**
	 * Bold row labels, one per signal in the model's signal map order, translated for the report
	 * locale.
	 */
	private ReportTable.Column createTypeColumn(final ReportTableModel reportTableModel) {
		final ReportTable.Column column = ReportTable.createColumn("", Color.BLACK, 0, EReportAlign.LEFT, IGraphicsContext.EFontType.BOLD);
		for (final ENumericSignal signal : reportTableModel.getSignals().keySet()) {
			column.addValue(EnumTranslator.translate(signal, getConfig().getLocale()));
		}
		return column;
	}

	private ReportTable.Column createUnitColumn(final ReportTableModel reportTableModel) {
		// One bracketed unit acronym per signal, read from the same map so it lines up row by row
		// with the type column.
		final ReportTable.Column column = ReportTable.createColumn("", Color.BLACK, 18, EReportAlign.LEFT, IGraphicsContext.EFontType.PLAIN);
		for (final EUnit unit : reportTableModel.getSignals().values()) {
			column.addValue("[" + unit.getAcronym(getConfig().getLocale()) + "]");
		}
		return column;
	}

	private ReportTable.Column createRefColumn(final ReportTableModel reportTableModel) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.Ref.getDisplayText(), COLOR_OTHER, 35, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		// Rows follow the iteration order of the map getAllValues returns; they match the label
		// rows only if that map lists the signals in the same order.
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.Ref).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createLLNColumn(final ReportTableModel reportTableModel) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.LLN.getDisplayText(), COLOR_OTHER, 45, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.LLN).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPreBestColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.Pre.getDisplayText(), COLOR_PRE, offset, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.Pre).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPreBestPercentColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.PrePercent.getDisplayText(), COLOR_PRE, offset,
				EReportAlign.RIGHT, IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.PrePercent).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPostBestColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.Post.getDisplayText(), COLOR_POST, offset, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.Post).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPostBestPercentColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.PostPercent.getDisplayText(), COLOR_POST, offset,
				EReportAlign.RIGHT, IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.PostPercent).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createDiffPercentColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.Diff.getDisplayText(), COLOR_OTHER, offset, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.Diff).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPreZScoreColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.PreZScore.getDisplayText(), COLOR_PRE, offset,
				EReportAlign.RIGHT, IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.PreZScore).values()) {
			column.addValue(value);
		}
		return column;
	}

	private ReportTable.Column createPostZScoreColumn(final ReportTableModel reportTableModel, final float offset) {
		final ReportTable.Column column = ReportTable.createColumn(ESpirometryColumnType.PostZScore.getDisplayText(), COLOR_POST, offset,
				EReportAlign.RIGHT, IGraphicsContext.EFontType.PLAIN);
		for (final Float value : reportTableModel.getAllValues(ESpirometryColumnType.PostZScore).values()) {
			column.addValue(value);
		}
		return column;
	}

	/**
	 * The header is the translated trial text followed by the 1-based trial number; values come in
	 * the iteration order of the given map.
	 */
	private ReportTable.Column createTrialColumn(final Map<ENumericSignal, Float> signals, final Color color, final float offset, final int number) {
		final ReportTable.Column column = ReportTable.createColumn(
				I18N.translate(SpiroBody.class, "measurements.trial.text", getConfig().getLocale()) + " " + number, color, offset, EReportAlign.RIGHT,
				IGraphicsContext.EFontType.PLAIN);
		for (final Map.Entry<ENumericSignal, Float> entry : signals.entrySet()) {
			column.addValue(entry.getValue());
		}
		return column;
	}

}
