/*
 * Draws the report body that tabulates every spirometry measurement. It covers the forced (FVC),
 * slow (SVC) and MVV manoeuvres, each in its pre and post variant. The body is framed by two
 * horizontal rules and holds only a table, placed 140 above the body origin. The table columns
 * come from a ReportTableModel fed by a SpirometryDataProvider. The provider is built from the
 * recording's reference and lower-limit sets and from whichever of the six pre or post steps are
 * present. The model is filled in a fixed sequence, and the inherited getColumns then converts it.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MeasurementBody extends SpiroBody {
    /**
     * Insertion order is kept by the LinkedHashMap. It lists 27 signals, from FVC and the FEV
     * volumes and ratios, through the flow values and inspiratory and slow-capacity volumes, to
     * the three MVV values, each paired with its unit.
     */
    private static final Map<ENumericSignal, EUnit> SIGNALS;

    static {
        SIGNALS = new LinkedHashMap<>();
        SIGNALS.put(ENumericSignal.SPIRO_FVC, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FEV0_5, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FEV1_0, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FEV3_0, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FEV6_0, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FEV0_5_FVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_FEV3_0_FVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_FEV6_0_FVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_FEF0_2_1_2, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_FEF25_75_PCT, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_FEF75_85_PCT, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_PEF, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_MEF75_PCT, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_MEF50_PCT, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_MEF25_PCT, EUnit.LiterPerSecond);
        SIGNALS.put(ENumericSignal.SPIRO_FIVC, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FIV1, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_FIV1_FIVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_FIV1_FVC_RAT, EUnit.Percent);
        SIGNALS.put(ENumericSignal.SPIRO_SVC, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_ERV, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_IRV, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_SVC_TV, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_MVV, EUnit.Liter);
        SIGNALS.put(ENumericSignal.SPIRO_MVV_RR, EUnit.BreathsPerMinute);
        SIGNALS.put(ENumericSignal.SPIRO_MVV_TV, EUnit.Liter);
    }

    public MeasurementBody(final ReportConfig config, final ESpirometryDataType spirometryDataType) {
        super(config, spirometryDataType);
    }

    @Override
    public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException {
        final ISpiroReportModel recordingData = (ISpiroReportModel) reportData.getRecordingData();
        context.setLineWidth(0.5f);
        context.setStrokingColor(Color.BLACK);
        context.setLineCapStyle(0);
        context.setLineJoinStyle(0);
        // Both rules, the top at absY + height and the bottom at absY, share one path and are
        // drawn with a single stroke.
        context.moveTo(this.getAbsX(), this.getAbsY() + this.getHeight());
        context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY() + this.getHeight());
        context.moveTo(this.getAbsX(), this.getAbsY());
        context.lineTo(this.getAbsX() + this.getWidth(), this.getAbsY());
        context.stroke();
        // With no chart in this body, the table starts at the body's left edge, 140 above its
        // origin.
        final ReportTable reportTable = new ReportTable(this.getAbsX(), this.getAbsY() + 140, this.getConfig().getLocale());
        reportTable.draw(context, this.createColumns(recordingData));
    }

    private List<ReportTable.Column> createColumns(final ISpiroReportModel recordingData) {
        // An EnumMap keys the steps by ESpirometryStepType. Absent steps are simply left out, so a
        // recording with only a pre FVC gives a map with one entry.
        final Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
        recordingData.getPreFVC().ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_FVC, value));
        recordingData.getPostFVC().ifPresent(value -> stepMap.put(ESpirometryStepType.Post_FVC, value));
        recordingData.getPreSVC().ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_SVC, value));
        recordingData.getPostSVC().ifPresent(value -> stepMap.put(ESpirometryStepType.Post_SVC, value));
        recordingData.getPreMVV().ifPresent(value -> stepMap.put(ESpirometryStepType.Pre_MVV, value));
        recordingData.getPostMVV().ifPresent(value -> stepMap.put(ESpirometryStepType.Post_MVV, value));
        // The provider uses the same settings as the MVV body: best trial, litres per second as
        // the flow unit, and the report locale.
        final SpirometryDataProvider dataProvider = new SpirometryDataProvider(recordingData.getReferenceMeasurements(), recordingData.getLowerLimitMeasurements(), stepMap, ESpirometryReportType.Best, EUnit.LiterPerSecond, this.getConfig().getLocale());
        final ReportTableModel reportTableModel = new ReportTableModel(SIGNALS, dataProvider);
        // All fill methods run on the one model before getColumns reads it, so every column group
        // is built from the same provider and signal list.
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
