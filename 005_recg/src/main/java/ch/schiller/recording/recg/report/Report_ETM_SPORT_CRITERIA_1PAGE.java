/*
 * Produces a one-page landscape sport-criteria report for 12-lead resting ECG recordings whose
 * interpretation algorithm is Athlete or Athlete2017. createPage adds the base class's general
 * fragments and a measurement header for the latest measurement set. It then picks the criteria
 * body by algorithm: Athlete gets EETMSportCriterion with RecgEtmSportAcronymProvider, and
 * anything else gets EETMSport2017Criterion with RecgEtmSport2017AcronymProvider. A watermark is
 * added last, and attach puts the single page into the report context.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.dataprocessor.etm.sport.EETMSport2017Criterion;
import ch.schiller.ecg.dataprocessor.etm.sport.EETMSportCriterion;
import ch.schiller.ecg.dataprocessor.etm.sport.IEtmSportCriterion;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.recg.analyze.RecgEtmSport2017AcronymProvider;
import ch.schiller.recording.recg.analyze.RecgEtmSportAcronymProvider;
import ch.schiller.recording.recg.report.component.ETMSportCriteriaBody;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sport criteria report on one page.
 */
public class Report_ETM_SPORT_CRITERIA_1PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "ETM_SPORT_CRITERIA_1PAGE";

    public Report_ETM_SPORT_CRITERIA_1PAGE() {
        super(KEY);
        // Only LeadGroup_12 is added, so supportsLeadGroup accepts that group alone. KEY also
        // serves as the translation key in getDisplayName.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_ETM_SPORT_CRITERIA_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        reportContext.addPage(createPage(reportData));
    }

    @Override
    public boolean supportsRecordingType(ERecordingType rt) {
        return (rt == ERecordingType.RestingECG);
    }

    public boolean supportsLeadGroup(ELeadGroup lg) {
        if (lg == null) return false;
        return supportedLeadGroups.contains(lg);
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // Accepts exactly the two algorithms that createPage distinguishes; every other algorithm,
        // CCAA included, yields false.
        return reportData.getRecording().getInterpretationAlgorithm() == EInterpretationAlgorithm.Athlete
               || reportData.getRecording().getInterpretationAlgorithm() ==  EInterpretationAlgorithm.Athlete2017;
    }

    private ReportPage createPage(ReportData reportData) {

        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));

        // Only Athlete is tested here, so the else branch handles Athlete2017 and would also
        // handle any other algorithm that reached createPage.
        if(reportData.getRecording().getInterpretationAlgorithm() == EInterpretationAlgorithm.Athlete) {
            // values() returns a fresh EETMSportCriterion array on each call. The cast to
            // IEtmSportCriterion[] relies on Java array covariance with the enum implementing that
            // interface, and the same holds for the 2017 enum below.
            fragments.add(new ETMSportCriteriaBody(reportData.getReportConfig(), new RecgEtmSportAcronymProvider(), (IEtmSportCriterion[]) EETMSportCriterion.values()));
        } else {
            fragments.add(new ETMSportCriteriaBody(reportData.getReportConfig(), new RecgEtmSport2017AcronymProvider(), (IEtmSportCriterion[]) EETMSport2017Criterion.values()));
        }

        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}
