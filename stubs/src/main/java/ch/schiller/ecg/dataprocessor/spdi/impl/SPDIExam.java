/*
 * Stand-in for the native spirometry library's examination (SPDI exam): plain evaluation of the
 * flow it is fed, plain reference equations, quality grade and a pattern interpretation.
 */
package ch.schiller.ecg.dataprocessor.spdi.impl;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.spdi.ISPDIExam;
import ch.schiller.ecg.dataprocessor.spdi.model.ESPDIManeuver;
import ch.schiller.ecg.dataprocessor.spdi.model.SpirometryTrial;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryEthnicity;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGender;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryMVVFormula;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.ecg.utils.IntegerList;

import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates one trial of the manoeuvre set:
 * <ul>
 * <li>FVC: the expiration with the highest flow; its start is the lowest expired volume before the
 * peak (full inspiration), time zero is back-extrapolated along the peak flow, it ends when the flow
 * turns. From it FVC, FEVt, PEF, the flows at 25/50/75 % of the FVC and the mean flows between
 * volumes, FET, the back-extrapolated volume and the end-of-test volume (the last second); from the
 * inspiration after it FIVC, FIVt, PIF and the inspiratory flows.</li>
 * <li>SVC: the largest inspiration (IVC) and expiration (EVC); from the tidal breaths before them
 * the tidal volume, times, rate and minute ventilation, and from their end-expiratory level ERV, IC
 * and IRV.</li>
 * <li>MVV: the expired volume of all breaths over their duration, their rate and mean volume.</li>
 * </ul>
 * Predicted values: the ECSC 1993 linear equations for adults (18 years and older) and power laws
 * of the height for children, whatever normals are chosen; lower limit = predicted - 1.645 RSD,
 * z-score = (value - predicted) / RSD; MVV predicted = formula factor x FEV1 predicted. Volumes and
 * flows follow the measurement standard (the flow is taken as BTPS). The quality grade follows the
 * ATS/ERS 2019 grading with the tolerances of {@link ESpirometryQualityGrade}; the interpretation
 * (FVC only, codes below) compares FEV1/FVC and FVC with their lower limits.
 */
public final class SPDIExam extends SPDINative implements ISPDIExam {

    /** Interpretation codes (texts: the spirometry acronym bundle). */
    public static final int NORMAL = 1;
    public static final int OBSTRUCTION = 2;
    public static final int RESTRICTION = 3;
    public static final int MIXED = 4;
    public static final int MILD = 5;
    public static final int MODERATE = 6;
    public static final int SEVERE = 7;
    public static final int BRONCHODILATOR_RESPONSE = 10;
    public static final int NO_BRONCHODILATOR_RESPONSE = 11;
    public static final int LIMITED_QUALITY = 20;

    private static final int MIN_PEF = 1000;
    private static final double LLN_Z = 1.645;

    private ESPDIManeuver maneuver = ESPDIManeuver.Undefined;
    private ESpirometryStandard standard = ESpirometryStandard.Undefined;
    private ESpirometryGender gender = ESpirometryGender.Undefined;
    private ESpirometryMVVFormula mvvFormula = ESpirometryMVVFormula._35_TIMES_FEV1;
    private int ethnicCorrection;
    private int height;
    private Period age;
    private final Map<ENumericSignal, double[]> references = new EnumMap<>(ENumericSignal.class);
    private final Map<ESPDIManeuver, List<SpirometryTrial>> preTrials = new EnumMap<>(ESPDIManeuver.class);
    private final Map<ESPDIManeuver, List<SpirometryTrial>> postTrials = new EnumMap<>(ESPDIManeuver.class);
    private Forced live;
    private IImmutableMeasurementSet trialMeasurements;
    private IImmutableSampleList2D trialSamples;

    @Override
    public void setManeuver(ESPDIManeuver maneuver) {
        this.maneuver = maneuver;
    }

    @Override
    public void setGuideline(ESpirometryGuideline guideline) {
        // the stand-in grades every guideline by ATS/ERS 2019
    }

    @Override
    public void setMaxTrialNumber(int maxTrials) {
        // the stand-in keeps every trial it is given
    }

    @Override
    public void setNormals(ESpirometryNormals normals) {
        // the stand-in has one set of equations (see the class comment)
    }

    @Override
    public void setMeasurementStandard(ESpirometryStandard standard) {
        this.standard = standard;
    }

    @Override
    public void setEthnicCorrection(int percent) {
        ethnicCorrection = percent;
    }

    @Override
    public void setGender(ESpirometryGender gender) {
        this.gender = gender;
    }

    @Override
    public void setEthnicity(ESpirometryEthnicity ethnicity) {
        // only the ethnic correction changes the predicted values
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setWeight(int weight) {
        // no equation of the stand-in uses the weight
    }

    @Override
    public void setAge(Period age) {
        this.age = age;
    }

    @Override
    public void setMvvFormula(ESpirometryMVVFormula formula) {
        mvvFormula = formula;
    }

    @Override
    public void init() {
        super.init();
        preTrials.clear();
        postTrials.clear();
        calculateReferences();
    }

    @Override
    public void reset() {
        super.reset();
        live = null;
        trialMeasurements = null;
        trialSamples = null;
    }

    // -- references -------------------------------------------------------------------------------

    private void calculateReferences() {
        references.clear();
        if (gender == ESpirometryGender.Undefined || gender == null || height <= 0 || age == null) {
            return;
        }
        double years = age.toTotalMonths() / 12.0;
        double h = height / 100.0;
        boolean male = gender == ESpirometryGender.Male;
        if (years >= 18) {
            double a = Math.min(years, 90);
            reference(ENumericSignal.SPIRO_FVC, male ? 5.76 * h - 0.026 * a - 4.34 : 4.43 * h - 0.026 * a - 2.89, male ? 0.61 : 0.43);
            reference(ENumericSignal.SPIRO_FEV1_0, male ? 4.30 * h - 0.029 * a - 2.49 : 3.95 * h - 0.025 * a - 2.60, male ? 0.51 : 0.38);
            reference(ENumericSignal.SPIRO_PEF, male ? 6.14 * h - 0.043 * a + 0.15 : 5.50 * h - 0.030 * a - 1.11, male ? 1.21 : 0.90);
            reference(ENumericSignal.SPIRO_SVC, male ? 6.10 * h - 0.028 * a - 4.65 : 4.66 * h - 0.026 * a - 3.28, male ? 0.56 : 0.42);
            double[] mef75 = {male ? 5.46 * h - 0.029 * a - 0.47 : 3.22 * h - 0.025 * a + 1.60, male ? 1.71 : 1.35};
            double[] mef50 = {male ? 3.79 * h - 0.031 * a - 0.35 : 2.45 * h - 0.025 * a + 1.16, male ? 1.32 : 1.10};
            double[] mef25 = {male ? 2.61 * h - 0.026 * a - 1.34 : 1.05 * h - 0.025 * a + 1.11, male ? 0.78 : 0.69};
            double[] mmef = {male ? 1.94 * h - 0.043 * a + 2.70 : 1.25 * h - 0.034 * a + 2.92, male ? 1.04 : 0.85};
            reference(ENumericSignal.SPIRO_MEF75_PCT, mef75[0], mef75[1]);
            reference(ENumericSignal.SPIRO_FEF25_PCT, mef75[0], mef75[1]);
            reference(ENumericSignal.SPIRO_MEF50_PCT, mef50[0], mef50[1]);
            reference(ENumericSignal.SPIRO_FEF50_PCT, mef50[0], mef50[1]);
            reference(ENumericSignal.SPIRO_MEF25_PCT, mef25[0], mef25[1]);
            reference(ENumericSignal.SPIRO_FEF75_PCT, mef25[0], mef25[1]);
            reference(ENumericSignal.SPIRO_FEF25_75_PCT, mmef[0], mmef[1]);
            reference(ENumericSignal.SPIRO_MMEF, mmef[0], mmef[1]);
            references.put(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, new double[] {(male ? 87.21 - 0.18 * a : 89.10 - 0.19 * a), male ? 7.17 : 6.51});
        } else {
            double cm = height;
            double fvc = 4.4e-6 * Math.pow(cm, 2.67);
            double fev1 = 2.1e-6 * Math.pow(cm, 2.80);
            reference(ENumericSignal.SPIRO_FVC, fvc, 0.12 * fvc);
            reference(ENumericSignal.SPIRO_SVC, fvc, 0.12 * fvc);
            reference(ENumericSignal.SPIRO_FEV1_0, fev1, 0.12 * fev1);
            double pef = Math.max(0.5, (5 * cm - 400) / 60);
            reference(ENumericSignal.SPIRO_PEF, pef, 0.15 * pef);
            references.put(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, new double[] {Math.min(100, 100 * fev1 / fvc), 6});
        }
        references.put(ENumericSignal.SPIRO_IVC, references.get(ENumericSignal.SPIRO_SVC));
        references.put(ENumericSignal.SPIRO_EVC, references.get(ENumericSignal.SPIRO_SVC));
        references.put(ENumericSignal.SPIRO_VCMAX, references.get(ENumericSignal.SPIRO_SVC));
        references.put(ENumericSignal.SPIRO_MVV, new double[] {mvvFormula.calculate(references.get(ENumericSignal.SPIRO_FEV1_0)[0]), 0});
    }

    /** A predicted volume or flow and its RSD, with the ethnic correction. */
    private void reference(ENumericSignal signal, double predicted, double rsd) {
        double factor = ethnicCorrection > 0 ? ethnicCorrection / 100.0 : 1;
        references.put(signal, new double[] {Math.max(0, predicted * factor), rsd * factor});
    }

    @Override
    public IImmutableMeasurementSet getReferenceMeasurements() {
        MutableMeasurementSet set = new MutableMeasurementSet();
        references.forEach((signal, value) -> put(set, signal, value[0]));
        return set.cloneReadOnly();
    }

    @Override
    public IImmutableMeasurementSet getLowerLimitMeasurements() {
        MutableMeasurementSet set = new MutableMeasurementSet();
        references.forEach((signal, value) -> {
            if (value[1] > 0) {
                put(set, signal, Math.max(0, value[0] - LLN_Z * value[1]));
            }
        });
        return set.cloneReadOnly();
    }

    /** Puts the value (l, l/s, s, % or 1/min) at milli resolution. */
    private static void put(MutableMeasurementSet set, ENumericSignal signal, double value) {
        if (Double.isFinite(value)) {
            set.put(new Measurement(signal, EResolution.MILLI, (int) Math.round(value * 1000)));
        }
    }

    /** Puts the value and, where a reference exists, its z-score. */
    private void putWithZ(MutableMeasurementSet set, ENumericSignal signal, double value) {
        put(set, signal, value);
        double[] reference = references.get(signal);
        if (reference != null && reference[1] > 0 && Double.isFinite(value)) {
            put(set, ENumericSignal.valueOf(signal.name() + "_Z"), (value - reference[0]) / reference[1]);
        }
    }

    // -- live values ------------------------------------------------------------------------------

    private Forced live() {
        if (live == null || live.samples != count()) {
            live = new Forced();
        }
        return live;
    }

    @Override
    protected int expiredVolumeSearchEnd() {
        return maneuver == ESPDIManeuver.FVC && live().peak >= 0 ? live().peak : count() - 1;
    }

    @Override
    public boolean isStartOfTestOk() {
        Forced forced = live();
        return forced.peak >= 0 && forced.startOk();
    }

    @Override
    public boolean isForcedExpirationTimeOk() {
        Forced forced = live();
        return forced.peak >= 0 && forced.fetOk();
    }

    @Override
    public boolean isEndOfTestVolumeOk() {
        Forced forced = live();
        return forced.peak >= 0 && forced.eotOk();
    }

    @Override
    public int getEndOfTestVolume() {
        return live().peak >= 0 ? (int) Math.round(live().eotVolume) : 0;
    }

    @Override
    public int getPeakExpiratoryFlow() {
        return live().peak >= 0 ? (int) Math.round(live().pef) : 0;
    }

    @Override
    public int getForcedVitalCapacity() {
        return live().peak >= 0 ? (int) Math.round(live().fvc) : 0;
    }

    @Override
    public Duration getForcedExpirationTime() {
        return live().peak >= 0 ? Duration.ofMillis(Math.round(live().fet * 1000)) : Duration.ZERO;
    }

    // -- the trial --------------------------------------------------------------------------------

    @Override
    public void processData(boolean finalData) {
        MutableMeasurementSet set = new MutableMeasurementSet();
        int first = 0;
        int last = -1;
        if (maneuver == ESPDIManeuver.FVC) {
            Forced forced = live();
            if (forced.peak >= 0) {
                forced.measure(set);
                first = Math.max(0, forced.start - (int) hz() / 2);
                last = count() - 1;
            }
        } else if (maneuver == ESPDIManeuver.SVC || maneuver == ESPDIManeuver.MVV) {
            List<Phase> phases = phases(maneuver == ESPDIManeuver.SVC ? 50 : 100);
            if (!phases.isEmpty() && (maneuver == ESPDIManeuver.SVC ? measureSlow(set, phases) : measureVentilation(set, phases))) {
                first = phases.get(0).start;
                last = phases.get(phases.size() - 1).end - 1;
            }
        }
        EECGSignal signal = maneuver == ESPDIManeuver.SVC ? EECGSignal.SPIRO_SVC_FLOW
                : maneuver == ESPDIManeuver.MVV ? EECGSignal.SPIRO_MVV_FLOW : EECGSignal.SPIRO_FVC_FLOW;
        trialSamples = sampleList(Collections.singletonList(signal), first, last - first + 1, false);
        trialMeasurements = set.cloneReadOnly();
    }

    @Override
    public SpirometryTrial createTrial() {
        if (trialMeasurements == null) {
            processData(true);
        }
        return new SpirometryTrial(getInputData(), trialSamples, trialMeasurements);
    }

    /** Volume and flow in the measurement standard's conditions, from BTPS. */
    private double standardFactor() {
        switch (standard) {
            case ATPS:
                return 1 / btpsFactor(null);
            case STPD:
                return 273.15 / 310.15 * (ambientPressure() - 62.7) / 1013.25;
            default:
                return 1;
        }
    }

    private boolean measureSlow(MutableMeasurementSet set, List<Phase> phases) {
        double factor = standardFactor() / 1000;
        Phase inspiration = null;
        Phase expiration = null;
        for (Phase phase : phases) {
            if (!phase.expiration && (inspiration == null || -phase.volume() > -inspiration.volume())) {
                inspiration = phase;
            }
            if (phase.expiration && (expiration == null || phase.volume() > expiration.volume())) {
                expiration = phase;
            }
        }
        double ivc = inspiration == null ? 0 : -inspiration.volume();
        double evc = expiration == null ? 0 : expiration.volume();
        double vc = Math.max(ivc, evc);
        if (vc < 100) {
            return false;
        }
        putWithZ(set, ENumericSignal.SPIRO_IVC, ivc * factor);
        putWithZ(set, ENumericSignal.SPIRO_EVC, evc * factor);
        putWithZ(set, ENumericSignal.SPIRO_SVC, vc * factor);
        putWithZ(set, ENumericSignal.SPIRO_VCMAX, vc * factor);
        // tidal breaths: those below half the vital capacity before the first large one
        double tidalVolume = 0;
        double inSeconds = 0;
        double exSeconds = 0;
        double endExpiratory = 0;
        int inspirations = 0;
        int expirations = 0;
        for (Phase phase : phases) {
            if (Math.abs(phase.volume()) >= vc / 2) {
                break;
            }
            if (phase.expiration) {
                tidalVolume += phase.volume();
                exSeconds += phase.seconds();
                expirations++;
            } else {
                inSeconds += phase.seconds();
                endExpiratory += expired(phase.start);
                inspirations++;
            }
        }
        if (inspirations > 0 && expirations > 0) {
            double tv = tidalVolume / expirations;
            double tin = inSeconds / inspirations;
            double tex = exSeconds / expirations;
            double rate = 60 / (tin + tex);
            double level = endExpiratory / inspirations;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int idx = 0; idx < count(); idx++) {
                min = Math.min(min, expired(idx));
                max = Math.max(max, expired(idx));
            }
            double ic = level - min;
            putWithZ(set, ENumericSignal.SPIRO_SVC_TV, tv * factor);
            putWithZ(set, ENumericSignal.SPIRO_TIN, tin);
            putWithZ(set, ENumericSignal.SPIRO_TEX, tex);
            putWithZ(set, ENumericSignal.SPIRO_TTOT, tin + tex);
            putWithZ(set, ENumericSignal.SPIRO_BF, rate);
            putWithZ(set, ENumericSignal.SPIRO_SVC_MV, tv * factor * rate);
            putWithZ(set, ENumericSignal.SPIRO_ERV, (max - level) * factor);
            putWithZ(set, ENumericSignal.SPIRO_IC, ic * factor);
            putWithZ(set, ENumericSignal.SPIRO_IRV, Math.max(0, ic - tv) * factor);
        }
        return true;
    }

    private boolean measureVentilation(MutableMeasurementSet set, List<Phase> phases) {
        double volume = 0;
        int breaths = 0;
        for (Phase phase : phases) {
            if (phase.expiration) {
                volume += phase.volume();
                breaths++;
            }
        }
        double seconds = (phases.get(phases.size() - 1).end - phases.get(0).start) / hz();
        if (breaths == 0 || seconds <= 0) {
            return false;
        }
        double factor = standardFactor() / 1000;
        putWithZ(set, ENumericSignal.SPIRO_MVV, volume * factor * 60 / seconds);
        putWithZ(set, ENumericSignal.SPIRO_MVV_RR, breaths * 60 / seconds);
        putWithZ(set, ENumericSignal.SPIRO_MVV_TV, volume * factor / breaths);
        putWithZ(set, ENumericSignal.SPIRO_MVVT, seconds);
        return true;
    }

    // -- trials, grade, interpretation ------------------------------------------------------------

    @Override
    public void addPreTrial(ESPDIManeuver maneuver, SpirometryTrial trial) {
        preTrials.computeIfAbsent(maneuver, m -> new ArrayList<>()).add(trial);
    }

    @Override
    public void addPostTrial(ESPDIManeuver maneuver, SpirometryTrial trial) {
        postTrials.computeIfAbsent(maneuver, m -> new ArrayList<>()).add(trial);
    }

    @Override
    public ESpirometryQualityGrade getPreQualityGrade() {
        return grade(preTrials.getOrDefault(maneuver, Collections.emptyList()));
    }

    @Override
    public ESpirometryQualityGrade getPostQualityGrade() {
        return grade(postTrials.getOrDefault(maneuver, Collections.emptyList()));
    }

    /**
     * ATS/ERS 2019: A at least three acceptable trials whose two largest values differ by no more
     * than the grade's tolerance, B to D two acceptable ones within the tolerance, E beyond it or a
     * single acceptable trial, U only usable trials, F none. FVC trials are acceptable with a valid
     * start and end (FET or plateau) and usable with a valid start, compared on FVC and FEV1; SVC and
     * MVV trials on their VC or MVV (MVV differences in 0.1 l/min).
     */
    private ESpirometryQualityGrade grade(List<SpirometryTrial> trials) {
        if (trials.isEmpty() || maneuver == ESPDIManeuver.Undefined) {
            return ESpirometryQualityGrade.Undefined;
        }
        List<IImmutableMeasurementSet> acceptable = new ArrayList<>();
        boolean usable = false;
        for (SpirometryTrial trial : trials) {
            IImmutableMeasurementSet set = trial.getMeasurements();
            if (maneuver == ESPDIManeuver.FVC) {
                boolean start = value(set, ENumericSignal.SPIRO_BE_VOLUME_OK) == 1;
                usable |= start;
                if (start && (value(set, ENumericSignal.SPIRO_FET_OK) == 1 || value(set, ENumericSignal.SPIRO_EOT_VOLUME_OK) == 1)) {
                    acceptable.add(set);
                }
            } else if (value(set, maneuver == ESPDIManeuver.SVC ? ENumericSignal.SPIRO_SVC : ENumericSignal.SPIRO_MVV) > 0) {
                acceptable.add(set);
            }
        }
        if (acceptable.isEmpty()) {
            return usable ? ESpirometryQualityGrade.U : ESpirometryQualityGrade.F;
        }
        if (acceptable.size() == 1) {
            return ESpirometryQualityGrade.E;
        }
        double difference;
        if (maneuver == ESPDIManeuver.FVC) {
            difference = Math.max(spread(acceptable, ENumericSignal.SPIRO_FVC), spread(acceptable, ENumericSignal.SPIRO_FEV1_0)) * 1000;
        } else if (maneuver == ESPDIManeuver.SVC) {
            difference = spread(acceptable, ENumericSignal.SPIRO_SVC) * 1000;
        } else {
            difference = spread(acceptable, ENumericSignal.SPIRO_MVV) * 10;
        }
        for (ESpirometryQualityGrade grade : new ESpirometryQualityGrade[] {ESpirometryQualityGrade.A, ESpirometryQualityGrade.B,
                ESpirometryQualityGrade.C, ESpirometryQualityGrade.D}) {
            if ((grade != ESpirometryQualityGrade.A || acceptable.size() >= 3) && difference <= grade.getToleranceMl(age)) {
                return grade;
            }
        }
        return ESpirometryQualityGrade.E;
    }

    /** The difference between the largest and the second largest value. */
    private static double spread(List<IImmutableMeasurementSet> sets, ENumericSignal signal) {
        double first = -Double.MAX_VALUE;
        double second = -Double.MAX_VALUE;
        for (IImmutableMeasurementSet set : sets) {
            double value = value(set, signal);
            if (value > first) {
                second = first;
                first = value;
            } else if (value > second) {
                second = value;
            }
        }
        return first - second;
    }

    private static double value(IMeasurementSet set, ENumericSignal signal) {
        Measurement measurement = set.get(signal);
        return measurement == null ? Double.NaN : measurement.getFactor().convertToResolution(EResolution.NONE, measurement.getValue());
    }

    private static double best(List<SpirometryTrial> trials, ENumericSignal signal) {
        double best = Double.NaN;
        for (SpirometryTrial trial : trials) {
            double value = value(trial.getMeasurements(), signal);
            if (!Double.isNaN(value) && !(value <= best)) {
                best = value;
            }
        }
        return best;
    }

    @Override
    public IntegerList getPreInterpretationCodes() {
        return interpretation(preTrials.getOrDefault(ESPDIManeuver.FVC, Collections.emptyList()), getPreQualityGrade(), null);
    }

    @Override
    public IntegerList getPostInterpretationCodes() {
        return interpretation(postTrials.getOrDefault(ESPDIManeuver.FVC, Collections.emptyList()), getPostQualityGrade(),
                preTrials.getOrDefault(ESPDIManeuver.FVC, Collections.emptyList()));
    }

    /**
     * The pattern (FEV1/FVC and FVC against their lower limits) and, if abnormal, the severity by the
     * FEV1 z-score (mild above -2.5, moderate to -4, severe below); after the bronchodilator whether
     * FEV1 or FVC rose by more than 10 % of its predicted value; a note when the grade is D or worse.
     */
    private IntegerList interpretation(List<SpirometryTrial> trials, ESpirometryQualityGrade grade, List<SpirometryTrial> before) {
        IntegerList codes = new IntegerList(4);
        double[] ratioRef = references.get(ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
        double[] fvcRef = references.get(ENumericSignal.SPIRO_FVC);
        double[] fev1Ref = references.get(ENumericSignal.SPIRO_FEV1_0);
        double fvc = best(trials, ENumericSignal.SPIRO_FVC);
        double fev1 = best(trials, ENumericSignal.SPIRO_FEV1_0);
        if (maneuver != ESPDIManeuver.FVC || ratioRef == null || Double.isNaN(fvc) || Double.isNaN(fev1) || fvc <= 0) {
            return codes;
        }
        boolean obstruction = 100 * fev1 / fvc < ratioRef[0] - LLN_Z * ratioRef[1];
        boolean restriction = fvc < fvcRef[0] - LLN_Z * fvcRef[1];
        codes.add(obstruction && restriction ? MIXED : obstruction ? OBSTRUCTION : restriction ? RESTRICTION : NORMAL);
        if (obstruction || restriction) {
            double z = (fev1 - fev1Ref[0]) / fev1Ref[1];
            codes.add(z > -2.5 ? MILD : z >= -4 ? MODERATE : SEVERE);
        }
        if (before != null && !before.isEmpty()) {
            double fev1Rise = (fev1 - best(before, ENumericSignal.SPIRO_FEV1_0)) / fev1Ref[0];
            double fvcRise = (fvc - best(before, ENumericSignal.SPIRO_FVC)) / fvcRef[0];
            codes.add(fev1Rise > 0.1 || fvcRise > 0.1 ? BRONCHODILATOR_RESPONSE : NO_BRONCHODILATOR_RESPONSE);
        }
        if (grade.compareTo(ESpirometryQualityGrade.D) >= 0) {
            codes.add(LIMITED_QUALITY);
        }
        return codes;
    }

    // -- the forced expiration --------------------------------------------------------------------

    /** The forced expiration (and inspiration after it) of the flow taken so far; peak -1 if none. */
    private final class Forced {
        final int samples = count();
        final double factor = standardFactor();
        int peak = -1;
        int start;
        int end;
        double pef;
        double fvc;
        double zero;
        double bev;
        double fet;
        double eotVolume;

        Forced() {
            for (int idx = 0; idx < samples; idx++) {
                if (peak < 0 || flow(idx) > flow(peak)) {
                    peak = idx;
                }
            }
            if (peak < 0 || flow(peak) < MIN_PEF) {
                peak = -1;
                return;
            }
            start = 0;
            for (int idx = 1; idx <= peak; idx++) {
                if (expired(idx) < expired(start)) {
                    start = idx;
                }
            }
            end = peak;
            while (end + 1 < samples && flow(end + 1) > 0) {
                end++;
            }
            pef = flow(peak) * factor;
            fvc = volume(end);
            zero = Math.max(start, peak - volume(peak) / pef * hz());
            bev = volumeAt(zero);
            fet = (end - zero) / hz();
            eotVolume = fvc - volumeAt(end - hz());
        }

        /** Expired volume since full inspiration, in ml. */
        double volume(int idx) {
            return (expired(idx) - expired(start)) * factor;
        }

        double volumeAt(double position) {
            double clamped = Math.max(start, Math.min(end, position));
            int idx = (int) clamped;
            return idx >= end ? volume(end) : volume(idx) + (volume(idx + 1) - volume(idx)) * (clamped - idx);
        }

        /** The first sample of the expiration at which the volume reached the given one. */
        int reached(double volume) {
            for (int idx = start; idx <= end; idx++) {
                if (volume(idx) >= volume) {
                    return idx;
                }
            }
            return end;
        }

        boolean startOk() {
            return bev <= Math.max(0.05 * fvc, 100);
        }

        boolean fetOk() {
            boolean child = age != null && age.toTotalMonths() <= 120;
            return fet >= (child ? 3 : 6);
        }

        boolean eotOk() {
            return eotVolume < 25;
        }

        /** ml/s between the two parts of the FVC. */
        double meanFlow(double from, double to) {
            double seconds = (reached(to * fvc) - reached(from * fvc)) / hz();
            return seconds > 0 ? (to - from) * fvc / seconds : Double.NaN;
        }

        void measure(MutableMeasurementSet set) {
            putWithZ(set, ENumericSignal.SPIRO_FVC, fvc / 1000);
            putWithZ(set, ENumericSignal.SPIRO_PEF, pef / 1000);
            double[] seconds = {0.5, 1, 2, 3, 6};
            ENumericSignal[] fev = {ENumericSignal.SPIRO_FEV0_5, ENumericSignal.SPIRO_FEV1_0, ENumericSignal.SPIRO_FEV2_0,
                    ENumericSignal.SPIRO_FEV3_0, ENumericSignal.SPIRO_FEV6_0};
            ENumericSignal[] fevRatio = {ENumericSignal.SPIRO_FEV0_5_FVC_RAT, ENumericSignal.SPIRO_FEV1_0_FVC_RAT,
                    ENumericSignal.SPIRO_FEV2_0_FVC_RAT, ENumericSignal.SPIRO_FEV3_0_FVC_RAT, ENumericSignal.SPIRO_FEV6_0_FVC_RAT};
            double fev1 = volumeAt(zero + hz());
            for (int idx = 0; idx < seconds.length; idx++) {
                if (seconds[idx] <= 1 || zero + seconds[idx] * hz() <= end) {
                    double value = volumeAt(zero + seconds[idx] * hz());
                    putWithZ(set, fev[idx], value / 1000);
                    putWithZ(set, fevRatio[idx], 100 * value / fvc);
                    if (idx == 4) {
                        putWithZ(set, ENumericSignal.SPIRO_FEV1_0_FEV6_0_RAT, 100 * fev1 / value);
                    }
                }
            }
            double[] parts = {0.25, 0.5, 0.75};
            ENumericSignal[] fef = {ENumericSignal.SPIRO_FEF25_PCT, ENumericSignal.SPIRO_FEF50_PCT, ENumericSignal.SPIRO_FEF75_PCT};
            ENumericSignal[] mef = {ENumericSignal.SPIRO_MEF75_PCT, ENumericSignal.SPIRO_MEF50_PCT, ENumericSignal.SPIRO_MEF25_PCT};
            for (int idx = 0; idx < parts.length; idx++) {
                double flow = flow(reached(parts[idx] * fvc)) * factor / 1000;
                putWithZ(set, fef[idx], flow);
                putWithZ(set, mef[idx], flow);
            }
            putWithZ(set, ENumericSignal.SPIRO_FEF25_75_PCT, meanFlow(0.25, 0.75) / 1000);
            putWithZ(set, ENumericSignal.SPIRO_MMEF, meanFlow(0.25, 0.75) / 1000);
            putWithZ(set, ENumericSignal.SPIRO_FEF25_50_PCT, meanFlow(0.25, 0.5) / 1000);
            putWithZ(set, ENumericSignal.SPIRO_FEF50_75_PCT, meanFlow(0.5, 0.75) / 1000);
            putWithZ(set, ENumericSignal.SPIRO_FEF75_85_PCT, meanFlow(0.75, 0.85) / 1000);
            if (fvc > 1200) {
                putWithZ(set, ENumericSignal.SPIRO_FEF0_2_1_2, meanFlow(200 / fvc, 1200 / fvc) / 1000);
            }
            putWithZ(set, ENumericSignal.SPIRO_FET, fet);
            putWithZ(set, ENumericSignal.SPIRO_FET2575, (reached(0.75 * fvc) - reached(0.25 * fvc)) / hz());
            double area = 0;
            for (int idx = start + 1; idx <= end; idx++) {
                area += flow(idx) * factor * (volume(idx) - volume(idx - 1));
            }
            putWithZ(set, ENumericSignal.SPIRO_AEX, area / 1e6);
            // the criteria as flags: 1 met, 0 not
            set.put(new Measurement(ENumericSignal.SPIRO_BE_VOLUME_OK, EResolution.NONE, startOk() ? 1 : 0));
            set.put(new Measurement(ENumericSignal.SPIRO_FET_OK, EResolution.NONE, fetOk() ? 1 : 0));
            set.put(new Measurement(ENumericSignal.SPIRO_EOT_VOLUME_OK, EResolution.NONE, eotOk() ? 1 : 0));
            measureInspiration(set);
        }

        /** The inspiration after the expiration: volumes in ml from the end of the expiration. */
        private void measureInspiration(MutableMeasurementSet set) {
            int first = end + 1;
            while (first < samples && flow(first) >= -FLOW_THRESHOLD) {
                first++;
            }
            int last = first;
            double fivc = 0;
            double pif = 0;
            for (int idx = first; idx < samples && flow(idx) < 0; idx++) {
                last = idx;
                fivc = Math.max(fivc, volume(end) - volume(idx));
                pif = Math.max(pif, -flow(idx) * factor);
            }
            if (fivc < 200) {
                return;
            }
            putWithZ(set, ENumericSignal.SPIRO_FIVC, fivc / 1000);
            putWithZ(set, ENumericSignal.SPIRO_PIF, pif / 1000);
            double[] seconds = {0.5, 1, 2, 3, 6};
            ENumericSignal[] fiv = {ENumericSignal.SPIRO_FIV0_5, ENumericSignal.SPIRO_FIV1, ENumericSignal.SPIRO_FIV2_0,
                    ENumericSignal.SPIRO_FIV3_0, ENumericSignal.SPIRO_FIV6_0};
            for (int idx = 0; idx < seconds.length; idx++) {
                int at = first + (int) Math.round(seconds[idx] * hz());
                if (at <= last || seconds[idx] <= 1) {
                    double value = volume(end) - volume(Math.min(at, last));
                    putWithZ(set, fiv[idx], value / 1000);
                    if (idx == 1) {
                        putWithZ(set, ENumericSignal.SPIRO_FIV1_FIVC_RAT, 100 * value / fivc);
                        putWithZ(set, ENumericSignal.SPIRO_FIV1_FVC_RAT, 100 * value / fvc);
                    }
                }
            }
            int[] at = new int[5];
            double[] parts = {0.25, 0.5, 0.75, 0.85, 0.2};
            for (int part = 0; part < parts.length; part++) {
                double target = part == 4 ? 200 : parts[part] * fivc;
                at[part] = last;
                for (int idx = first; idx <= last; idx++) {
                    if (volume(end) - volume(idx) >= target) {
                        at[part] = idx;
                        break;
                    }
                }
            }
            double fif50 = -flow(at[1]) * factor / 1000;
            putWithZ(set, ENumericSignal.SPIRO_FIF25_PCT, -flow(at[0]) * factor / 1000);
            putWithZ(set, ENumericSignal.SPIRO_FIF50_PCT, fif50);
            putWithZ(set, ENumericSignal.SPIRO_FIF75_PCT, -flow(at[2]) * factor / 1000);
            putWithZ(set, ENumericSignal.SPIRO_MIF75_PCT, -flow(at[0]) * factor / 1000);
            putWithZ(set, ENumericSignal.SPIRO_MIF50_PCT, fif50);
            putWithZ(set, ENumericSignal.SPIRO_MIF25_PCT, -flow(at[2]) * factor / 1000);
            putWithZ(set, ENumericSignal.SPIRO_FIF25_75_PCT, inspiredFlow(at[0], at[2], 0.5 * fivc));
            putWithZ(set, ENumericSignal.SPIRO_FIF25_50_PCT, inspiredFlow(at[0], at[1], 0.25 * fivc));
            putWithZ(set, ENumericSignal.SPIRO_FIF50_75_PCT, inspiredFlow(at[1], at[2], 0.25 * fivc));
            putWithZ(set, ENumericSignal.SPIRO_FIF75_85_PCT, inspiredFlow(at[2], at[3], 0.1 * fivc));
            if (fivc > 1200) {
                int at1200 = at[4];
                for (int idx = at[4]; idx <= last && volume(end) - volume(idx) < 1200; idx++) {
                    at1200 = idx + 1;
                }
                putWithZ(set, ENumericSignal.SPIRO_FIF0_2_1_2, inspiredFlow(at[4], at1200, 1000));
            }
            double fef50 = flow(reached(0.5 * fvc)) * factor / 1000;
            putWithZ(set, ENumericSignal.SPIRO_FIF50_FEF50_RAT, 100 * fif50 / fef50);
            putWithZ(set, ENumericSignal.SPIRO_MIF50_MEF50_RAT, 100 * fif50 / fef50);
            double area = 0;
            for (int idx = first + 1; idx <= last; idx++) {
                area += -flow(idx) * factor * (volume(idx - 1) - volume(idx));
            }
            putWithZ(set, ENumericSignal.SPIRO_AIN, area / 1e6);
        }

        /** l/s for the volume inspired between the two samples. */
        private double inspiredFlow(int from, int to, double volume) {
            return to > from ? volume / ((to - from) / hz()) / 1000 : Double.NaN;
        }
    }
}
