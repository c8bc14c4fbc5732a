/*
 * Draws a CCAA result section: optional top and bottom rules, a bold translated title, a
 * two-column block of three labels and values, and the latest interpretation's translated advice
 * text. The three values come from the latest measurement set of the report's recording model.
 * Each value prints as "--" when the set has no entry for it. The advice text comes from the
 * recording's latest interpretation, wrapped by getAdvise. draw runs the steps in a fixed order,
 * and each text step opens and closes its own text block at an absolute position.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.InterpretationTranslator;
import ch.schiller.reporting.helper.StringWrapper;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CCAAInterpretationBody extends AbstractReportComponent {
    /**
     * Maximum line length handed to StringWrapper when wrapping the advice text; drawCCAAAdvise
     * passes it to getAdvise.
     */
    private static final int ADVISE_WRAP_LENGTH = 100;
    /**
     * Vertical offsets above getAbsY() for the title, the first parameter row and the first advice
     * line.
     */
    private static final float TITLE_Y = 122F;
    private static final float PARAMETERS_Y = 111F;
    private static final float ADVISE_Y = 95F;

    public CCAAInterpretationBody(final ReportConfig pConfig) {
        // Fixed bounds of 270 by 150 at a relative origin of 0,0; drawing code places everything
        // through getAbsX/getAbsY plus these offsets.
        super(pConfig, 0F, 0F, 270F, 150F);
    }

    @Override
    public void draw(final IGraphicsContext pContent, final ReportData pReportData) throws IOException {
        // Thermal printouts skip the border rules; all text below is drawn either way.
        if (!getConfig().isThermalPrintout()) {
            drawTopAndBottomBorder(pContent);
        }
        drawCCAATitle(pContent, pReportData);
        drawCCAAParameters(pContent, pReportData);
        drawCCAAAdvise(pContent, pReportData);
    }

    /**
     * Builds two horizontal subpaths across the full width, one at the top edge (absY + height)
     * and one at the bottom edge (absY), and strokes both with a single stroke call.
     */
    private void drawTopAndBottomBorder(final IGraphicsContext pContent) throws IOException {
        pContent.setLineWidth(0.5F);
        pContent.setStrokingColor(Color.BLACK);
        pContent.setLineCapStyle(0); // Butt line cap
        pContent.setLineJoinStyle(0); // Miter line join

        pContent.moveTo(getAbsX(), getAbsY() + getHeight());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
        pContent.moveTo(getAbsX(), getAbsY());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY());
        pContent.stroke();
    }

    /**
     * Writes the translated title in bold 9 pt at TITLE_Y, using the configured locale.
     */
    private void drawCCAATitle(final IGraphicsContext pContent, final ReportData pData) throws IOException {
        pContent.beginText();
        pContent.setNonstrokingColor(Color.BLACK);
        pContent.setTextMatrix(getAbsX(), getAbsY() + TITLE_Y);
        pContent.setLeading(10.8F);
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 9);
        pContent.showText(
                I18N.translate(
                        CCAAInterpretationBody.class, "CCAAInterpretationBody.Title.Text", getConfig().getLocale()
                )
        );
        pContent.endText();
    }

    /**
     * Writes three labels in a left column and their values in a second column 62 units to the
     * right. The cast assumes the recording data is an IRestingEcgReportModel; any other type
     * throws ClassCastException. Label order and value order must stay the same or the rows will
     * be mismatched.
     */
    private void drawCCAAParameters(final IGraphicsContext pContent, final ReportData pData) throws IOException {
        final IRestingEcgReportModel recgModel = (IRestingEcgReportModel)pData.getRecordingData();
        pContent.beginText();
        pContent.setLeading(10.8F);
        pContent.setFont(IGraphicsContext.EFontType.PLAIN, 9);
        pContent.setTextMatrix(getAbsX(), getAbsY() + PARAMETERS_Y);
        pContent.showText(I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.BypassOrStenting"));
        pContent.newLine();
        pContent.showText(I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.TimeOffset"));
        pContent.newLine();
        pContent.showText(I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.STScore"));
        // Resetting the text matrix to PARAMETERS_Y moves the text back up to the first row. The
        // following newLine calls, with the same 10.8 leading, then put each value on its label's
        // baseline. Without this reset, the values would continue below the third label.
        pContent.setTextMatrix(getAbsX() + 62F, getAbsY() + PARAMETERS_Y);
        pContent.showText(getPreviousBypassOrStenting(recgModel));
        pContent.newLine();
        pContent.showText(getTimeInterval(recgModel));
        pContent.newLine();
        pContent.showText(getSTScore(recgModel));
        pContent.endText();
    }

    /**
     * Any nonzero value means yes and zero means no, so 1 and -1 both give the Yes text. A missing
     * measurement gives "--".
     */
    private String getPreviousBypassOrStenting(final IRestingEcgReportModel pRecgModel) {
        final Measurement previousBypassOrStenting = pRecgModel.getLatestMeasurementSet().get(
                ECalculatedSignal.CCAA_PMI_CAB_STENTING
        );

        if (previousBypassOrStenting == null) {
            return "--";
        }

        return previousBypassOrStenting.getValue() != 0
                ? I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.BypassOrStenting.Yes")
                : I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.BypassOrStenting.No");
    }

    private String getTimeInterval(final IRestingEcgReportModel recgModel) {
        final Measurement interval = recgModel.getLatestMeasurementSet().get(
                ECalculatedSignal.CCAA_CHESTPAIN_INTV
        );

        if (interval == null) {
            return "--";
        }

        // Converts the raw value to unscaled resolution and divides it by 3600. The %s conversion
        // prints the double unrounded, so 5400 becomes "1.5", 7200 becomes "2.0" and 1000 becomes
        // "0.2777777777777778", followed by the translated unit.
        return String.format(
                "%s %s",
                interval.getFactor().convertToResolution(EResolution.NONE, interval.getValue()) / 3600.0,
                I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.TimeInterval.Unit")
        );
    }

    private String getSTScore(final IRestingEcgReportModel recgModel) {
        final Measurement intervalMeas = recgModel.getLatestMeasurementSet().get(
                ECalculatedSignal.CCAA_ST_SCORE
        );

        if (intervalMeas == null) {
            return "--";
        }

        // The formatter uses the default locale's number symbols and always shows exactly one
        // fraction digit, so 2.5 and 2.46 both print with one decimal ("2.5").
        final NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        final double stScoreInMicroVolt = intervalMeas.getFactor().convertToResolution(
                EResolution.MICRO, intervalMeas.getValue()
        );
        // Dividing by 100 follows the usual ECG scale of 10 mm per mV, where 100 µV equals 1 mm.
        // For example, 250 µV prints as "2.5" plus the unit.
        final double stScoreInMm = stScoreInMicroVolt / 100;
        return String.format(
                "%s %s",
                formatter.format(stScoreInMm),
                I18N.translate(CCAAInterpretationBody.class, "CCAAInterpretationBody.STScore.Unit")
        );
    }

    /**
     * Writes each wrapped advice line in bold 9 pt, starting at ADVISE_Y and stepping down 10.8
     * per line. An empty list still opens and closes the text block but shows nothing.
     */
    private void drawCCAAAdvise(final IGraphicsContext pContent, final ReportData pData) throws IOException {
        final List<String> interpretationLines = getAdvise(pData.getRecording(), ADVISE_WRAP_LENGTH);

        pContent.beginText();
        pContent.setNonstrokingColor(Color.BLACK);
        pContent.setTextMatrix(getAbsX(), getAbsY() + ADVISE_Y);
        pContent.setLeading(10.8F);
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 9);

        for (int lineNr = 0; lineNr < interpretationLines.size(); lineNr++) {
            pContent.showText(interpretationLines.get(lineNr));
            pContent.newLine();
        }

        pContent.endText();
    }

    /**
     * Returns an empty list when the recording has no latest interpretation. Otherwise it
     * translates the interpretation's alternate document into the configured locale, then splits
     * and wraps the result at pWrapLength characters per line.
     */
    public final List<String> getAdvise(final Recording pRecording, final int pWrapLength) {
        final Interpretation latestInterpretation = pRecording.getLatestInterpretation();
        if (Objects.nonNull(latestInterpretation)) {
            return StringWrapper.splitAndWrapLongLines(
                    InterpretationTranslator.translate(
                            latestInterpretation.getAlternateDocument(),
                            getConfig().getLocale()
                    ),
                    pWrapLength
            );
        } else {
            return Collections.emptyList();
        }
    }
}
