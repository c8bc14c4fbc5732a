/*
 * Holds the shared setup for running the ETM library over a rhythm recording. A subclass's
 * doETMMeasuring builds an ETMConfig from the sample metadata and the settings given through the
 * setters, feeds the library the output of filterDataForETM, and then calls createInterpretation
 * to turn the library's codes into an Interpretation. The setters must be called before
 * createETMConfig, since the config copies the field values at that moment. The interpretation
 * algorithm chooses both the library's advice type and the acronym provider that decodes advice
 * codes, while the license flag decides whether interpretation codes are used at all.
 */
package ch.schiller.recording.recg.analyze.worker;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.etm.binding.EAdviceType;
import ch.schiller.ecg.dataprocessor.etm.binding.EMeasurementMode;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMConfig;
import ch.schiller.ecg.dataprocessor.etm.binding.IETMLibrary;
import ch.schiller.ecg.dataprocessor.filter.ResolutionFilter;
import ch.schiller.ecg.dataprocessor.filter.UpDownSamplingWrapperOfflineFilter;
import ch.schiller.ecg.dataprocessor.filter.powerline.OfflineAdaptivePowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.utils.IntegerList;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.recording.recg.analyze.RecgAcronymProvider;
import ch.schiller.recording.recg.analyze.RecgCcaaAcronymProvider;
import ch.schiller.recording.recg.analyze.RecgEtmSport2017AcronymProvider;
import ch.schiller.recording.recg.analyze.RecgEtmSportAcronymProvider;
import ch.schiller.utils.InterpretationUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
abstract class AbstractETMWorker {

    /**
     * Unfiltered input; filterDataForETM returns it as is when neither powerline filtering nor a
     * resolution change is needed.
     */
    protected final IImmutableSampleList2D rawRhythmSamples;
    private final EPowerlineFilter powerlineFilter;
    private final boolean hasETMInterpretationLicense;
    /**
     * Set to Normal in the constructor; it must be non-null when createETMConfig runs, because
     * switching on a null enum throws NullPointerException.
     */
    protected EInterpretationAlgorithm interpretationAlgorithm;
    protected boolean ccaaBypass;
    protected boolean digitalis;
    /**
     * Read only for CCAA; MeasureETMWorker converts it to seconds, so it must be set before
     * measuring with that algorithm.
     */
    protected Duration ccaaChestPainTime;
    private EGender gender = EGender.Undefined;
    /**
     * Stays null until setAge is called; calculateAge computes a value but does not store it here.
     */
    private Period age;
    private int height;
    private int weight;

    /**
     * Null until createInterpretation or a subclass sets it; createInterpretation leaves it
     * unchanged when there are neither interpretation codes nor advices.
     */
    private Interpretation interpretation;

    public AbstractETMWorker(IImmutableSampleList2D rawRhythmSamples, EPowerlineFilter powerlineFilter,
            boolean hasETMInterpretationLicense) {
        this.interpretationAlgorithm = EInterpretationAlgorithm.Normal;
        this.rawRhythmSamples = Objects.requireNonNull(rawRhythmSamples, "rhythm samples");
        this.powerlineFilter = Objects.requireNonNull(powerlineFilter, "powerlineFilter");
        this.hasETMInterpretationLicense = hasETMInterpretationLicense;
    }

    /**
     * Prefers the date of birth, computed against the recording start time; with no date of birth
     * the given age is returned unchanged, which may be null.
     */
    @Nullable
    protected Period calculateAge(@Nullable LocalDate dateOfBirth, @Nullable ZonedDateTime startTime,
            @Nullable Period age) {
        if (dateOfBirth != null) {
            return AgeCalculator.calculateAge(dateOfBirth, startTime);
        }
        return age;
    }

    public abstract void doETMMeasuring();

    public final void setGender(EGender gender) {
        this.gender = gender;
    }

    public final void setInterpretationAlgorithm(EInterpretationAlgorithm interpretationAlgorithm) {
        this.interpretationAlgorithm = interpretationAlgorithm;
    }

    public final void setCcaaBypass(boolean ccaaBypass) {
        this.ccaaBypass = ccaaBypass;
    }

    public final void setCcaaChestPainTime(Duration ccaaChestPainTime) {
        this.ccaaChestPainTime = ccaaChestPainTime;
    }

    public final void setDigitalis(boolean digitalis) {
        this.digitalis = digitalis;
    }

    public final void setAge(Period age) {
        this.age = age;
    }

    public final Period getAge() {
        return age;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setWeight(int weight) {
        this.weight = weight;
    }

    public final Interpretation getInterpretation() {
        return interpretation;
    }

    protected final void setInterpretation(Interpretation interpretation) {
        this.interpretation = interpretation;
    }

    protected final ETMConfig createETMConfig() {
        ETMConfig config = new ETMConfig();
        SignalMetaData2D metaData = rawRhythmSamples.getMetaData();
        config.setLeadConfiguration(ELeadConfiguration.fromSignals(metaData.getSignalIds()));
        config.setSamplingFrequency(metaData.getSamplingFrequency());

        config.setGenderType(gender);

        switch (interpretationAlgorithm) {
        // Only CCAA passes the bypass flag, as prior MI history, and the chest pain time to the
        // library.
        case CCAA:
            config.setAdviceType(EAdviceType.CCAA);
            config.setHasPriorMIHistory(ccaaBypass);
            config.setChestPainTime(ccaaChestPainTime);
            break;
        case Athlete:
            config.setAdviceType(EAdviceType.Athletes);
            break;
        case Athlete2017:
            config.setAdviceType(EAdviceType.Athletes2017);
            break;
        case Normal:
        default:
            config.setAdviceType(EAdviceType.Off);
            break;
        }

        config.setMeasureMode(EMeasurementMode.Light);
        config.setAge(age);
        // Integer division truncates before the cast to short, so a height of 1805 becomes 180 and
        // a weight of 75400 becomes 75.
        config.setHeight((short) (height / 10));
        config.setWeight((short) (weight / 1000));
        config.setDigitalis(digitalis);
        return config;
    }

    /**
     * Applies the powerline filter first, if it is enabled, and then converts to
     * Resolution.ONE_MICRO. Each step writes into a new array with the same sample count and
     * passes on a read-only copy.
     */
    protected final ISampleList2D filterDataForETM() {
        IImmutableSampleList2D dataForEtm = rawRhythmSamples;
        if (powerlineFilter != EPowerlineFilter.OFF) {
            // The adaptive powerline filter is wrapped in up/down sampling, and the output array
            // is sized from the wrapper's output metadata rather than from the input metadata.
            IOfflineSignalFilter powerLineFilter = new UpDownSamplingWrapperOfflineFilter(dataForEtm.getMetaData(),
                    metaData -> new OfflineAdaptivePowerlineFilter(metaData, powerlineFilter));
            IMutableSampleList2D filteredData = MutableSampleArray2D.createFilledArray(
                    powerLineFilter.getOutputMetaData(), dataForEtm.getSampleCount());
            powerLineFilter.processOffline(dataForEtm, filteredData);
            dataForEtm = filteredData.cloneReadOnly();
        }
        // Checks the metadata of the data after powerline filtering, so the conversion is skipped
        // when that output is already at ONE_MICRO.
        if (dataForEtm.getMetaData().getResolution() != Resolution.ONE_MICRO) {
            IOfflineSignalFilter resolutionFilter = new ResolutionFilter(dataForEtm.getMetaData(),
                    Resolution.ONE_MICRO);
            IMutableSampleList2D resolutionData = MutableSampleArray2D.createFilledArray(
                    resolutionFilter.getOutputMetaData(), dataForEtm.getSampleCount());
            resolutionFilter.processOffline(dataForEtm, resolutionData);
            dataForEtm = resolutionData.cloneReadOnly();
        }
        return dataForEtm;
    }

    /**
     * Without the license the interpretation codes become an empty list, and advice codes are
     * fetched only for Athlete, Athlete2017 and CCAA. When there are advices, the Normal provider
     * decodes the interpretation codes and the algorithm's own provider decodes the advices;
     * otherwise only the Normal provider is used. For example, with no license and Normal
     * selected, nothing is created.
     */
    protected final void createInterpretation(IETMLibrary etm) {
        IntegerList interpretations = hasETMInterpretationLicense ? etm.getInterpretationCodes() : new IntegerList(0);
        IntegerList advices = shouldStoreAdvice() ? etm.getAdviceCodes() : null;
        if (interpretations.size() > 0 || advices != null) {
            if (advices != null && interpretationAlgorithm != null) {
                interpretation = InterpretationUtils.createInterpretation(etm.getVersionString(), interpretations,
                        getAcronymProvider(EInterpretationAlgorithm.Normal), advices,
                        getAcronymProvider(interpretationAlgorithm));
            } else {
                interpretation = InterpretationUtils.createInterpretation(etm.getVersionString(), interpretations,
                        getAcronymProvider(EInterpretationAlgorithm.Normal));
            }
        }
    }

    /**
     * These three algorithms are the ones that get an advice type other than Off in
     * createETMConfig.
     */
    private boolean shouldStoreAdvice() {
        return interpretationAlgorithm == EInterpretationAlgorithm.Athlete
                || interpretationAlgorithm == EInterpretationAlgorithm.Athlete2017
                || interpretationAlgorithm == EInterpretationAlgorithm.CCAA;
    }

    /**
     * Returns a new provider on each call; Normal and any unlisted value map to
     * RecgAcronymProvider.
     */
    private IAcronymProvider getAcronymProvider(EInterpretationAlgorithm algorithm) {
        switch (algorithm) {
        case CCAA:
            return new RecgCcaaAcronymProvider();
        case Athlete:
            return new RecgEtmSportAcronymProvider();
        case Athlete2017:
            return new RecgEtmSport2017AcronymProvider();
        case Normal:
        default:
            return new RecgAcronymProvider();
        }
    }

}
