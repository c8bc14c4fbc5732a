/*
 * Checks which resting ECG report formats print a given recording, as decided by each format's
 * three supports checks. Every test builds report data for one interpretation algorithm and one
 * lead configuration, filters FORMATS through those checks and compares the resulting keys.
 * Standard 12-lead recordings print the eleven STANDARD formats plus one per special algorithm.
 * XYZ leads swap some of them for vector loops.
 */
package ch.schiller.recording.recg.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.recg.TestEcg;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Which resting ECG report formats print which recordings. */
class ReportFormatChoiceTest {

    /**
     * All fourteen format classes under test; a format missing here is never checked.
     */
    private static final List<IReportFormat> FORMATS = List.of(new Report_RHYTHMS_10S_25MMS_1PAGE(),
            new Report_RHYTHMS_10S_25MMS_2PAGE(), new Report_RHYTHMS_5S_25MMS_1PAGE(), new Report_RHYTHMS_5S_50MMS_2PAGE(),
            new Report_RHYTHMS_GRID_25MMS_1PAGE(), new Report_AVERAGES_GRID_25_25MMS_1PAGE(),
            new Report_AVERAGES_GRID_50_25MMS_1PAGE(), new Report_AVERAGES_WIDE_50_25MMS_1PAGE(),
            new Report_H1_FORMAT_50_12p5MMS_1PAGE(), new Report_PANORAMA_25MMS_1PAGE(), new Report_MEASUREMENTS_1PAGE(),
            new Report_VECTOR_LOOPS_1PAGE(), new Report_CCAA_COVER_1PAGE(), new Report_ETM_SPORT_CRITERIA_1PAGE());

    private static ReportData data(EInterpretationAlgorithm algorithm, ELeadConfiguration leads) {
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setInterpretationAlgorithm(algorithm);
        // A 10 s rhythm, 1.2 s of averages and no measurements; only the algorithm and the lead
        // configuration vary between calls.
        return new ReportData(new RestingEcgReportModel(recording, leads, TestEcg.rhythm(10, 60), TestEcg.rhythm(1.2, 60),
                MeasurementUtils.EMPTY_SET), new ReportConfig(new GenericReportConfig()), Set.of());
    }

    private static Set<String> printing(ReportData data) {
        // A format prints only if it passes all three checks: the recording type, the lead group
        // of the configuration and the report data itself.
        return FORMATS.stream().filter(f -> f.supportsRecordingType(data.getRecording().getRecordingType())
                && f.supportsLeadGroup(data.getLeadConfiguration().getLeadGroup()) && f.supportsReportData(data))
                .map(IReportFormat::getKey).collect(Collectors.toSet());
    }

    private static Set<String> keys(String... keys) {
        return Set.of(keys);
    }

    /**
     * The formats every standard 12-lead resting ECG prints regardless of algorithm.
     * VECTOR_LOOPS_1PAGE, CCAA_COVER_1PAGE and ETM_SPORT_CRITERIA_1PAGE are left out.
     */
    private static final String[] STANDARD = {"RHYTHMS_10S_25MMS_1PAGE", "RHYTHMS_10S_25MMS_2PAGE",
        "RHYTHMS_5S_25MMS_1PAGE", "RHYTHMS_5S_50MMS_2PAGE", "RHYTHMS_GRID_25MMS_1PAGE", "AVERAGES_GRID_25_25MMS_1PAGE",
        "AVERAGES_GRID_50_25MMS_1PAGE", "AVERAGES_WIDE_50_25MMS_1PAGE", "H1_FORMAT_50_12p5MMS_1PAGE",
        "PANORAMA_25MMS_1PAGE", "MEASUREMENTS_1PAGE"};

    @Test
    void theAlgorithmAddsItsOwnFormat() {
        // With the Normal algorithm exactly these eleven print, and none of the algorithm-specific
        // ones.
        assertEquals(keys(STANDARD), printing(data(EInterpretationAlgorithm.Normal, ELeadConfiguration.Standard12)));
        assertEquals(Stream.concat(Stream.of(STANDARD), Stream.of("CCAA_COVER_1PAGE")).collect(Collectors.toSet()),
                printing(data(EInterpretationAlgorithm.CCAA, ELeadConfiguration.Standard12)));
        // Both athlete algorithms add the same sport criteria page.
        for (EInterpretationAlgorithm athletes : List.of(EInterpretationAlgorithm.Athlete, EInterpretationAlgorithm.Athlete2017)) {
            assertEquals(Stream.concat(Stream.of(STANDARD), Stream.of("ETM_SPORT_CRITERIA_1PAGE")).collect(Collectors.toSet()),
                    printing(data(athletes, ELeadConfiguration.Standard12)));
        }
    }

    @Test
    void vectorLoopsNeedXyzLeads() {
        // XYZ leads drop AVERAGES_WIDE, H1_FORMAT and PANORAMA from the standard set and add
        // VECTOR_LOOPS, nine formats in all.
        assertEquals(keys("RHYTHMS_10S_25MMS_1PAGE", "RHYTHMS_10S_25MMS_2PAGE", "RHYTHMS_5S_25MMS_1PAGE",
                "RHYTHMS_5S_50MMS_2PAGE", "RHYTHMS_GRID_25MMS_1PAGE", "AVERAGES_GRID_25_25MMS_1PAGE",
                "AVERAGES_GRID_50_25MMS_1PAGE", "MEASUREMENTS_1PAGE", "VECTOR_LOOPS_1PAGE"),
                printing(data(EInterpretationAlgorithm.Normal, ELeadConfiguration.XYZ_Frank_Orthogonal)));
    }

    @Test
    void onlyRestingEcgsWithLeads() {
        for (IReportFormat format : FORMATS) {
            // Checked directly on each format, so the result does not depend on the other two
            // checks.
            assertEquals(false, format.supportsRecordingType(ERecordingType.RestingRhythm), format.getKey());
            assertEquals(false, format.supportsLeadGroup(ELeadGroup.LeadGroup_NoLeads), format.getKey());
        }
    }
}
