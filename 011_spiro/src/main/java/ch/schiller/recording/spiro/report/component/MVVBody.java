/*
 * Draws the report body for the maximal voluntary ventilation step. The body is framed by two
 * horizontal rules, holds a volume-over-time chart of the pre and post MVV flow signal, and has a
 * table next to the chart. The table comes from a ReportTableModel fed by a
 * SpirometryDataProvider. That provider is built from the reference set, the lower-limit set and
 * whichever pre or post MVV steps exist. The model's fill methods run in a fixed sequence before
 * the inherited getColumns turns the model into table columns.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.ESpirometryTableType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.recording.spiro.report.component.chart.EChartCurveScale;
import ch.schiller.recording.spiro.report.component.chart.ReportAxisConfig;
import ch.schiller.recording.spiro.report.component.chart.ReportChartConfig;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class MVVBody extends SpiroBody {
    /**
     * A LinkedHashMap keeps insertion order, so anything that iterates it sees MVV, MVV_RR and
     * MVV_TV in that order, each paired with its unit.
     */
    private static final Map<ENumericSignal, EUnit> SIGNALS;
    private static final ESpirometryTableType TABLE_TYPE;

    static {
        SIGNALS = new LinkedHashMap<>();
        SIGNALS.put(ENumericSignal.SPIRO_MVV, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_MVV_RR, EUnit.BreathsPerMinute);
        SIGNALS.put(ENumericSignal.SPIRO_MVV_TV, EUnit.Liter);
        TABLE_TYPE = ESpirometryTableType.MVV;
    }

    public MVVBody(final ReportConfig config, final ESpirometryDataType spirometryDataType) {
        super(config, spirometryDataType);
    }

    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        final ISpiroReportModel recordingData = (ISpiroReportModel) reportData.getRecordingData();
        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);
        // One path holds both rules, the top edge at absY + height and the bottom edge at absY,
        // and a single stroke draws them together.
        context.moveTo(this.getAbsX(), this.getAbsY() + this.getHeight());
        context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY() + this.getHeight());
        context.moveTo(this.getAbsX(), this.getAbsY());
        context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY());
        context.stroke();
        // The chart has fixed ranges of 0 to 25 on the time axis and 0 to 7 on the volume axis.
        // The axis labels are translated for the report locale.
        final ReportAxisConfig xAxis = new ReportAxisConfig(I18N.translate(MVVBody.class, "chart.axis.time.text", this.getConfig().getLocale()), 0, 25, EChartCurveScale.SCALE_10MMS);
        final ReportAxisConfig yAxis = new ReportAxisConfig(I18N.translate(MVVBody.class, "chart.axis.volume.text", this.getConfig().getLocale()), 0, 7, EChartCurveScale.SCALE_10MML);
        final VolumeChart reportChart = new VolumeChart(this.getAbsX() + 10, this.getAbsY() + 70, new ReportChartConfig(xAxis, yAxis), false);
        // The chart is offset 10 right and 70 up from the body origin, and the table sits at 105
        // and 47, to the right of it. The three trailing nulls leave the remaining chart inputs
        // unset, and the chart data holds the MVV flow signal for whichever of the pre and post
        // steps are present.
        reportChart.draw(context, this.getChartData(TABLE_TYPE, EECGSignal.SPIRO_MVV_FLOW, recordingData.getPreMVV(), recordingData.getPostMVV()), null, null, null);
        final ReportTable reportTable = new ReportTable(this.getAbsX() + 105, this.getAbsY() + 47, this.getConfig().getLocale());
        reportTable.draw(context, this.createColumns(recordingData.getReferenceMeasurements(), recordingData.getLowerLimitMeasurements(), recordingData.getPreMVV(), recordingData.getPostMVV()));
    }

    private List<ReportTable.Column> createColumns(final IImmutableMeasurementSet ref,
                                                   final IImmutableMeasurementSet lowerLimit,
                                                   final Optional<SpirometryData.SpirometryStep> pre,
                                                   final Optional<SpirometryData.SpirometryStep> post) {
        // Only steps that are present are entered, so the provider sees no key at all for a
        // missing pre or post MVV.
        final Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
        pre.ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_MVV, value));
        post.ifPresent(value -> stepMap.put(ESpirometryStepType.Post_MVV, value));
        // The provider works on the best trial (ESpirometryReportType.Best) with litres per second
        // as its flow unit. Reference values and lower limits come straight from the recording's
        // measurement sets.
        final SpirometryDataProvider dataProvider = new SpirometryDataProvider(ref, lowerLimit, stepMap, ESpirometryReportType.Best, EUnit.LiterPerSecond, this.getConfig().getLocale());
        final ReportTableModel reportTableModel = new ReportTableModel(SIGNALS, dataProvider);
        // Every column group is filled on the same model before getColumns reads it. The pre and
        // post z-score and trial groups are requested even when only one step exists.
        reportTableModel.fillReferenceValues();
        reportTableModel.fillLLNValues();
        reportTableModel.fillBestValues();
        reportTableModel.fillDiffValues();
        reportTableModel.fillPreZScoreValues();
        reportTableModel.fillPostZScoreValues();
        reportTableModel.fillPreTrials();
        reportTableModel.fillPostTrials();
        return super.getColumns(reportTableModel);
    }
}
