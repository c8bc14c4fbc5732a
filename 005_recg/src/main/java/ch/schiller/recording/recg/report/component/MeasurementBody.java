/*
 * Draws a table of per-lead measurements: a header row of lead names, then sixteen rows in four
 * groups of four separated by blank lines. Each row shows the measurement name and unit, one value
 * per lead, and then the name and unit again near the right edge. The lead order comes from a
 * single-column layout of the report's lead configuration in the configured lead order. Values
 * come from the measurement set given at construction, converted to milli resolution. All rows
 * share one text block opened in draw, plus one TableColumnPosition that each row resets and
 * advances.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.TableColumnPosition;

import java.awt.Color;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

public final class MeasurementBody extends AbstractReportComponent {
    /**
     * "#0.###" keeps at least one integer digit and at most three fraction digits, and drops
     * trailing zeros. Together with the HALF_UP mode set in the constructor, 2.0 prints as "2" and
     * 1.23456 as "1.235".
     */
    private final DecimalFormat decimalFormatFloat = new DecimalFormat("#0.###");
    /**
     * Every table value is read from this set, not from the report data passed to draw.
     */
    private final IImmutableMeasurementSet measurementSet;

    public MeasurementBody(final ReportConfig pConfig, final IImmutableMeasurementSet pMeasurementSet) {
        super(pConfig, 0F, 0F, 270F, 150F);
        measurementSet = pMeasurementSet;
        decimalFormatFloat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public void draw(final IGraphicsContext pContent, final ReportData pReportData) throws IOException {
        final TableColumnPosition tableColumnPosition = new TableColumnPosition(pContent);
        final String unitAmpl = I18N.translate(MeasurementBody.class, "leadmeasurements.ampl.unit", getConfig().getLocale());
        final String unitDur = I18N.translate(MeasurementBody.class, "leadmeasurements.dur.unit", getConfig().getLocale());
        // A one-column layout puts every signal of the lead configuration into column 0, in the
        // configured lead order.
        final LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(pReportData.getLeadConfiguration(), getConfig().getLeadOrder(), 1);
        final List<ISignal> signals = leadSetLayout.getSignalsForColumn(0);

        // The category label is placed at 115, the same height as the middle rule in
        // drawTopBorder, and is drawn even on thermal printouts.
        drawCategoryLabel(pContent, pReportData.getRecordingData().getRecording().getCategory(), 115F);

        if (!getConfig().isThermalPrintout()) {
            drawTopBorder(pContent);
        }

        pContent.beginText();
        pContent.setNonstrokingColor(Color.BLACK);
        pContent.setTextMatrix(getAbsX(), getAbsY());
        pContent.setLeading(9.6F);
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 8);
        // The table starts 100 units above the component's bottom edge, below the 115 divider.
        pContent.newLineAtOffset(0, 100F);

        // header row
        tableColumnPosition.incrementPosition(33);
        // The first lead name sits 33 units in, the same as the 15 + 18 that each value row
        // advances before its first value. Each later name moves another 14 units, so the
        // right-aligned names line up over their value columns.
        for (int index = 0; index < signals.size(); index++) {
            pContent.showText(signals.get(index).getDisplayName(getConfig().getLocale()), EReportAlign.RIGHT);
            tableColumnPosition.incrementPosition(14);
        }
        // Two newLine calls leave a blank line between the header and the first measurement row.
        pContent.newLine();
        pContent.newLine();

        // measurement rows
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.PPOS_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.PNEG_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.Q_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.Q_DUR, unitDur);

        // A blank line separates each group of four measurement rows.
        pContent.newLine();

        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.R_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.R_DUR, unitDur);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.S_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.S_DUR, unitDur);

        pContent.newLine();

        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.RPR_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.RPR_DUR, unitDur);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.SPR_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.SPR_DUR, unitDur);

        pContent.newLine();

        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.J_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.ST_INTEG, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.TPOS_AMPL, unitAmpl);
        drawLeadMeasurements(pContent, tableColumnPosition, signals, ELeadMeasurement.TNEG_AMPL, unitAmpl);

        pContent.endText();
    }

    /**
     * Strokes three full-width rules: along the top edge, at the 115 divider, and along the bottom
     * edge.
     */
    private void drawTopBorder(final IGraphicsContext pContent) throws IOException {
        pContent.setLineWidth(0.5F);
        pContent.setStrokingColor(Color.BLACK);
        pContent.setLineCapStyle(0); // Butt line cap
        pContent.setLineJoinStyle(0); // Miter line join

        pContent.moveTo(getAbsX(), getAbsY() + getHeight());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
        pContent.moveTo(getAbsX(), getAbsY() + 115F);
        pContent.lineTo(getAbsX() + getWidth(), getAbsY() + 115F);
        pContent.moveTo(getAbsX(), getAbsY());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY());
        pContent.stroke();
    }

    /**
     * Writes one row inside the caller's open text block: the bold name, then the bracketed unit
     * right-aligned 15 further, then the plain values from 33 onward, 14 apart. With 12 leads, the
     * last value is at 33 + 11 × 14 = 187. The name and unit are then repeated from 255. The
     * closing newLine sets up the next call's row.
     */
    private void drawLeadMeasurements(final IGraphicsContext pContent, final TableColumnPosition pCellPos, final List<ISignal> pSignals, final ELeadMeasurement pLeadMeas, final String pMeasUnit) throws IOException {
        pCellPos.reset();
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 8);
        pContent.showText(EnumTranslator.translate(pLeadMeas, getConfig().getLocale()));
        pCellPos.incrementPosition(15);
        pContent.showText("[" + pMeasUnit + "]", EReportAlign.RIGHT);
        pContent.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        pCellPos.incrementPosition(18);

        for (int index = 0; index < pSignals.size(); index++) {
            // Maps the lead to this measurement's signal; a lead the set has no entry for shows as
            // "-".
            final Measurement measurement = measurementSet.get(pLeadMeas.getSignalForLead(pSignals.get(index)));
            pContent.showText(getMeas(measurement, EResolution.MILLI, decimalFormatFloat), EReportAlign.RIGHT);
            pCellPos.incrementPosition(14);
        }

        pCellPos.reset();
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 8);
        pCellPos.incrementPosition(255);
        pContent.showText(EnumTranslator.translate(pLeadMeas, getConfig().getLocale()));
        pCellPos.incrementPosition(15);
        pContent.showText("[" + pMeasUnit + "]", EReportAlign.RIGHT);

        pContent.newLine();
    }

    /**
     * A null measurement prints "-". Otherwise the value is converted to pResolution and
     * formatted, so 1.5 prints "1.5" and 3.0 prints "3".
     */
    private String getMeas(final Measurement pMeas, final EResolution pResolution, final DecimalFormat pDecimalFormat) {
        return Objects.nonNull(pMeas) ? pDecimalFormat.format(pMeas.getFactor().convertToResolution(pResolution, pMeas.getValue())) : "-";
    }
}
