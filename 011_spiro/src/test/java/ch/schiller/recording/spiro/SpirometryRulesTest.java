/*
 * Exercises the spirometry rules on small hand-built trials. It covers which trial counts as best,
 * how best values and FEV1 ratios are formed, and how %Ref, the pre/post change and z-scores are
 * rendered as text. It also covers how a step's quality grade is found among the events, and which
 * normals, incentive view and minimum exhale apply at a given age. Values are written in litres,
 * litres per second or percent, and trial() stores them as thousandths.
 */
package ch.schiller.recording.spiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryQualityGradeEvent;

import java.time.Duration;
import java.time.Period;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules of the spirometry module: best trial, ratios, %Ref and z-scores, grades, normals by age. */
class SpirometryRulesTest {

    /** A trial from pairs of signal and value (l, l/s or %). */
    static IImmutableMeasurementSet trial(Object... values) {
        // Reads the arguments two at a time, signal then value, and stores each value in
        // thousandths rounded to the nearest integer, e.g. 4.6 becomes 4600 at MILLI resolution;
        // an odd argument count or a wrong type ends in an exception.
        MutableMeasurementSet set = new MutableMeasurementSet();
        for (int idx = 0; idx < values.length; idx += 2) {
            set.put(new Measurement((ENumericSignal) values[idx], EResolution.MILLI, (int) Math.round(((Number) values[idx + 1]).doubleValue() * 1000)));
        }
        // Returns a read-only clone, so the trial cannot be changed by the code under test.
        return set.cloneReadOnly();
    }

    /**
     * The same reference, FVC 5.0 l and FEV1 4.0 l, is passed for both reference arguments, so
     * every %Ref value here is relative to 5.0 l for FVC.
     */
    static SpirometryDataProvider provider(List<IImmutableMeasurementSet> pre, List<IImmutableMeasurementSet> post, ESpirometryReportType type) {
        IImmutableMeasurementSet reference = trial(ENumericSignal.SPIRO_FVC, 5.0, ENumericSignal.SPIRO_FEV1_0, 4.0);
        return new SpirometryDataProvider(reference, reference, Map.of(
                ESpirometryStepType.Pre_FVC, new SpirometryData.SpirometryStep(List.of(), pre),
                ESpirometryStepType.Post_FVC, new SpirometryData.SpirometryStep(List.of(), post)), type, EUnit.LiterPerSecond);
    }

    @Test
    void bestTrialHasTheLargestSumOfFev1AndFvc() {
        // The sums of FEV1 and FVC are 7.5, 7.7 and 7.6, so the second trial, index 1, is best.
        SpirometryModel model = new SpirometryModel();
        model.getPreFvcMeasurements().setAll(trial(ENumericSignal.SPIRO_FEV1_0, 3.0, ENumericSignal.SPIRO_FVC, 4.5),
                trial(ENumericSignal.SPIRO_FEV1_0, 3.4, ENumericSignal.SPIRO_FVC, 4.3),
                trial(ENumericSignal.SPIRO_FEV1_0, 3.2, ENumericSignal.SPIRO_FVC, 4.4));
        assertEquals(1, model.bestPreFvcTrialIndexProperty().get());
        // With the Trial1 report type, the first trial is taken whatever its values.
        model.reportTypeProperty().set(ESpirometryReportType.Trial1);
        assertEquals(0, model.bestPreFvcTrialIndexProperty().get());
        // No post trials were set, so the post index is -1.
        assertEquals(-1, model.bestPostFvcTrialIndexProperty().get());
    }

    @Test
    void bestValuesAndRatiosComeFromTheBestOfEachPart() {
        SpirometryDataProvider values = provider(List.of(trial(ENumericSignal.SPIRO_FEV1_0, 3.0, ENumericSignal.SPIRO_FVC, 4.6),
                trial(ENumericSignal.SPIRO_FEV1_0, 3.5, ENumericSignal.SPIRO_FVC, 4.2)), List.of(), ESpirometryReportType.Best);
        // FVC and FEV1 are maxima over the trials, the ratio is built from them
        assertEquals(4.6f, values.getBestPre(ENumericSignal.SPIRO_FVC), 1e-4);
        // The best FEV1 of 3.5 over the best FVC of 4.6 gives 76.087, even though the two values
        // come from different trials.
        assertEquals(3.5 * 100 / 4.6, values.getBestPre(ENumericSignal.SPIRO_FEV1_0_FVC_RAT), 1e-3);
        // The text form rounds to one decimal: 76.087 becomes 76.1.
        assertEquals("76.1", values.getBestPreAsString(ENumericSignal.SPIRO_FEV1_0_FVC_RAT));
        // an SVC larger than the FVC becomes the FEV1/VC denominator
        SpirometryData data = new SpirometryData();
        data.setStepMap(Map.of(ESpirometryStepType.Pre_FVC, new SpirometryData.SpirometryStep(List.of(), List.of(
                        trial(ENumericSignal.SPIRO_FEV1_0, 3.0, ENumericSignal.SPIRO_FVC, 4.0))),
                ESpirometryStepType.Pre_SVC, new SpirometryData.SpirometryStep(List.of(), List.of(trial(ENumericSignal.SPIRO_SVC, 5.0)))));
        // Adds the ratios to the FVC trial in place; the SVC of 5.0 l exceeds the FVC of 4.0 l, so
        // FEV1 3.0 divided by 5.0 gives 60 for both FEV1/VC and FEV1/SVC.
        SpirometryDataProvider.addMeasurementRatiosIfPossible(data);
        IImmutableMeasurementSet fvc = data.getStepMap().get(ESpirometryStepType.Pre_FVC).getMeasurementLists().get(0);
        assertEquals(60, SpirometryDataProvider.getMeasurementValue(fvc.get(ENumericSignal.SPIRO_FEV1_0_VC_RAT)), 1e-3);
        assertEquals(60, SpirometryDataProvider.getMeasurementValue(fvc.get(ENumericSignal.SPIRO_FEV1_0_SVC_RAT)), 1e-3);
        // The SVC serves only the ratios and is not copied into the FVC trial.
        assertFalse(fvc.containsMeasurementFor(ENumericSignal.SPIRO_SVC));
    }

    @Test
    void percentOfReferenceChangeAndZScore() {
        SpirometryDataProvider values = provider(
                List.of(trial(ENumericSignal.SPIRO_FEV1_0, 3.0, ENumericSignal.SPIRO_FVC, 4.5, ENumericSignal.SPIRO_FVC_Z, -0.82),
                        trial(ENumericSignal.SPIRO_FEV1_0, 3.1, ENumericSignal.SPIRO_FVC, 4.4, ENumericSignal.SPIRO_FVC_Z, -0.98)),
                List.of(trial(ENumericSignal.SPIRO_FEV1_0, 3.5, ENumericSignal.SPIRO_FVC, 4.7)), ESpirometryReportType.Best);
        // The best pre FVC of 4.5 over the reference 5.0 is 90%.
        assertEquals("90%", values.getBestPreToRefRatioAsString(ENumericSignal.SPIRO_FVC));
        // The best pre FEV1 is 3.1 and the post FEV1 is 3.5; the change (3.5 - 3.1) / 3.1 is
        // 12.9%, shown as 13%.
        assertEquals("13%", values.getPrePostRatioAsString(ENumericSignal.SPIRO_FEV1_0));
        // the z-score is the one of the best trial (FEV1 + FVC: 7.5 against 7.5, the earlier wins)
        assertEquals("-0.82", values.getBestPreZScoreAsString(ENumericSignal.SPIRO_FVC));
        // The post trial carries no FVC z-score, so the text is the not-available marker.
        assertEquals(SpirometryDataProvider.NOT_AVAILABLE, values.getBestPostZScoreAsString(ENumericSignal.SPIRO_FVC));
    }

    @Test
    void qualityGradeOfEachStepComesFromItsEvent() {
        MutableEventList events = new MutableEventList();
        // The event ties grade B to the Pre_FVC step at time 0.
        events.add(new SpirometryQualityGradeEvent(0, ESpirometryStepType.Pre_FVC, ESpirometryQualityGrade.B));
        assertEquals(ESpirometryQualityGrade.B, SpirometryUtils.getQualityGrade(events, ESpirometryStepType.Pre_FVC));
        // There is no event for Post_FVC, so its grade is Undefined.
        assertEquals(ESpirometryQualityGrade.Undefined, SpirometryUtils.getQualityGrade(events, ESpirometryStepType.Post_FVC));
        // Grade A allows 150 ml at 30 years of age and 100 ml at 5 years.
        assertEquals(150, ESpirometryQualityGrade.A.getToleranceMl(Period.ofYears(30)));
        assertEquals(100, ESpirometryQualityGrade.A.getToleranceMl(Period.ofYears(5)));
    }

    @Test
    void normalsFollowTheAgeAndChildrenGetTheIncentive() {
        // With no age, both given normals are ignored and GLI_2012 is used.
        assertEquals(ESpirometryNormals.GLI_2012, SpirometryUtils.getNormals(null, ESpirometryNormals.ECCS_1993, ESpirometryNormals.POLGAR_1971));
        assertEquals(ESpirometryNormals.ECCS_1993, SpirometryUtils.getNormals(Period.ofYears(40), ESpirometryNormals.ECCS_1993, ESpirometryNormals.POLGAR_1971));
        // 17 years and 11 months still falls under the second normals passed, the ones used below
        // 18.
        assertEquals(ESpirometryNormals.POLGAR_1971, SpirometryUtils.getNormals(Period.of(17, 11, 0), ESpirometryNormals.ECCS_1993, ESpirometryNormals.POLGAR_1971));
        // The incentive view holds at exactly 10 years and not one month later, where the minimum
        // exhale is 6 s.
        assertTrue(SpirometryUtils.showIncentiveView(Period.ofYears(10)));
        assertFalse(SpirometryUtils.showIncentiveView(Period.of(10, 1, 0)));
        assertEquals(Duration.ofSeconds(6), SpirometryUtils.getMinExhale(Period.of(10, 1, 0)));
    }

    @Test
    void packYears() {
        // A missing first argument renders as a dash.
        assertEquals("-", SpirometryUtils.getPackYearsAsString(null, 10.0));
    }
}
