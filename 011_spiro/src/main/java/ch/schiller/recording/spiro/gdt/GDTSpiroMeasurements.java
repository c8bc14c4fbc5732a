/*
 * Turns one spirometry report model into GDT output in two forms: a fixed-width text table and a
 * list of repeating test-parameter fields. The constructor gathers whichever pre/post FVC, SVC and
 * MVV steps the model has into a SpirometryDataProvider. Both outputs then read each
 * EGDTSpiroMeasurement through getFloatValue and render it with formatValue. Missing or non-finite
 * values become a dash in the table and are left out of the field list entirely.
 */
package ch.schiller.recording.spiro.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.gdt.message.formatter.AbstractGDTMeasurementFormatter;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.report.ISpiroReportModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

public final class GDTSpiroMeasurements extends AbstractGDTMeasurementFormatter {

	/**
	 * Shown in a table cell whenever a value is absent or not finite, so every row keeps eight
	 * columns.
	 */
	private static final String INVALID_VALUE = "-";
	private static final String DELIMITER_LINE = "------------------------------------------------------------\n";
	private static final String HEADER_LINE_FORMAT = "                          %1$-10s           %2$-10s\n";
	/**
	 * Eight columns: an 11-wide left-aligned name, a 7-wide unit and six 6-wide right-aligned
	 * values. A longer text is not cut, so it pushes the rest of that line to the right.
	 */
	private static final String TABLE_LINE_FORMAT = "%1$-11s%2$7s %3$6s %4$6s %5$6s %6$6s %7$6s %8$6s\n";
	/**
	 * Shared by the data provider and the PEF table row, so the unit shown in brackets matches the
	 * unit the PEF values are computed in.
	 */
	private static final EUnit PEF_UNIT = EUnit.LiterPerSecond;

	private final SpirometryDataProvider dataProvider;

	public GDTSpiroMeasurements(ISpiroReportModel reportModel) {
		// EnumMap keeps step types in enum order; a step the model lacks is simply absent as a key
		// rather than mapped to null.
		Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);

		reportModel.getPreFVC().ifPresent((step) -> stepMap.put(ESpirometryStepType.Pre_FVC, step));
		reportModel.getPostFVC().ifPresent((step) -> stepMap.put(ESpirometryStepType.Post_FVC, step));
		reportModel.getPreSVC().ifPresent((step) -> stepMap.put(ESpirometryStepType.Pre_SVC, step));
		reportModel.getPostSVC().ifPresent((step) -> stepMap.put(ESpirometryStepType.Post_SVC, step));
		reportModel.getPreMVV().ifPresent((step) -> stepMap.put(ESpirometryStepType.Pre_MVV, step));
		reportModel.getPostMVV().ifPresent((step) -> stepMap.put(ESpirometryStepType.Post_MVV, step));

		// Built once per report model and reused for every lookup, so the table and the field list
		// read the same numbers.
		dataProvider = new SpirometryDataProvider(reportModel.getReferenceMeasurements(),
				reportModel.getLowerLimitMeasurements(), stepMap, ESpirometryReportType.Best, PEF_UNIT);
	}

	/**
	 * Rows follow a fixed order, and each passes six measurements in the header's column order:
	 * predicted, pre best, pre deviation, post best, post deviation, change. Swapping two
	 * arguments would put values under the wrong heading.
	 */
	protected String createFormattedTable() {
		StringBuilder tableText = new StringBuilder();
		// The Formatter appends into tableText, and its toString at the end returns that
		// accumulated text.
		Formatter tableFormatter = new Formatter(tableText);

		// Tabellenkopf
		addTableHeader(tableFormatter);

		// Tabellenzeilen
		String title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.FVC");
		addTableLine(tableFormatter, title, EUnit.Liter, EGDTSpiroMeasurement.PREDFVC, EGDTSpiroMeasurement.PREFVC,
				EGDTSpiroMeasurement.RLPRDFVC, EGDTSpiroMeasurement.POSTFVC, EGDTSpiroMeasurement.RLPODFVC,
				EGDTSpiroMeasurement.CHNGDFVC);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.FEV10");
		addTableLine(tableFormatter, title, EUnit.Liter, EGDTSpiroMeasurement.PREDFEV1, EGDTSpiroMeasurement.PREFEV1,
				EGDTSpiroMeasurement.RLPRFEV1, EGDTSpiroMeasurement.POSTFEV1, EGDTSpiroMeasurement.RLPOFEV1,
				EGDTSpiroMeasurement.CHNGFEV1);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.FEV10_FVC");
		addTableLine(tableFormatter, title, EUnit.Percent, EGDTSpiroMeasurement.PREDF1FV, EGDTSpiroMeasurement.PREF1FV,
				EGDTSpiroMeasurement.RLPRF1FV, EGDTSpiroMeasurement.POSTF1FV, EGDTSpiroMeasurement.RLPOF1FV,
				EGDTSpiroMeasurement.CHNGF1FV);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.FEV10_VC");
		addTableLine(tableFormatter, title, EUnit.Percent, EGDTSpiroMeasurement.PREDF1SV, EGDTSpiroMeasurement.PREF1SV,
				EGDTSpiroMeasurement.RLPRF1SV, EGDTSpiroMeasurement.POSTF1SV, EGDTSpiroMeasurement.RLPOF1SV,
				EGDTSpiroMeasurement.CHNGF1SV);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.PEF");
		addTableLine(tableFormatter, title, PEF_UNIT, EGDTSpiroMeasurement.PREDPEF, EGDTSpiroMeasurement.PREPEF,
				EGDTSpiroMeasurement.RLPRPEF, EGDTSpiroMeasurement.POSTPEF, EGDTSpiroMeasurement.RLPOPEF,
				EGDTSpiroMeasurement.CHNGPEF);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.MEF75");
		addTableLine(tableFormatter, title, EUnit.LiterPerSecond, EGDTSpiroMeasurement.PREDMF75,
				EGDTSpiroMeasurement.PREMF75, EGDTSpiroMeasurement.RLPRMF75, EGDTSpiroMeasurement.POSTMF75,
				EGDTSpiroMeasurement.RLPOMF75, EGDTSpiroMeasurement.CHNGMF75);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.MEF50");
		addTableLine(tableFormatter, title, EUnit.LiterPerSecond, EGDTSpiroMeasurement.PREDMF50,
				EGDTSpiroMeasurement.PREMF50, EGDTSpiroMeasurement.RLPRMF50, EGDTSpiroMeasurement.POSTMF50,
				EGDTSpiroMeasurement.RLPOMF50, EGDTSpiroMeasurement.CHNGMF50);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.MEF25");
		addTableLine(tableFormatter, title, EUnit.LiterPerSecond, EGDTSpiroMeasurement.PREDMF25,
				EGDTSpiroMeasurement.PREMF25, EGDTSpiroMeasurement.RLPRMF25, EGDTSpiroMeasurement.POSTMF25,
				EGDTSpiroMeasurement.RLPOMF25, EGDTSpiroMeasurement.CHNGMF25);

		title = I18N.translate(GDTSpiroMeasurements.class, "SpiroExport.TableHeader.SVC");
		addTableLine(tableFormatter, title, EUnit.Liter, EGDTSpiroMeasurement.PREDSVC, EGDTSpiroMeasurement.PRESVC,
				EGDTSpiroMeasurement.RLPRSVC, EGDTSpiroMeasurement.POSTSVC, EGDTSpiroMeasurement.RLPOSVC,
				EGDTSpiroMeasurement.CHNGSVC);

		// fertige Tabelle
		return tableFormatter.toString();
	}

	private void addTableHeader(Formatter tableFormatter) {
		String preTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.PRE.Title");
		String postTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.POST.Title");
		String nameTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Name.Title");
		String unitTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Unit.Title");
		String predTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Predicted.Title");
		String bestTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Best.Title");
		String devTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Deviation.Title");
		String changeTitle = I18N.translate(GDTSpiroMeasurements.class, "PreformattedTable.Column.Change.Title");

		// Spaltenheader
		tableFormatter.format(DELIMITER_LINE);
		// Places the pre and post group titles above the value columns; the pre title starts at
		// column 26, where the pre best column begins.
		tableFormatter.format(HEADER_LINE_FORMAT, preTitle, postTitle);
		// The best and deviation titles are reused for both the pre and post groups.
		tableFormatter.format(TABLE_LINE_FORMAT, nameTitle, unitTitle, predTitle, bestTitle, devTitle, bestTitle,
				devTitle, changeTitle);
		tableFormatter.format(DELIMITER_LINE);
	}

	private void addTableLine(Formatter tableFormatter, String name, EUnit unit,
			EGDTSpiroMeasurement... measurements) {
		// Capacity is the measurement count plus the name and unit cells, matching the eight
		// arguments TABLE_LINE_FORMAT expects when six measurements are given.
		List<Object> parameters = new ArrayList<>(measurements.length + 2);
		parameters.add(name);
		// The unit cell is the translated acronym wrapped in brackets, taken from the unit
		// argument and not from the measurements.
		parameters.add(String.format("[%s]", EnumTranslator.translate(unit, "Acronym")));

		for (EGDTSpiroMeasurement measurement : measurements) {
			parameters.add(formatValue(measurement, getFloatValue(measurement)));
		}

		tableFormatter.format(TABLE_LINE_FORMAT, parameters.toArray());
	}

	/**
	 * Iterates all constants in declaration order and writes a group of four fields (ID, name,
	 * value, unit) only for those with a usable value, so absent measurements leave no trace in
	 * the message.
	 */
	public void formatAsReoccuringParamFields(GDTMessageFormatter formatter) {
		for (EGDTSpiroMeasurement gdtMeasurement : EGDTSpiroMeasurement.values()) {
			Float value = getFloatValue(gdtMeasurement);

			if (value != null) {
				formatter.addValue(EGDTFieldLabel.TESTPARAM_ID, gdtMeasurement.getId());
				formatter.addValue(EGDTFieldLabel.TESTPARAM_NAME, gdtMeasurement.getName());
				formatter.addValue(EGDTFieldLabel.TESTPARAM_VALUE, formatValue(gdtMeasurement, value));
				formatter.addValue(EGDTFieldLabel.TESTPARAM_UNIT, gdtMeasurement.getUnitName());
			}
		}
	}

	/**
	 * Dispatches on the column type to the matching data-provider query, then returns null for
	 * null, NaN or infinite results, so callers need only one check.
	 */
	private Float getFloatValue(EGDTSpiroMeasurement measurement) {
		Float value;

		switch (measurement.getColumnType()) {
		case Ref:
			value = dataProvider.getReference(measurement.getSignal());
			break;
		case Pre:
			value = dataProvider.getBestPre(measurement.getSignal());
			break;
		case PrePercent:
			value = dataProvider.getBestPreToRefRatio(measurement.getSignal());
			break;
		case Post:
			value = dataProvider.getBestPost(measurement.getSignal());
			break;
		case PostPercent:
			value = dataProvider.getBestPostToRefRatio(measurement.getSignal());
			break;
		case Diff:
			value = dataProvider.calcPrePostRatio(measurement.getSignal());
			break;
		default:
			value = null;
			break;
		}

		return (value != null && Float.isFinite(value)) ? value : null;
	}

	/**
	 * Ratio-flagged measurements use zero decimals and the rest use two, with Formatter rounding
	 * half up: 3.456 becomes 3.46 and 99.5 becomes 100. The decimal separator follows the default
	 * locale.
	 */
	private String formatValue(EGDTSpiroMeasurement measurement, Float value) {
		String stringVal;

		if (value == null) {
			stringVal = INVALID_VALUE;
		} else if (measurement.isRatioValue()) {
			stringVal = String.format("%.0f", value);
		} else {
			stringVal = String.format("%.2f", value);
		}

		return stringVal;
	}

}
