/*
 * Draws one CSE test result as a report block with three parts: test information on the left, the
 * global interval measurements on the right, and a 12-lead rhythm strip of the test wave data
 * below them. draw calls the three painters in that order, deriving the two column positions from
 * the component's absolute origin and width. Every shown value comes from the shared reportModel
 * field. The ECG part wraps the test wave data in a throwaway RestingEcgReportModel so that the
 * generic RhythmOneColumn component can render it.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cse.report.model.CSERecordingResultReportModel;
import ch.schiller.recording.recg.report.RestingEcgReportModel;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumn;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.io.IOException;
import java.util.Collections;

public class CSERecordingComponent extends AbstractReportComponent {

    /**
     * Set once in the constructor and read by every painter; test name, time, wave data and global
     * measurements all come from here.
     */
    private final CSERecordingResultReportModel reportModel;

    public CSERecordingComponent(ReportConfig config, float relY, CSERecordingResultReportModel reportModel) {
        // The block starts at x 0 and the caller's relY, spans the full page content width and is
        // 80 high.
        super(config, 0, relY, AbstractReportPage.CONTENT_WIDTH_IN_MM, 80);
        this.reportModel = reportModel;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        drawTestInformation(graphics, getAbsX(), getAbsY());
        // The right column starts 2 past the midpoint while both titles are given half the width
        // minus 2, so the left title ends 2 before the midpoint and a 4-unit gap separates the
        // columns.
        drawGlobalMeasurementsTable(graphics, getAbsX() + (getWidth() / 2) + 2, getAbsY());
        drawEcgCurves(graphics, getAbsX(), getAbsY() - 40);
    }

    private void drawTestInformation(IGraphicsContext graphics, float x, float y) throws IOException {
        AbstractReportPage.drawTitle(graphics, I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Section.TestInfo"), x, y, (getWidth() / 2) - 2);

        // Labels and values are written as two separate text blocks so they can use different
        // fonts; both start at y - 11 with leading 15, which keeps each value on the same row as
        // its label.
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.BOLD, 10);
        graphics.setTextMatrix(x, y - 11);

        graphics.setLeading(15);
        graphics.showText(I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Info.Testrun"), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Info.TestTime"), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Info.InputSignal"), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Info.Filters"), EReportAlign.LEFT);

        graphics.endText();

        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // The 35 offset is the room left for the bold labels; a longer translated label would run
        // into its value.
        graphics.setTextMatrix(x + 35, y - 11);

        graphics.setLeading(15);
        graphics.showText(reportModel.getTestName(), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(reportModel.getTestTime().toString(), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(reportModel.getTestWaveDataType().name(), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(reportModel.getTestWaveData().getMetaData().getFilterAsDisplayText(true, getLocale()), EReportAlign.LEFT);

        graphics.endText();
    }

    private void drawGlobalMeasurementsTable(IGraphicsContext graphics, float x, float y) throws IOException {
        AbstractReportPage.drawTitle(graphics, I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.Section.Globals"), x, y, (getWidth() / 2) - 2);

        graphics.beginText();
        graphics.setLeading(15);
        graphics.setFont(IGraphicsContext.EFontType.BOLD, 10);
        graphics.setTextMatrix(x, y - 11);

        graphics.showText(ECalculatedSignal.P_DUR.getDisplayName(getConfig().getLocale()), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(ECalculatedSignal.PQ.getDisplayName(getConfig().getLocale()), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(ECalculatedSignal.QRS.getDisplayName(getConfig().getLocale()), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(ECalculatedSignal.QT.getDisplayName(getConfig().getLocale()), EReportAlign.LEFT);
        // Resetting the text matrix inside the same text block jumps back to the first row, 20 to
        // the right, so the four values line up with the four labels above without a second
        // beginText.
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        graphics.setTextMatrix(x + 20, y - 11);
        graphics.showText(getMeasurementText(ECalculatedSignal.P_DUR), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(getMeasurementText(ECalculatedSignal.PQ), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(getMeasurementText(ECalculatedSignal.QRS), EReportAlign.LEFT);
        graphics.newLine();
        graphics.showText(getMeasurementText(ECalculatedSignal.QT), EReportAlign.LEFT);
        graphics.endText();
    }

    /**
     * Looks up the measurement for the signal and passes its ETM value, norm value and ETM
     * deviance to the translation pattern in that order. Each value is cast to int, which
     * truncates toward zero, so 98.7 prints as 98 and -2.6 as -2.
     */
    private String getMeasurementText(ISignal signal) {
        NormTestMeasurement measurement = reportModel.getGlobalMeasurement(signal);
        return I18N.translate(CSERecordingComponent.class, "CSERecordingComponent.GlobalValue.Text", getLocale(),
                (int) measurement.getEtmValue(), (int) measurement.getNormValue(), (int) measurement.getEtmDeviance());
    }

    private void drawEcgCurves(IGraphicsContext graphics, float x, float y) throws IOException {
        // The grid is drawn with null report data and at fixed relative coordinates, with the same
        // width and 135 height as the rhythm column so the traces overlay it.
        final GridLayer grid = new GridLayer(getConfig(), 0, 8, getWidth(), 135);
        grid.draw(graphics, null);

        // The scale is 25 mm/s and 5 mm/mV, and the 12 standard leads are laid out in standard
        // order.
        final RhythmOneColumn rhythms = new RhythmOneColumn(getConfig(), new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_5MMV),
                ELeadConfiguration.Standard12.getSignals(ELeadOrder.STANDARD), 0, 0, 10, getWidth(), 135);
        // Only the wave data comes from the test; the recording is a new empty one and the
        // measurement set is empty, so the rhythm component receives nothing but curves.
        final RestingEcgReportModel recgModel = new RestingEcgReportModel(new Recording(), ELeadConfiguration.Standard12, reportModel.getTestWaveData(), null,
                MeasurementUtils.EMPTY_SET);
        rhythms.draw(graphics, new ReportData(recgModel, getConfig(), Collections.emptySet()));
    }
}
