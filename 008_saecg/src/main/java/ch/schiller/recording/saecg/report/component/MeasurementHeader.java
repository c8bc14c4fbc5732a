/*
 * Prints the SA-ECG measurement summary as two pairs of text columns: a bold label column and a
 * right-aligned value column in each pair. The constructor takes a read-only snapshot of the
 * measurement set, along with the master lead and polarity. draw reads only that snapshot, not the
 * ReportData it receives. Each block resets the text matrix to the component origin and steps down
 * in rows 9.6 apart. Labels and values are matched by how many newLine calls come before each
 * showText, so adding or removing a row in one block shifts every later row in that block out of
 * step with its neighbour.
 */
package ch.schiller.recording.saecg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.saecg.SaEcgDataProvider;
import ch.schiller.recording.saecg.report.ISaEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

public final class MeasurementHeader extends AbstractReportComponent {
    
    private final IImmutableMeasurementSet measurementSet;
    private final ESaMasterlead masterlead;
    private final ESaPolarity polarity;
    
    public MeasurementHeader(final ReportConfig config, final ISaEcgReportModel recordingData) {
        super(config, 105, 150, 60, 30);
        
        // The measurement data is captured when the component is built. Any later changes to the
        // model's measurement set, master lead or polarity do not show up in the printed header.
        this.measurementSet = recordingData.getMeasurementSet().cloneReadOnly();
        this.masterlead = recordingData.getMasterlead();
        this.polarity = recordingData.getPolarity();
    }
    
    @Override
    public void draw(final IGraphicsContext content, final ReportData reportData) throws IOException {
        // The provider is built from the snapshot and the locale, and it formats every value
        // string printed below.
        final SaEcgDataProvider dataProvider = new SaEcgDataProvider(null, measurementSet, this.getConfig().getLocale());
        
        // The unit strings are appended to the values after a single space character.
        final String unithr = I18N.translate(MeasurementHeader.class, "globalmeasurements.hr.unit", this.getConfig().getLocale());
        final String unitDur = I18N.translate(MeasurementHeader.class, "globalmeasurements.dur.unit", this.getConfig().getLocale());
        final String unitVolt = I18N.translate(MeasurementHeader.class, "globalmeasurements.volt.unit", this.getConfig().getLocale());
        
        // LABELS
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(this.getAbsX(), this.getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.BOLD, 12);
        // Row 0 holds the heart rate at 12 pt. The two newLine calls that follow put the QRS
        // duration heading on row 2. Normal, beat, accepted and rejected take rows 3 to 6, and the
        // correlation template label lands on row 8.
        content.newLineAtOffset(0, 30);
        content.showText(ENumericSignal.SAECG_HR.getDisplayName(this.getConfig().getLocale()));
        
        content.setFont(IGraphicsContext.EFontType.BOLD, 8);
        content.newLine();
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.qrsduration.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.normal.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.beat.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.accepted.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.rejected.text", this.getConfig().getLocale()));
        content.newLine();
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.correlationtemplate.text", this.getConfig().getLocale()));
        content.endText();
        
        // VALUES
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(this.getAbsX(), this.getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.BOLD, 12);
        // The values sit at offset 28 from the block origin and are right-aligned there.
        content.newLineAtOffset(28, 30);
        content.showText(dataProvider.getHrAsString() + ' ' + unithr, EReportAlign.RIGHT);
        content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        content.newLine();
        content.newLine();
        // The three steps move from row 0 to row 3 for the QRS duration value. Accepted and
        // rejected beats then fall on rows 5 and 6, matching their labels.
        content.newLine();
        content.showText(dataProvider.getQrsDurationAsString() + ' ' + unitDur, EReportAlign.RIGHT);
        content.newLine();
        content.newLine();
        content.showText(dataProvider.getAcceptedBeatsAsString(), EReportAlign.RIGHT);
        content.newLine();
        content.showText(dataProvider.getRejectedBeatsAsString(), EReportAlign.RIGHT);
        content.endText();
        
        // LABELS
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        // The second pair of columns starts 33 units to the right and shares the same rows. The
        // result heading is on row 2, and duration, RMS 40 ms, LAS duration and estimated noise
        // take rows 3 to 6.
        content.setTextMatrix(this.getAbsX()+33, this.getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.BOLD, 8);
        content.newLineAtOffset(0, 30);
        content.newLine();
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.result.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(I18N.translate(MeasurementHeader.class, "globalmeasurements.duration.text", this.getConfig().getLocale()));
        content.newLine();
        content.showText(ENumericSignal.SAECG_RMS40MS_RES.getDisplayName(this.getConfig().getLocale()));
        content.newLine();
        content.showText(ENumericSignal.SAECG_LAS_DURATION_RES.getDisplayName(this.getConfig().getLocale()));
        content.newLine();
        content.showText(ENumericSignal.SAECG_ESTIMATED_NOISE_RES.getDisplayName(this.getConfig().getLocale()));
        content.newLine();
        content.newLine();
        // The correlation text on row 8 is set in plain type, unlike the bold labels above it.
        content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        content.showText(dataProvider.getCorrelationAsString(masterlead, polarity));
        content.endText();
        
        // VALUES
        content.beginText();
        content.setNonstrokingColor(Color.BLACK);
        content.setTextMatrix(this.getAbsX()+33, this.getAbsY());
        content.setLeading(9.6f);
        content.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // The HF duration, RMS, LAS duration and noise values fill rows 3 to 6, right-aligned at
        // 28 from the shifted origin.
        content.newLineAtOffset(28, 30);
        content.newLine();
        content.newLine();
        content.newLine();
        content.showText(dataProvider.getHfDurationAsString() + ' ' + unitDur, EReportAlign.RIGHT);
        content.newLine();
        content.showText(dataProvider.getRmsAsString() + ' ' + unitVolt, EReportAlign.RIGHT);
        content.newLine();
        content.showText(dataProvider.getLasDurationAsString() + ' ' + unitDur, EReportAlign.RIGHT);
        content.newLine();
        content.showText(dataProvider.getNoiseAsString() + ' ' + unitVolt, EReportAlign.RIGHT);
        content.endText();
    }
}
