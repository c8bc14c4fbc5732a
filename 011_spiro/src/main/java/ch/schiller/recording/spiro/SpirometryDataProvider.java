package ch.schiller.recording.spiro;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/// Provides spirometry trial related data which can be used by report generators, data viewers etc.
///
/// Includes predefined comparison logic as well as numeric conversion and formatting.
public final class SpirometryDataProvider {

    /**
     * This is returned for every value that is missing, NaN or infinite. svcValueToString compares
     * against it to skip the [e]/[i] suffix.
     */
    public static final String NOT_AVAILABLE = "-";

    /**
     * Decimals for plain values.
     */
    private static final int VALUE_SCALE = 2;
    /**
     * Decimals for the values of signals in RATIO_SIGNALS.
     */
    private static final int VALUE_RATIO_SCALE = 1;
    /**
     * Percent-of-reference and pre/post change are displayed as whole numbers with a percent sign.
     */
    private static final int RATIO_SCALE = 0;
    /**
     * Z-scores always use two decimals, ratio signals included.
     */
    private static final int ZSCORE_SCALE = 2;

    /// List of measurement ratios which will be calculated for spirometry reports
    private static final List<RatioData> MEASUREMENT_RATIOS = Collections.unmodifiableList(Arrays.asList(
            new RatioData(ENumericSignal.SPIRO_FEV0_5_FVC_RAT, ENumericSignal.SPIRO_FEV0_5, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ENumericSignal.SPIRO_FEV1_0, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FEV3_0_FVC_RAT, ENumericSignal.SPIRO_FEV3_0, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FEV6_0_FVC_RAT, ENumericSignal.SPIRO_FEV6_0, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FEV1_0_FEV6_0_RAT, ENumericSignal.SPIRO_FEV1_0, ENumericSignal.SPIRO_FEV6_0),
            new RatioData(ENumericSignal.SPIRO_FIV1_FIVC_RAT, ENumericSignal.SPIRO_FIV1, ENumericSignal.SPIRO_FIVC),
            new RatioData(ENumericSignal.SPIRO_FIV1_FVC_RAT, ENumericSignal.SPIRO_FIV1, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FEV2_0_FVC_RAT, ENumericSignal.SPIRO_FEV2_0, ENumericSignal.SPIRO_FVC),
            new RatioData(ENumericSignal.SPIRO_FIF50_FEF50_RAT, ENumericSignal.SPIRO_FIF50_PCT, ENumericSignal.SPIRO_FEF50_PCT),
            new RatioData(ENumericSignal.SPIRO_MIF50_MEF50_RAT, ENumericSignal.SPIRO_MIF50_PCT, ENumericSignal.SPIRO_MEF50_PCT),
            new RatioData(ENumericSignal.SPIRO_FEV0_5_SVC_RAT, ENumericSignal.SPIRO_FEV0_5, ENumericSignal.SPIRO_SVC),
            new RatioData(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ENumericSignal.SPIRO_FEV1_0, ENumericSignal.SPIRO_SVC),
            new RatioData(ENumericSignal.SPIRO_FEV2_0_SVC_RAT, ENumericSignal.SPIRO_FEV2_0, ENumericSignal.SPIRO_SVC),
            new RatioData(ENumericSignal.SPIRO_FEV3_0_SVC_RAT, ENumericSignal.SPIRO_FEV3_0, ENumericSignal.SPIRO_SVC)
    ));

    /// List with all signals which are ratios
    private static final List<ENumericSignal> RATIO_SIGNALS;

    static {
        // RATIO_SIGNALS selects the one-decimal display scale. FEV1/VC and FEV1/VCmax are added by
        // hand because they are not single numerator/denominator pairs in MEASUREMENT_RATIOS. A
        // ratio signal missing here is displayed with two decimals.
        List<ENumericSignal> ratioSignals = MEASUREMENT_RATIOS.stream().map(m -> m.ratioSignal).collect(Collectors.toCollection(ArrayList::new));
        ratioSignals.add(ENumericSignal.SPIRO_FEV1_0_VC_RAT);
        ratioSignals.add(ENumericSignal.SPIRO_FEV1_0_VCMAX_RAT);

        RATIO_SIGNALS = Collections.unmodifiableList(ratioSignals);
    }

    private final IImmutableMeasurementSet references;
    private final IImmutableMeasurementSet lowerLimits;
    private final ESpirometryReportType reportType;
    private final EUnit pefUnit;
    private final Locale locale;
    private final List<IImmutableMeasurementSet> preMeasurements;
    private final List<IImmutableMeasurementSet> postMeasurements;


    /// Creates a spirometry report data provider instance
    ///
    /// @param references  the measurement set which contains the reference values, must not be null
    /// @param lowerLimits the measurement set which contains the lower limits, must not be null
    /// @param stepMap     map which contains the pre- and post-measurements, must not be null
    /// @param reportType  the type of spirometry report, must not be null
    /// @param pefUnit     the unit of PEF values
    public SpirometryDataProvider(IImmutableMeasurementSet references, IImmutableMeasurementSet lowerLimits,
                                  Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap,
                                  ESpirometryReportType reportType, EUnit pefUnit) {
        // The default locale is read once here; later changes to it do not affect this instance.
        this(references, lowerLimits, stepMap, reportType, pefUnit, Locale.getDefault());
    }

    /// Creates a spirometry report data provider instance
    ///
    /// @param references  the measurement set which contains the reference values, must not be null
    /// @param lowerLimits the measurement set which contains the lower limits, must not be null
    /// @param stepMap     map which contains the pre- and post-measurements, must not be null
    /// @param reportType  the type of spirometry report, must not be null
    /// @param pefUnit     the unit of PEF values
    /// @param locale      the locale to be used when generating output, must not be null
    public SpirometryDataProvider(IImmutableMeasurementSet references, IImmutableMeasurementSet lowerLimits,
                                  Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap,
                                  ESpirometryReportType reportType, EUnit pefUnit,
                                  Locale locale) {
        this.references = references;
        this.reportType = reportType;
        this.lowerLimits = lowerLimits;
        this.pefUnit = pefUnit;
        this.locale = locale;

        // The FVC, SVC and MVV step lists of one phase are passed to
        // MeasurementUtils.mergeListsAtSameIndex in this order, and a missing step adds an empty
        // list. Trial counts and all trial indices refer to the resulting list.
        this.preMeasurements = MeasurementUtils.mergeListsAtSameIndex(
                Arrays.asList(
                        stepMap.get(ESpirometryStepType.Pre_FVC) != null ? stepMap.get(ESpirometryStepType.Pre_FVC).getMeasurementLists() : Collections.emptyList(),
                        stepMap.get(ESpirometryStepType.Pre_SVC) != null ? stepMap.get(ESpirometryStepType.Pre_SVC).getMeasurementLists() : Collections.emptyList(),
                        stepMap.get(ESpirometryStepType.Pre_MVV) != null ? stepMap.get(ESpirometryStepType.Pre_MVV).getMeasurementLists() : Collections.emptyList()
                )
        );
        this.postMeasurements = MeasurementUtils.mergeListsAtSameIndex(Arrays.asList(
                stepMap.get(ESpirometryStepType.Post_FVC) != null ? stepMap.get(ESpirometryStepType.Post_FVC).getMeasurementLists() : Collections.emptyList(),
                stepMap.get(ESpirometryStepType.Post_SVC) != null ? stepMap.get(ESpirometryStepType.Post_SVC).getMeasurementLists() : Collections.emptyList(),
                stepMap.get(ESpirometryStepType.Post_MVV) != null ? stepMap.get(ESpirometryStepType.Post_MVV).getMeasurementLists() : Collections.emptyList()
        ));
    }

    /// Returns the number of pre-trials
    ///
    /// @return number of pre-trials
    public int getPreTrialCount() {
        return this.preMeasurements.size();

    }

    /// Returns the number of post-trials
    ///
    /// @return number of post-trials
    public int getPostTrialCount() {
        return this.postMeasurements.size();
    }

    /// Returns a label/display name for the given spirometry signal
    ///
    /// @param signal the signal, must not be null
    /// @return label/display name for the signal
    public String getSignalName(ENumericSignal signal) {
        return signal.getDisplayName(locale);
    }

    /// Returns the acronym of the given signal's unit enclosed in square brackets
    ///
    /// @see #getSignalUnit(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the acronym of the signal's unit in brackets
    public String getSignalUnitAsString(ENumericSignal signal) {
        return "[" + getSignalUnit(signal).getAcronym(locale) + "]";
    }

    /// Returns the unit of the give signal, which is either retrieved from {@link ENumericSignal#getBaseUnit()}
    /// or, if the signal is {@link ENumericSignal#SPIRO_PEF}, from the pefUnit parameter in the constructor.
    ///
    /// @param signal the signal, must not be null
    /// @return the unit of the signal
    public EUnit getSignalUnit(ENumericSignal signal) {
        // Only PEF has a configurable unit, and correctPefValue converts PEF values to match it.
        return signal == ENumericSignal.SPIRO_PEF ? this.pefUnit : signal.getBaseUnit();
    }


    // ##################################################################################
    // Value related functions which give a String
    // ##################################################################################

    /// Returns the reference value of the given signal as String
    ///
    /// @param signal the signal, must not be null
    /// @return reference value as String
    public String getReferenceAsString(ENumericSignal signal) {
        return valueToString(getReference(signal), false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the lower limit value of the given signal as String
    ///
    /// @param signal the signal, must not be null
    /// @return lower limit value as String
    public String getLowerLimitAsString(ENumericSignal signal) {
        return valueToString(getLowerLimit(signal), false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the best pre-value as String. For SVC, the best pre-IVC value is taken into account to mark
    /// the value as expiratory or inspiratory.
    ///
    /// @param signal the signal, must not be null
    /// @return the best pre-value of the signal as String
    public String getBestPreAsString(ENumericSignal signal) {
        float value = getBestPre(signal);
        if (signal == ENumericSignal.SPIRO_SVC) {
            // Outside Trial1 the best IVC comes from the best SVC trial, the same trial as the
            // best SVC, so the [e]/[i] mark compares values of one trial.
            return svcValueToString(value, getBestPre(ENumericSignal.SPIRO_IVC));
        }
        return valueToString(value, false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the ratio value of the best pre measurement compared to the reference value as String
    ///
    /// @param signal the signal, must not be null
    /// @return ratio value as String
    public String getBestPreToRefRatioAsString(ENumericSignal signal) {
        return valueToString(getBestPreToRefRatio(signal), true, RATIO_SCALE);
    }

    /// Returns the value of the given pre-measurement signal and trial index as String. For SVC, also the
    /// IVC signal value and trial selector for inspiratory or expiratory SVC is taken into account.
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return the value as String
    public String getPreTrialValueAsString(ENumericSignal signal, int trialIndex) {
        float value = getPreTrialValue(signal, trialIndex);
        if (signal == ENumericSignal.SPIRO_SVC) {
            return svcValueToString(value, getPreTrialValue(ENumericSignal.SPIRO_IVC, trialIndex));
        }
        return valueToString(value, false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the best post-value as String
    ///
    /// @see #getBestPreAsString(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the best post-value of the signal as String
    public String getBestPostAsString(ENumericSignal signal) {
        float value = getBestPost(signal);
        if (signal == ENumericSignal.SPIRO_SVC) {
            return svcValueToString(value, getBestPost(ENumericSignal.SPIRO_IVC));
        }
        return valueToString(value, false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the ratio of the best post-measurement compared to the reference value as String
    ///
    /// @see #getBestPreToRefRatioAsString(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the ratio value as String
    public String getBestPostToRefRatioAsString(ENumericSignal signal) {
        return valueToString(getBestPostToRefRatio(signal), true, RATIO_SCALE);
    }

    /// Returns the value of the given post-measurement signal and trial index as String
    ///
    /// @see #getPreTrialValueAsString(ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return the value as String
    public String getPostTrialValueAsString(ENumericSignal signal, int trialIndex) {
        float value = getPostTrialValue(signal, trialIndex);
        if (signal == ENumericSignal.SPIRO_SVC) {
            return svcValueToString(value, getPostTrialValue(ENumericSignal.SPIRO_IVC, trialIndex));
        }
        return valueToString(value, false, isRatioSignal(signal) ? VALUE_RATIO_SCALE : VALUE_SCALE);
    }

    /// Returns the pre-post-ratio as String
    ///
    /// @see #calcPrePostRatio(ENumericSignal signal)
    ///
    /// @param signal the signal, must not be null
    /// @return the pre-post-ratio as String
    public String getPrePostRatioAsString(ENumericSignal signal) {
        return valueToString(calcPrePostRatio(signal), true, RATIO_SCALE);
    }

    /// Returns the pre-Z-Score as String
    ///
    /// @see #getBestPreZScore(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the pre-Z-Score as String
    public String getBestPreZScoreAsString(ENumericSignal signal) {
        return valueToString(getBestPreZScore(signal), false, ZSCORE_SCALE);
    }

    /// Retuns the pre-Z-Score value as String
    ///
    /// @see #getPreZScoreValue(ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return Z-Score value as String
    public String getPreZScoreValueAsString(ENumericSignal signal, int trialIndex) {
        return valueToString(getPreZScoreValue(signal, trialIndex), false, ZSCORE_SCALE);
    }

    /// Returns the post-Z-Score as String
    ///
    /// @see #getBestPostZScore(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the post-Z-Score as String
    public String getBestPostZScoreAsString(ENumericSignal signal) {
        return valueToString(getBestPostZScore(signal), false, ZSCORE_SCALE);
    }

    /// Retuns the post-Z-Score value as String
    ///
    /// @see #getPostZScoreValue(ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return Z-Score value as String
    public String getPostZScoreValueAsString(ENumericSignal signal, int trialIndex) {
        return valueToString(getPostZScoreValue(signal, trialIndex), false, ZSCORE_SCALE);
    }


    // ##################################################################################
    // Value related functions (String)
    // ##################################################################################

    /// return true if the given signal is a ratio
    private boolean isRatioSignal(ENumericSignal signal) {
        return RATIO_SIGNALS.contains(signal);
    }

    /// Converts the given value to a readable String. It will be always rounded to the given scale.
    ///
    /// @param value          the float value to be converted
    /// @param addPercentSign if true, a percent sign will be added
    /// @param scale          the scale to be used
    /// @return value as readable String
    private String valueToString(float value, boolean addPercentSign, int scale) {
        // NaN and infinities, from missing values or division by zero, become NOT_AVAILABLE, and
        // no percent sign is appended to it.
        if (!Double.isFinite(value)) {
            return NOT_AVAILABLE;
        }
        // BigDecimal.valueOf widens the float to double and uses that double's decimal string. So
        // 0.1f is rounded from 0.10000000149011612 and gives "0.10" at scale 2. toPlainString
        // never uses exponent notation, and the decimal separator is always '.', whatever the
        // locale.
        final String valueAsString = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        return addPercentSign ? valueAsString + "%" : valueAsString;
    }

    /// Converts the given SVC value to a readable String with given scale. Also an [i] or [e] sign
    /// will be added depending of the given ivcValue.
    ///
    /// @param svcValue the SVC value to be converted
    /// @param ivcValue the associated IVC value
    /// @return value as readable String
    private String svcValueToString(float svcValue, float ivcValue) {
        StringBuilder sb = new StringBuilder(valueToString(svcValue, false, VALUE_SCALE));
        if (!sb.toString().equals(NOT_AVAILABLE)) {
            if (Double.isFinite(ivcValue)) {
                // The suffix is "[e]" when SVC is larger than IVC and "[i]" otherwise, so equal
                // values show "[i]". There is no suffix when the SVC is not available or the IVC
                // is NaN or infinite.
                sb.append(' ').append(svcValue > ivcValue ? "[e]" : "[i]");
            }
        }
        return sb.toString();
    }


    // ##################################################################################
    // Value related functions which return a float value
    // ##################################################################################

    /// Returns the reference value of the given signal. If the signal is {@link ENumericSignal#SPIRO_PEF},
    /// the value will be converted to LiterPerMinute if {@link #pefUnit} is LiterPerMinute
    ///
    /// @param signal the signal, must not be null
    /// @return reference value
    public float getReference(ENumericSignal signal) {
        float reference = getMeasurementValue(this.references.get(signal));
        // The PEF reference is converted like the PEF trial values, so best-to-reference ratios
        // compare values in one unit.
        return signal == ENumericSignal.SPIRO_PEF ? correctPefValue(reference) : reference;
    }

    /// Returns the lower limit value of the given signal. If the signal is {@link ENumericSignal#SPIRO_PEF},
    /// the value will be converted to LiterPerMinute if {@link #pefUnit} is LiterPerMinute
    ///
    /// @param signal the signal, must not be null
    /// @return lower limit value
    public float getLowerLimit(ENumericSignal signal) {
        float lowerLimit = getMeasurementValue(this.lowerLimits.get(signal));
        return signal == ENumericSignal.SPIRO_PEF ? correctPefValue(lowerLimit) : lowerLimit;
    }

    /// Returns the best pre-value of the given signal based on the predefined logic
    ///
    /// @see #getBest(List, ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return best pre-value
    public float getBestPre(ENumericSignal signal) {
        return getBest(this.preMeasurements, signal);
    }

    /// Returns the ratio value of the best pre measurement compared to the reference value
    ///
    /// @param signal the signal, must not be null
    /// @return ratio value
    public float getBestPreToRefRatio(ENumericSignal signal) {
        // The best value in percent of the reference, rounded to a whole number with Math.rint
        // (halves go to even): best 3.6 and reference 4.0 give 90. A reference of 0 gives infinity
        // or NaN.
        return (float) Math.rint(calcRatio(getBestPre(signal), getReference(signal)));
    }

    /// Returns the value of the given pre-measurement signal and trial index. If the signal is {@link ENumericSignal#SPIRO_PEF},
    /// the value will be converted to LiterPerMinute if {@link #pefUnit} is LiterPerMinute
    ///
    /// @see #getTrialValue(List, ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return value
    public float getPreTrialValue(ENumericSignal signal, int trialIndex) {
        return getTrialValue(this.preMeasurements, signal, trialIndex);
    }

    /// Returns the best post-value
    ///
    /// @see #getBestPre(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return best post-value
    public float getBestPost(ENumericSignal signal) {
        return getBest(this.postMeasurements, signal);
    }

    /// Returns the ratio of the best post-measurement compared to the reference value
    ///
    /// @see #getBestPreToRefRatio(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return ratio value
    public float getBestPostToRefRatio(ENumericSignal signal) {
        return (float) Math.rint(calcRatio(getBestPost(signal), getReference(signal)));
    }

    /// Returns the value of the given post-measurement signal and trial index
    ///
    /// @see #getPreTrialValue(ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the trial index the value shall be taken of
    /// @return value
    public float getPostTrialValue(ENumericSignal signal, int trialIndex) {
        return getTrialValue(this.postMeasurements, signal, trialIndex);
    }

    /// Returns the pre-Z-Score value of the best pre-measurement
    ///
    /// @param signal the signal, must not be null
    /// @return the Z-Score value
    public float getBestPreZScore(ENumericSignal signal) {
        return getBestZScore(this.preMeasurements, signal);
    }

    /// Returns the pre-Z-Score of the given measurement signal and trial index
    ///
    /// @see #getZScoreValue(List, ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the trial index the value shall be taken of
    /// @return the Z-Score value, can be NaN
    public float getPreZScoreValue(ENumericSignal signal, int trialIndex) {
        return getZScoreValue(this.preMeasurements, signal, trialIndex);
    }

    /// Returns the post-Z-Score of the best post-measurement
    ///
    /// @see #getBestPreZScore(ENumericSignal)
    ///
    /// @param signal the signal, must not be null
    /// @return the Z-Score value
    public float getBestPostZScore(ENumericSignal signal) {
        return getBestZScore(this.postMeasurements, signal);
    }

    /// Returns the post-Z-Score of the given measurement signal and trial index
    ///
    /// @see #getZScoreValue(List, ENumericSignal, int)
    ///
    /// @param signal     the signal, must not be null
    /// @param trialIndex the index of the trial the value shall be taken of
    /// @return the Z-Score value, can be NaN
    public float getPostZScoreValue(ENumericSignal signal, int trialIndex) {
        return getZScoreValue(this.postMeasurements, signal, trialIndex);
    }

    /// Returns the pre-post-ratio of the best values of the given signal
    ///
    /// @param signal the signal, must not be null
    /// @return the change from the best pre- to the best post-value in percent of the best pre-value, rounded
    public float calcPrePostRatio(ENumericSignal signal) {
        float bestPre = getBestPre(signal);
        // This is the change in percent of the best pre-value: pre 3.0 and post 3.3 give 10 after
        // rounding. A best pre-value of 0 yields infinity or NaN, displayed as NOT_AVAILABLE.
        // Math.rint rounds halves to the even integer, so 12.5 becomes 12.
        return (float) Math.rint(calcRatio(getBestPost(signal) - bestPre, bestPre));
    }

    /// Returns the best value of the given measurement signal based on the predefined logic.
    /// For the report type Trial1, the value of the first trial is returned.
    ///
    /// <p><ul>
    /// <li>FVC, FEV1: maximum trial value is showed</li>
    /// <li>PEF: maximum trial value is showed</li>
    /// <li>FEV1/VC ratio: best FEV1 is divided by the maximum of the best FVC and the best SVC</li>
    /// <li>FEV1/VCMax ratio: best FEV1 is divided by the maximum of the best FVC, FIVC, SVC and IVC</li>
    /// <li>Other ratios: calculated from the best values of numerator and denominator</li>
    /// <li>All other values: the best trial is determined and the value of that trial is shown</li>
    /// </ul></p>
    ///
    /// @see #determineBestTrialIdx(ESpirometryTableType, List)
    ///
    /// @param trials the list with all trials, must not be null
    /// @param signal the signal, must not be null
    /// @return value of the best trial
    private float getBest(List<IImmutableMeasurementSet> trials, ENumericSignal signal) {
        // No trials gives NaN, which is displayed as NOT_AVAILABLE.
        if (trials.isEmpty()) {
            return Float.NaN;
        }
        // In the Trial1 report every signal, ratios included, is read from the first trial as
        // stored, with no best-value logic.
        if (this.reportType == ESpirometryReportType.Trial1) {
            return getTrialValue(trials, signal, 0);
        }
        switch (signal) {
            case SPIRO_FVC:
            case SPIRO_FEV1_0:
                // FVC and FEV1 are maxima over all trials, possibly from different trials. Trials
                // where the value is missing are ignored.
                return determineHighestValue(trials, signal);
            case SPIRO_PEF:
                // determineHighestValue reads raw values, so the PEF unit correction is applied
                // here, exactly once.
                return correctPefValue(determineHighestValue(trials, signal));
            case SPIRO_FEV1_0_VC_RAT:
                // Best FVC and FEV1 are maxima, while best SVC comes from the best SVC trial, so
                // the operands may stem from different trials.
                return calcVcRatio(
                        getBest(trials, ENumericSignal.SPIRO_FVC),
                        getBest(trials, ENumericSignal.SPIRO_SVC),
                        getBest(trials, ENumericSignal.SPIRO_FEV1_0)
                );
            case SPIRO_FEV1_0_VCMAX_RAT:
                return calcVcMaxRatio(
                        getBest(trials, ENumericSignal.SPIRO_FVC),
                        getBest(trials, ENumericSignal.SPIRO_FIVC),
                        getBest(trials, ENumericSignal.SPIRO_SVC),
                        getBest(trials, ENumericSignal.SPIRO_IVC),
                        getBest(trials, ENumericSignal.SPIRO_FEV1_0)
                );
            // The ratio is rebuilt from the best numerator and best denominator, and a stored
            // per-trial ratio is not used. The result is not rounded here.
            case SPIRO_FEV0_5_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV0_5), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FEV1_0_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV1_0), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FEV3_0_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV3_0), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FEV6_0_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV6_0), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FEV1_0_FEV6_0_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV1_0), getBest(trials, ENumericSignal.SPIRO_FEV6_0));
            case SPIRO_FIV1_FIVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FIV1), getBest(trials, ENumericSignal.SPIRO_FIVC));
            case SPIRO_FIV1_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FIV1), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FEV2_0_FVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV2_0), getBest(trials, ENumericSignal.SPIRO_FVC));
            case SPIRO_FIF50_FEF50_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FIF50_PCT), getBest(trials, ENumericSignal.SPIRO_FEF50_PCT));
            case SPIRO_MIF50_MEF50_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_MIF50_PCT), getBest(trials, ENumericSignal.SPIRO_MEF50_PCT));
            case SPIRO_FEV2_0_SVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV2_0), getBest(trials, ENumericSignal.SPIRO_SVC));
            case SPIRO_FEV0_5_SVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV0_5), getBest(trials, ENumericSignal.SPIRO_SVC));
            case SPIRO_FEV1_0_SVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV1_0), getBest(trials, ENumericSignal.SPIRO_SVC));
            case SPIRO_FEV3_0_SVC_RAT:
                return calcRatio(getBest(trials, ENumericSignal.SPIRO_FEV3_0), getBest(trials, ENumericSignal.SPIRO_SVC));
            default:
                // Every remaining signal takes its value from the single best trial of its table.
                // For example, FEF25-75 comes from the trial with the highest FEV1 + FVC, not from
                // its own maximum. A signal in none of the tables makes determineTableType throw
                // IllegalStateException.
                int bestIdx = determineBestTrialIdx(determineTableType(signal), trials);
                if (bestIdx < 0) {
                    return Float.NaN;
                }
                return getTrialValue(trials, signal, bestIdx);

        }
    }

    /// Returns the best Z-Score value of the best trial.
    ///
    /// @param trials the list with all trials, must not be null
    /// @param signal the signal, must not be null
    /// @return Z-Score value, can be NaN
    private float getBestZScore(List<IImmutableMeasurementSet> trials, ENumericSignal signal) {
        if (trials.isEmpty()) {
            return Float.NaN;
        }
        // In Trial1 the Z-score comes from the first trial, matching getBest.
        if (this.reportType == ESpirometryReportType.Trial1) {
            return getZScoreValue(trials, signal, 0);
        }
        // The Z-score is the one stored in the best trial of the signal's table. For FVC, FEV1 and
        // PEF this may be a different trial than the maximum returned by getBest. A signal in no
        // table throws.
        final int bestIdx = determineBestTrialIdx(determineTableType(signal), trials);
        if (bestIdx < 0) {
            return Float.NaN;
        }
        return getZScoreValue(trials, signal, bestIdx);
    }

    /// Calculates the FEV1/VC ratio
    ///
    /// @param fvcValue  FVC value
    /// @param svcValue  SVC value
    /// @param fev10Value FEV1 value
    /// @return FEV1/VC ratio
    private static float calcVcRatio(float fvcValue, float svcValue, float fev10Value) {
        // The VC denominator is the larger of FVC and SVC, ignoring a missing one. FEV1 3.0 with
        // FVC 4.0 and SVC 3.8 gives 75.0; with SVC missing the result equals FEV1/FVC.
        final float maxVc = determineMaxValue(fvcValue, svcValue);
        return calcRatio(fev10Value, maxVc);
    }

    /// Calculates the FEV1/VCMax ratio
    ///
    /// @param fvcValue  FVC value
    /// @param fivcValue FIVC value
    /// @param svcValue  SVC value
    /// @param ivcValue  IVC value
    /// @param fev10Value FEV1 value
    /// @return FEV1/VCMax ratio
    private static float calcVcMaxRatio(float fvcValue, float fivcValue, float svcValue, float ivcValue, float fev10Value) {
        final float maxFvc = determineMaxValue(fvcValue, fivcValue);
        final float maxSvc = determineMaxValue(svcValue, ivcValue);
        // VCmax is the largest of FVC, FIVC, SVC and IVC, with missing values ignored. FEV1 3.0
        // with a largest volume of 4.2 gives about 71.43, and all four missing gives NaN.
        final float maxVc = determineMaxValue(maxFvc, maxSvc);

        return calcRatio(fev10Value, maxVc);
    }

    /// Returns the value of the measurement signal for the given trial index. If the signal is {@link ENumericSignal#SPIRO_PEF}
    /// the value will be converted to LiterPerMinute if pefUnit is LiterPerMinute.
    ///
    /// @param trials     the list of trials, must not be null
    /// @param signal     the signal, must not be null
    /// @param trialIndex the trial index
    /// @return trial value
    private float getTrialValue(List<IImmutableMeasurementSet> trials, ENumericSignal signal, int trialIndex) {
        // trialIndex must not be negative; an index at or past the end yields NaN, as with a
        // missing measurement.
        if (trialIndex >= trials.size()) {
            return Float.NaN;
        }
        // PEF trial values are unit-corrected here. determineHighestValue does not go through this
        // method and is corrected separately in getBest.
        float trialValue = getMeasurementValue(trials.get(trialIndex).get(signal));
        return signal == ENumericSignal.SPIRO_PEF ? correctPefValue(trialValue) : trialValue;
    }

    /// Returns the Z-Score value of the given measurement signal and trial number
    ///
    /// @param trials     the list of trials, must not be null
    /// @param signal     the signal, must not be null
    /// @param trialIndex the trial index
    /// @return Z-Score value, can be NaN
    private float getZScoreValue(List<IImmutableMeasurementSet> trials, ENumericSignal signal, int trialIndex) {
        // trialIndex must not be negative; an index at or past the end yields NaN.
        if (trialIndex >= trials.size()) {
            return Float.NaN;
        }
        // getZScoreSignal throws IllegalStateException for a signal without a Z-score counterpart.
        // Z-scores are never PEF-corrected.
        return getMeasurementValue(trials.get(trialIndex).get(getZScoreSignal(signal)));
    }

    /// Returns the highest value of the given measurement for the given trial list.
    ///
    /// @param trials the list of trials, must not be null
    /// @param signal the signal to be checked for the highest value, must not be null
    /// @return the highest numeric value of the signal
    private float determineHighestValue(List<IImmutableMeasurementSet> trials, ENumericSignal signal) {
        // Starting from NaN, missing values are skipped. If no trial holds the signal, the result
        // stays NaN.
        float bestValue = Float.NaN;
        for (IImmutableMeasurementSet trial : trials) {
            bestValue = determineMaxValue(bestValue, getMeasurementValue(trial.get(signal)));
        }
        return bestValue;
    }

    /// Converts the PEF value to the configured PEF unit
    ///
    /// @param value the value to be converted
    /// @return the converted value
    private float correctPefValue(float value) {
        if (Float.isNaN(value)) {
            return value;
        }
        if (this.pefUnit == EUnit.LiterPerMinute) {
            // Only LiterPerMinute applies the factor 60, turning a per-second value into
            // per-minute: 8.5 becomes 510.0. Any other unit, null included, leaves the value
            // unchanged.
            return value * 60.0f;
        }
        return value;
    }

    /// Returns the maximum value of value1 and value2 considering NaN values. If value1 or value2 is NaN,
    /// the other one will be returned, even if it is also NaN.
    ///
    /// @param value1 a float value
    /// @param value2 a float value
    /// @return the maximum value ignoring NaN values
    private static float determineMaxValue(float value1, float value2) {
        // This is a NaN-aware maximum: 3.0 and NaN give 3.0, and NaN and NaN give NaN.
        if (Float.isNaN(value1)) {
            return value2;
        }
        if (Float.isNaN(value2)) {
            return value1;
        }
        return Math.max(value1, value2);
    }


    // ##################################################################################
    // Helper functions
    // ##################################################################################

    /// Returns the ratio of two measurements of the given set. If a value is NaN, NaN will be returned.
    ///
    /// @param measurements      the measurement set containing the values, must not be null
    /// @param numeratorSignal   the signal of the numerator
    /// @param denominatorSignal the signal of the denominator
    /// @return the numerator in percent of the denominator
    private static float calcRatio(IMeasurementSet measurements, ENumericSignal numeratorSignal, ENumericSignal denominatorSignal) {
        // A signal absent from the set gives NaN and therefore a NaN ratio.
        final float numerator = getMeasurementValue(measurements.getOptional(numeratorSignal).orElse(null));
        final float denominator = getMeasurementValue(measurements.getOptional(denominatorSignal).orElse(null));

        return calcRatio(numerator, denominator);
    }

    /// Returns the ratio of two values. If a value is NaN, NaN will be returned.
    ///
    /// @param numerator   the numerator of the formula
    /// @param denominator the denominator to be used for the ratio
    /// @return the numerator in percent of the denominator
    private static float calcRatio(float numerator, float denominator) {
        // The numerator in percent of the denominator: 3.0 and 4.0 give 75.0. A zero denominator
        // yields infinity, or NaN for 0 over 0; both are non-finite and are displayed or stored as
        // not available.
        return Float.isNaN(numerator) || Float.isNaN(denominator) ? Float.NaN : numerator * 100.0f / denominator;
    }

    /// Returns the table type of the given signal
    ///
    /// @param signal the signal to be checked, must not be null
    /// @return the table type where the signal belongs to
    private static ESpirometryTableType determineTableType(ENumericSignal signal) {
        // The first matching table wins. The FVC list is checked first.
        if (isFvcSignal(signal)) {
            return ESpirometryTableType.FVC;

        } else if (isSvcSignal(signal)) {
            return ESpirometryTableType.SVC;

        } else if (isMvvSignal(signal)) {
            return ESpirometryTableType.MVV;

        } else if (isFvcSvcSignal(signal)) {
            return ESpirometryTableType.FVC_SVC;

        } else {
            throw new IllegalStateException("Signal [" + signal + "] does neither belong to FVC nor to SVC nor to MVV");
        }

    }

    /// Determines the best trial according to the given criteria
    ///
    /// @param tableType the type of table the best trial shall be selected
    /// @param trials    the list containing all possible trials
    /// @return index of best trial, or -1 if not found
    public static int determineBestTrialIdx(ESpirometryTableType tableType, List<IImmutableMeasurementSet> trials) {
        int bestIdx = -1;
        // Starting at zero means a trial is chosen only if its compare value is above zero. When
        // every trial scores zero or less, or the list is empty, -1 is returned and callers turn
        // that into NaN.
        float currentBestValue = 0.0f;
        for (int idx = 0; idx < trials.size(); idx++) {
            IImmutableMeasurementSet trial = trials.get(idx);
            float bestValue = getTrialCompareValue(tableType, trial);
            // The comparison is strict, so on equal compare values the earlier trial is kept. A
            // NaN compare value never wins.
            if (bestValue > currentBestValue) {
                currentBestValue = bestValue;
                bestIdx = idx;
            }
        }
        return bestIdx;
    }

    /// Calls an internal function which returns the compare value which will be used to determine the best value
    ///
    /// @see #getFvcTrialCompareValue(IImmutableMeasurementSet)
    /// @see #getSvcTrialCompareValue(IImmutableMeasurementSet)
    /// @see #getMvvTrialCompareValue(IImmutableMeasurementSet)
    ///
    /// @param tableType          the type of table the best trial shall be selected
    /// @param measurementListSet the measurements to be checked
    /// @return the compare value which will be used to determine the best value
    private static float getTrialCompareValue(ESpirometryTableType tableType, IImmutableMeasurementSet measurementListSet) {
        switch (tableType) {
            case FVC:
            // FVC_SVC ratios have no criterion of their own and use the FVC one, FEV1 + FVC.
            case FVC_SVC:
                return getFvcTrialCompareValue(measurementListSet);

            case SVC:
                return getSvcTrialCompareValue(measurementListSet);

            case MVV:
                return getMvvTrialCompareValue(measurementListSet);

            default:
                throw new IllegalStateException("Table type [" + tableType + "] is not supported");
        }
    }

    /// Returns true if the given measurement signal is an FVC signal
    ///
    /// @param signal the signal to check
    /// @return true if an FVC signal
    private static boolean isFvcSignal(ENumericSignal signal) {
        return getAvailableMeasurements(ESpirometryTableType.FVC).contains(signal);
    }

    /// Returns true if the given measurement signal is an SVC signal
    ///
    /// @param signal the signal to check
    /// @return true if an SVC signal
    private static boolean isSvcSignal(ENumericSignal signal) {
        return getAvailableMeasurements(ESpirometryTableType.SVC).contains(signal);
    }

    /// Returns true if the given signal is an MVV signal
    ///
    /// @param signal the signal to check
    /// @return true if an MVV signal
    private static boolean isMvvSignal(ENumericSignal signal) {
        return getAvailableMeasurements(ESpirometryTableType.MVV).contains(signal);
    }

    /// Returns true if the given signal is a FVC_SVC signal
    ///
    /// @param signal the signal to check
    /// @return true if an FVC_SVC signal
    private static boolean isFvcSvcSignal(ENumericSignal signal) {
        return getAvailableMeasurements(ESpirometryTableType.FVC_SVC).contains(signal);
    }

    /// Returns the compare value which will be used to determine the best value for a FVC or FVC_SVC trial
    ///
    /// @param trial the trial to check, must not be null
    /// @return the compare value
    public static float getFvcTrialCompareValue(IImmutableMeasurementSet trial) {
        Measurement measurement1 = trial.get(ENumericSignal.SPIRO_FEV1_0);
        float summand1 = measurement1 == null ? 0.0f : getMeasurementValue(measurement1);

        // FEV6 stands in for FVC only when the trial has no FVC measurement at all. A missing part
        // counts as 0: FEV1 3.2 with FVC 4.0 scores 7.2, and a trial with FEV1 alone scores just
        // its FEV1.
        Measurement measurement2 = trial.get(ENumericSignal.SPIRO_FVC) == null ? trial.get(ENumericSignal.SPIRO_FEV6_0) : trial.get(ENumericSignal.SPIRO_FVC);
        float summand2 = measurement2 == null ? 0.0f : getMeasurementValue(measurement2);

        return summand1 + summand2;
    }

    /// Returns the compare value which will be used to determine the best value of a SVC trial
    ///
    /// @param trial the trial to check, must not be null
    /// @return the compare value
    public static float getSvcTrialCompareValue(IImmutableMeasurementSet trial) {
        Measurement measurement = trial.get(ENumericSignal.SPIRO_SVC);
        // A trial without SVC scores 0, so it can never be chosen as best.
        return measurement == null ? 0.0f : getMeasurementValue(measurement);
    }

    /// Returns the compare value which will be used to determine the best value of an MVV trial
    ///
    /// @param trial the trial to check, must not be null
    /// @return the compare value
    public static float getMvvTrialCompareValue(IImmutableMeasurementSet trial) {
        Measurement measurement = trial.get(ENumericSignal.SPIRO_MVV);
        // A trial without MVV scores 0, so it can never be chosen as best.
        return measurement == null ? 0.0f : getMeasurementValue(measurement);
    }

    /// Returns all available measurement signals of the given table
    ///
    /// @param tableType the type of table the signals shall be returned
    /// @return list with all available signals of the table
    public static List<ENumericSignal> getAvailableMeasurements(ESpirometryTableType tableType) {
        // Each call builds a new list. The Arrays.asList results are fixed-size, so callers cannot
        // add or remove entries.
        switch (tableType) {
            case FVC:
                return Arrays.asList(
                        ENumericSignal.SPIRO_FVC,
                        ENumericSignal.SPIRO_FEV0_5,
                        ENumericSignal.SPIRO_FEV1_0,
                        ENumericSignal.SPIRO_FEV3_0,
                        ENumericSignal.SPIRO_FEV6_0,
                        ENumericSignal.SPIRO_FEV0_5_FVC_RAT,
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT,
                        ENumericSignal.SPIRO_FEV3_0_FVC_RAT,
                        ENumericSignal.SPIRO_FEV6_0_FVC_RAT,
                        ENumericSignal.SPIRO_FEF0_2_1_2,
                        ENumericSignal.SPIRO_FEF25_75_PCT,
                        ENumericSignal.SPIRO_FEF75_85_PCT,
                        ENumericSignal.SPIRO_PEF,
                        ENumericSignal.SPIRO_MEF75_PCT,
                        ENumericSignal.SPIRO_MEF50_PCT,
                        ENumericSignal.SPIRO_MEF25_PCT,
                        ENumericSignal.SPIRO_FIVC,
                        ENumericSignal.SPIRO_FIV1,
                        ENumericSignal.SPIRO_FIV1_FIVC_RAT,
                        ENumericSignal.SPIRO_FIV1_FVC_RAT,
                        ENumericSignal.SPIRO_PIF,
                        ENumericSignal.SPIRO_MIF50_PCT,
                        ENumericSignal.SPIRO_FET2575,
                        ENumericSignal.SPIRO_FET,
                        ENumericSignal.SPIRO_FEV1_0_FEV6_0_RAT,
                        ENumericSignal.SPIRO_AEX,
                        ENumericSignal.SPIRO_AIN,
                        ENumericSignal.SPIRO_FEF25_PCT,
                        ENumericSignal.SPIRO_FEF50_PCT,
                        ENumericSignal.SPIRO_FEF75_PCT,
                        ENumericSignal.SPIRO_FEV2_0,
                        ENumericSignal.SPIRO_FEV2_0_FVC_RAT,
                        ENumericSignal.SPIRO_FIV0_5,
                        ENumericSignal.SPIRO_FIV2_0,
                        ENumericSignal.SPIRO_FIV3_0,
                        ENumericSignal.SPIRO_FIV6_0,
                        ENumericSignal.SPIRO_FIF25_PCT,
                        ENumericSignal.SPIRO_FIF50_PCT,
                        ENumericSignal.SPIRO_FIF75_PCT,
                        ENumericSignal.SPIRO_FIF50_FEF50_RAT,

                        ENumericSignal.SPIRO_FEF25_50_PCT,
                        ENumericSignal.SPIRO_FEF50_75_PCT,
                        ENumericSignal.SPIRO_FIF25_75_PCT,
                        ENumericSignal.SPIRO_FIF25_50_PCT,
                        ENumericSignal.SPIRO_FIF50_75_PCT,
                        ENumericSignal.SPIRO_FIF75_85_PCT,
                        ENumericSignal.SPIRO_FIF0_2_1_2,
                        ENumericSignal.SPIRO_MIF25_PCT,
                        ENumericSignal.SPIRO_MIF75_PCT,
                        ENumericSignal.SPIRO_MMEF,
                        ENumericSignal.SPIRO_MIF50_MEF50_RAT
                );

            case FVC_SVC:
                return Arrays.asList(
                        ENumericSignal.SPIRO_FEV1_0_VC_RAT,
                        ENumericSignal.SPIRO_FEV1_0_VCMAX_RAT,
                        ENumericSignal.SPIRO_FEV2_0_SVC_RAT,
                        ENumericSignal.SPIRO_FEV0_5_SVC_RAT,
                        ENumericSignal.SPIRO_FEV1_0_SVC_RAT,
                        ENumericSignal.SPIRO_FEV3_0_SVC_RAT
                );
            case SVC:
                return Arrays.asList(
                        ENumericSignal.SPIRO_SVC,
                        ENumericSignal.SPIRO_ERV,
                        ENumericSignal.SPIRO_IRV,
                        ENumericSignal.SPIRO_SVC_TV,
                        ENumericSignal.SPIRO_IVC,
                        ENumericSignal.SPIRO_EVC,
                        ENumericSignal.SPIRO_IC,
                        ENumericSignal.SPIRO_TIN,
                        ENumericSignal.SPIRO_TEX,
                        ENumericSignal.SPIRO_TTOT,
                        ENumericSignal.SPIRO_BF,
                        ENumericSignal.SPIRO_SVC_MV
                );
            case MVV:
                return Arrays.asList(
                        ENumericSignal.SPIRO_MVV,
                        ENumericSignal.SPIRO_MVV_TV,
                        ENumericSignal.SPIRO_MVV_RR,
                        ENumericSignal.SPIRO_MVVT
                );
            // This builds a modifiable concatenation in the order FVC, SVC, MVV, FVC_SVC.
            case Measurement:
                List<ENumericSignal> signals = new ArrayList<>();
                signals.addAll(getAvailableMeasurements(ESpirometryTableType.FVC));
                signals.addAll(getAvailableMeasurements(ESpirometryTableType.SVC));
                signals.addAll(getAvailableMeasurements(ESpirometryTableType.MVV));
                signals.addAll(getAvailableMeasurements(ESpirometryTableType.FVC_SVC));
                return signals;

            default:
                throw new IllegalStateException("Unknown table type: " + tableType);
        }
    }


    // ##################################################################################
    // Measurement related functions
    // ##################################################################################

    /// Returns the associated Z-Score signal for the given spirometry signal.
    ///
    /// @param signal the signal, must not be null
    /// @return associated Z-Score signal
    static ENumericSignal getZScoreSignal(ENumericSignal signal) {
        // Every signal of the four tables has a counterpart here; any other signal throws
        // IllegalStateException.
        switch (signal) {
            case SPIRO_FVC:
                return ENumericSignal.SPIRO_FVC_Z;
            case SPIRO_FEV1_0:
                return ENumericSignal.SPIRO_FEV1_0_Z;
            case SPIRO_PEF:
                return ENumericSignal.SPIRO_PEF_Z;
            case SPIRO_FEV1_0_VC_RAT:
                return ENumericSignal.SPIRO_FEV1_0_VC_RAT_Z;
            case SPIRO_FEV1_0_VCMAX_RAT:
                return ENumericSignal.SPIRO_FEV1_0_VCMAX_RAT_Z;
            case SPIRO_FEV0_5_FVC_RAT:
                return ENumericSignal.SPIRO_FEV0_5_FVC_RAT_Z;
            case SPIRO_FEV1_0_FVC_RAT:
                return ENumericSignal.SPIRO_FEV1_0_FVC_RAT_Z;
            case SPIRO_FEV3_0_FVC_RAT:
                return ENumericSignal.SPIRO_FEV3_0_FVC_RAT_Z;
            case SPIRO_FEV6_0_FVC_RAT:
                return ENumericSignal.SPIRO_FEV6_0_FVC_RAT_Z;
            case SPIRO_FEV1_0_FEV6_0_RAT:
                return ENumericSignal.SPIRO_FEV1_0_FEV6_0_RAT_Z;
            case SPIRO_FIV1_FIVC_RAT:
                return ENumericSignal.SPIRO_FIV1_FIVC_RAT_Z;
            case SPIRO_FIV1_FVC_RAT:
                return ENumericSignal.SPIRO_FIV1_FVC_RAT_Z;
            case SPIRO_FEV2_0_FVC_RAT:
                return ENumericSignal.SPIRO_FEV2_0_FVC_RAT_Z;
            case SPIRO_FIF50_FEF50_RAT:
                return ENumericSignal.SPIRO_FIF50_FEF50_RAT_Z;
            case SPIRO_MIF50_MEF50_RAT:
                return ENumericSignal.SPIRO_MIF50_MEF50_RAT_Z;
            case SPIRO_FEV2_0_SVC_RAT:
                return ENumericSignal.SPIRO_FEV2_0_SVC_RAT_Z;
            case SPIRO_FEV0_5_SVC_RAT:
                return ENumericSignal.SPIRO_FEV0_5_SVC_RAT_Z;
            case SPIRO_FEV1_0_SVC_RAT:
                return ENumericSignal.SPIRO_FEV1_0_SVC_RAT_Z;
            case SPIRO_FEV3_0_SVC_RAT:
                return ENumericSignal.SPIRO_FEV3_0_SVC_RAT_Z;
            case SPIRO_FEV0_5:
                return ENumericSignal.SPIRO_FEV0_5_Z;
            case SPIRO_FEV3_0:
                return ENumericSignal.SPIRO_FEV3_0_Z;
            case SPIRO_FEF0_2_1_2:
                return ENumericSignal.SPIRO_FEF0_2_1_2_Z;
            case SPIRO_FEF25_75_PCT:
                return ENumericSignal.SPIRO_FEF25_75_PCT_Z;
            case SPIRO_FEF75_85_PCT:
                return ENumericSignal.SPIRO_FEF75_85_PCT_Z;
            case SPIRO_MEF75_PCT:
                return ENumericSignal.SPIRO_MEF75_PCT_Z;
            case SPIRO_MEF50_PCT:
                return ENumericSignal.SPIRO_MEF50_PCT_Z;
            case SPIRO_MEF25_PCT:
                return ENumericSignal.SPIRO_MEF25_PCT_Z;
            case SPIRO_FIVC:
                return ENumericSignal.SPIRO_FIVC_Z;
            case SPIRO_FIV1:
                return ENumericSignal.SPIRO_FIV1_Z;
            case SPIRO_PIF:
                return ENumericSignal.SPIRO_PIF_Z;
            case SPIRO_MIF25_PCT:
                return ENumericSignal.SPIRO_MIF25_PCT_Z;
            case SPIRO_MIF50_PCT:
                return ENumericSignal.SPIRO_MIF50_PCT_Z;
            case SPIRO_MIF75_PCT:
                return ENumericSignal.SPIRO_MIF75_PCT_Z;
            case SPIRO_SVC:
                return ENumericSignal.SPIRO_SVC_Z;
            case SPIRO_ERV:
                return ENumericSignal.SPIRO_ERV_Z;
            case SPIRO_IRV:
                return ENumericSignal.SPIRO_IRV_Z;
            case SPIRO_SVC_TV:
                return ENumericSignal.SPIRO_SVC_TV_Z;
            case SPIRO_MVV:
                return ENumericSignal.SPIRO_MVV_Z;
            case SPIRO_MV_RR:
                return ENumericSignal.SPIRO_MV_RR_Z;
            case SPIRO_MV:
                return ENumericSignal.SPIRO_MV_Z;
            case SPIRO_FEV6_0:
                return ENumericSignal.SPIRO_FEV6_0_Z;
            case SPIRO_MVV_TV:
                return ENumericSignal.SPIRO_MVV_TV_Z;
            case SPIRO_MV_TV:
                return ENumericSignal.SPIRO_MV_TV_Z;
            case SPIRO_MVV_RR:
                return ENumericSignal.SPIRO_MVV_RR_Z;
            case SPIRO_FET2575:
                return ENumericSignal.SPIRO_FET2575_Z;
            case SPIRO_FET:
                return ENumericSignal.SPIRO_FET_Z;
            case SPIRO_AEX:
                return ENumericSignal.SPIRO_AEX_Z;
            case SPIRO_AIN:
                return ENumericSignal.SPIRO_AIN_Z;
            case SPIRO_IVC:
                return ENumericSignal.SPIRO_IVC_Z;
            case SPIRO_EVC:
                return ENumericSignal.SPIRO_EVC_Z;
            case SPIRO_VCMAX:
                return ENumericSignal.SPIRO_VCMAX_Z;
            case SPIRO_IC:
                return ENumericSignal.SPIRO_IC_Z;
            case SPIRO_TIN:
                return ENumericSignal.SPIRO_TIN_Z;
            case SPIRO_TEX:
                return ENumericSignal.SPIRO_TEX_Z;
            case SPIRO_TTOT:
                return ENumericSignal.SPIRO_TTOT_Z;
            case SPIRO_BF:
                return ENumericSignal.SPIRO_BF_Z;
            case SPIRO_SVC_MV:
                return ENumericSignal.SPIRO_SVC_MV_Z;
            case SPIRO_MVVT:
                return ENumericSignal.SPIRO_MVVT_Z;

            case SPIRO_FEV2_0:
                return ENumericSignal.SPIRO_FEV2_0_Z;
            case SPIRO_FIV0_5:
                return ENumericSignal.SPIRO_FIV0_5_Z;
            case SPIRO_FIV2_0:
                return ENumericSignal.SPIRO_FIV2_0_Z;
            case SPIRO_FIV3_0:
                return ENumericSignal.SPIRO_FIV3_0_Z;
            case SPIRO_FIV6_0:
                return ENumericSignal.SPIRO_FIV6_0_Z;
            case SPIRO_FIF25_PCT:
                return ENumericSignal.SPIRO_FIF25_PCT_Z;
            case SPIRO_FIF50_PCT:
                return ENumericSignal.SPIRO_FIF50_PCT_Z;
            case SPIRO_FIF75_PCT:
                return ENumericSignal.SPIRO_FIF75_PCT_Z;
            case SPIRO_FEF25_50_PCT:
                return ENumericSignal.SPIRO_FEF25_50_PCT_Z;
            case SPIRO_FEF50_75_PCT:
                return ENumericSignal.SPIRO_FEF50_75_PCT_Z;
            case SPIRO_FIF25_75_PCT:
                return ENumericSignal.SPIRO_FIF25_75_PCT_Z;
            case SPIRO_FIF25_50_PCT:
                return ENumericSignal.SPIRO_FIF25_50_PCT_Z;
            case SPIRO_FIF50_75_PCT:
                return ENumericSignal.SPIRO_FIF50_75_PCT_Z;
            case SPIRO_FIF75_85_PCT:
                return ENumericSignal.SPIRO_FIF75_85_PCT_Z;
            case SPIRO_FIF0_2_1_2:
                return ENumericSignal.SPIRO_FIF0_2_1_2_Z;
            case SPIRO_MMEF:
                return ENumericSignal.SPIRO_MMEF_Z;
            case SPIRO_FEF25_PCT:
                return ENumericSignal.SPIRO_FEF25_PCT_Z;
            case SPIRO_FEF50_PCT:
                return ENumericSignal.SPIRO_FEF50_PCT_Z;
            case SPIRO_FEF75_PCT:
                return ENumericSignal.SPIRO_FEF75_PCT_Z;

            default:
                throw new IllegalStateException("No Z-Score signal available for " + signal);
        }
    }

    /// Returns the value of the given measurement or NaN if measurement is null.
    ///
    /// @param measurement the measurement to be checked
    /// @return value of the measurement, or NaN if not available
    public static float getMeasurementValue(Measurement measurement) {
        // Every value read in this class passes through here, so a missing measurement surfaces as
        // NaN and is displayed as NOT_AVAILABLE.
        if (measurement == null) {
            return Float.NaN;
        }
        return (float) measurement.getFactor().convertToResolution(EResolution.NONE, (float) measurement.getValue());
    }

    /// Calculates the ratios of certain measurement signals and adds them to the reference data and to the FVC steps.
    ///
    /// @param spirometryData the spirometry data to be updated
    public static void addMeasurementRatiosIfPossible(SpirometryData spirometryData) {
        // Reference and lower-limit maps get the same ratios, computed from their own values. A
        // ratio already present in a map is kept as it is.
        spirometryData.setPredictedMap(addMeasurementRatios(spirometryData.getPredictedMap().cloneWritable()).cloneReadOnly());
        spirometryData.setLowerLimitMap(addMeasurementRatios(spirometryData.getLowerLimitMap().cloneWritable()).cloneReadOnly());

        // the SVC and IVC values of the best SVC trial are temporarily added to the FVC trials to calculate the VC ratios
        Optional<Measurement> bestPreSvc = Optional.empty();
        Optional<Measurement> bestPreIvc = Optional.empty();
        // The best SVC trial is picked by its SVC value alone. If the step has no trial with an
        // SVC above zero, both Optionals stay empty and the FVC trials get no SVC or IVC.
        if (spirometryData.getStepMap().containsKey(ESpirometryStepType.Pre_SVC)) {
            int bestIdx = determineBestTrialIdx(ESpirometryTableType.SVC, spirometryData.getStepMap().get(ESpirometryStepType.Pre_SVC).getMeasurementLists());
            if (bestIdx >= 0) {
                IImmutableMeasurementSet bestSvcTrial = spirometryData.getStepMap().get(ESpirometryStepType.Pre_SVC).getMeasurementLists().get(bestIdx);
                bestPreSvc = bestSvcTrial.getOptional(ENumericSignal.SPIRO_SVC);
                bestPreIvc = bestSvcTrial.getOptional(ENumericSignal.SPIRO_IVC);
            }
        }

        Optional<Measurement> bestPostSvc = Optional.empty();
        Optional<Measurement> bestPostIvc = Optional.empty();
        if (spirometryData.getStepMap().containsKey(ESpirometryStepType.Post_SVC)) {
            int bestIdx = determineBestTrialIdx(ESpirometryTableType.SVC, spirometryData.getStepMap().get(ESpirometryStepType.Post_SVC).getMeasurementLists());
            if (bestIdx >= 0) {
                IImmutableMeasurementSet bestSvcTrial = spirometryData.getStepMap().get(ESpirometryStepType.Post_SVC).getMeasurementLists().get(bestIdx);
                bestPostSvc = bestSvcTrial.getOptional(ENumericSignal.SPIRO_SVC);
                bestPostIvc = bestSvcTrial.getOptional(ENumericSignal.SPIRO_IVC);
            }
        }

        // store ratios only in FVC sets
        Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
        for (Map.Entry<ESpirometryStepType, SpirometryData.SpirometryStep> entry : spirometryData.getStepMap().entrySet()) {
            // Steps other than Pre_FVC and Post_FVC are carried over as the same step objects.
            if (entry.getKey() != ESpirometryStepType.Pre_FVC && entry.getKey() != ESpirometryStepType.Post_FVC) {
                stepMap.put(entry.getKey(), entry.getValue());
                continue;
            }

            List<IImmutableMeasurementSet> measurementLists = new ArrayList<>();
            for (IImmutableMeasurementSet measurements : entry.getValue().getMeasurementLists()) {
                IMutableMeasurementSet meas = measurements.cloneWritable();

                // Pre FVC trials receive only the pre SVC trial's values and post FVC trials only
                // the post ones, so pre and post ratios never mix phases.
                if (entry.getKey() == ESpirometryStepType.Pre_FVC) {
                    bestPreSvc.ifPresent(meas::put);
                    bestPreIvc.ifPresent(meas::put);
                }
                if (entry.getKey() == ESpirometryStepType.Post_FVC) {
                    bestPostSvc.ifPresent(meas::put);
                    bestPostIvc.ifPresent(meas::put);
                }
                // With SVC and IVC present, the FEV1/VC, FEV1/VCmax and FEVx/SVC ratios can be
                // computed for each FVC trial. Without an SVC, FEV1/VC falls back to FEV1/FVC
                // because the max ignores the NaN, and the FEVx/SVC ratios are not stored.
                addMeasurementRatios(meas);

                // Removal is unconditional, so an SVC or IVC the FVC trial already held is removed
                // as well. Only the derived ratios stay in the FVC sets.
                meas.remove(ENumericSignal.SPIRO_SVC);
                meas.remove(ENumericSignal.SPIRO_IVC);

                measurementLists.add(meas.cloneReadOnly());
            }

            // The new step keeps the original sample lists; only the measurement lists are
            // replaced.
            stepMap.put(entry.getKey(), new SpirometryData.SpirometryStep(entry.getValue().getSampleLists(), measurementLists));
        }
        // The replacement map is an EnumMap, so step iteration follows the declaration order of
        // ESpirometryStepType.
        spirometryData.setStepMap(stepMap);
    }

    /// Adds all possible and available measurement ratios to the given measurement set.
    ///
    /// @param measurements the measurement set to be updated
    /// @return the given measurement set
    private static IMutableMeasurementSet addMeasurementRatios(IMutableMeasurementSet measurements) {
        // An existing FEV1/VC ratio is never overwritten; it is only computed when absent.
        if (!measurements.containsMeasurementFor(ENumericSignal.SPIRO_FEV1_0_VC_RAT)) {
            float fvc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_FVC).orElse(null));
            float svc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_SVC).orElse(null));
            float fev1_0 = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_FEV1_0).orElse(null));

            float ratio = calcVcRatio(fvc, svc, fev1_0);
            // Non-finite results are not stored. A missing operand gives NaN, and a zero
            // denominator gives infinity or NaN.
            if (Float.isFinite(ratio)) {
                // Ratios are percentages stored as integers at EResolution.MILLI, so 75.0 becomes
                // 75000. The int cast truncates toward zero, so 75.12349 becomes 75123.
                measurements.put(new Measurement(ENumericSignal.SPIRO_FEV1_0_VC_RAT, EResolution.MILLI, (int) (ratio * 1000.0f)));
            }
        }

        // The max ignores missing volumes, so FEV1/VCmax is stored whenever FEV1 and at least one
        // of FVC, FIVC, SVC or IVC are present and the result is finite.
        if (!measurements.containsMeasurementFor(ENumericSignal.SPIRO_FEV1_0_VCMAX_RAT)) {
            float fvc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_FVC).orElse(null));
            float fivc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_FIVC).orElse(null));
            float svc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_SVC).orElse(null));
            float ivc = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_IVC).orElse(null));
            float fev1_0 = getMeasurementValue(measurements.getOptional(ENumericSignal.SPIRO_FEV1_0).orElse(null));

            float ratio = calcVcMaxRatio(fvc, fivc, svc, ivc, fev1_0);
            if (Float.isFinite(ratio)) {
                measurements.put(new Measurement(ENumericSignal.SPIRO_FEV1_0_VCMAX_RAT, EResolution.MILLI, (int) (ratio * 1000.0f)));
            }
        }

        // This runs after the two VC ratios. Each entry uses the numerator and denominator found
        // in this same set, and a ratio already present is left alone.
        for (RatioData ratioData : MEASUREMENT_RATIOS) {
            if (!measurements.containsMeasurementFor(ratioData.ratioSignal)) {
                float ratio = calcRatio(measurements, ratioData.numeratorSignal, ratioData.denominatorSignal);
                if (Float.isFinite(ratio)) {
                    measurements.put(new Measurement(ratioData.ratioSignal, EResolution.MILLI, (int) (ratio * 1000.0f)));
                }
            }
        }
        return measurements;
    }

    /// Data class which contains info about a measurement ratio. Contains the ratio signal, the numerator and
    /// denominator signal.
    private static class RatioData {
        /**
         * An immutable triple: the value of ratioSignal is numeratorSignal in percent of
         * denominatorSignal, computed by calcRatio.
         */
        private final ENumericSignal ratioSignal;
        private final ENumericSignal numeratorSignal;
        private final ENumericSignal denominatorSignal;

        private RatioData(ENumericSignal ratioSignal, ENumericSignal numeratorSignal, ENumericSignal denominatorSignal) {
            this.ratioSignal = ratioSignal;
            this.numeratorSignal = numeratorSignal;
            this.denominatorSignal = denominatorSignal;
        }
    }
}
