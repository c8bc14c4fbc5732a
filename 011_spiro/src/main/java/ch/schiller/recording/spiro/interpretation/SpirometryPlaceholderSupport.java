/*
 * Produces the text that replaces each placeholder when an interpretation is rendered for a
 * spirometry model. getValue resolves the placeholder id through ESpirometryPlaceholder.fromId and
 * hands ids it doesn't know to the superclass. Otherwise it answers from the model's event list
 * (normals and smoking data) or from a SpirometryDataProvider. That provider is built from the
 * model's reference values, lower limits, recorded steps, report type and PEF unit. The date,
 * time, height and weight settings are only passed on to the superclass.
 */
package ch.schiller.recording.spiro.interpretation;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.recording.PatientVisitRecordingPlaceholderSupport;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.ISpirometryModel;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import javafx.beans.property.ReadOnlyObjectProperty;

public final class SpirometryPlaceholderSupport
        extends PatientVisitRecordingPlaceholderSupport<ISpirometryModel> {

    /**
     * displaySeconds and the four format settings go unchanged to the superclass, and this class
     * keeps no state of its own.
     */
    public SpirometryPlaceholderSupport(boolean displaySeconds,
            ReadOnlyObjectProperty<EDateFormat> dateFormatSetting,
            ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting,
            ReadOnlyObjectProperty<EHeight> heightSetting,
            ReadOnlyObjectProperty<EWeight> weightSetting) {
        super(displaySeconds, dateFormatSetting, timeFormatSetting,
                heightSetting, weightSetting);
    }

    @Override
    protected String getValue(final ISpirometryModel spiroModel,
            final PlaceholderTextBlock ptb) {
        // Ids outside ESpirometryPlaceholder, including a null id, give null here and so are
        // handled by the superclass.
        final ESpirometryPlaceholder p = ESpirometryPlaceholder.fromId(
                ptb.getId());
        if (p == null) {
            return super.getValue(spiroModel, ptb);
        }
        // A new provider is built on every call, so each value reflects the model's current
        // properties. The step map comes from filling a new SpirometryData with the model. It is
        // built before the switch even for the four event-list cases, which don't use it. The
        // property values are cast, so a property holding another type throws ClassCastException
        // here.
        final SpirometryDataProvider dataProvider = new SpirometryDataProvider(
                (IImmutableMeasurementSet) spiroModel.referenceMeasurementsProperty().get(),
                (IImmutableMeasurementSet) spiroModel.lowerLimitMeasurementsProperty().get(),
                spiroModel.fillSpirometryDataWithModel(
                        new SpirometryData()).getStepMap(),
                (ESpirometryReportType) spiroModel.reportTypeProperty().get(),
                (EUnit) spiroModel.pefUnitProperty().get());
        // Only the four cases that read through SpirometryUtils use the event list.
        final IEventList eventList = (IEventList) spiroModel.eventsProperty().get();
        // Each of FVC, FEV1_0, FEV1_0%FVC, PEF, SVC and MVV maps its six placeholders to the same
        // six provider calls, differing only in the ENumericSignal passed. For example,
        // BestPostPEFRel calls getBestPostToRefRatioAsString(SPIRO_PEF), and PEFPredicted calls
        // getReferenceAsString(SPIRO_PEF).
        switch (p) {
            // RESULT VALUES
            case NormalsType:
                return SpirometryUtils.getNormalAsString(eventList);
            case CigarettesPerDay:
                return SpirometryUtils.getCigarettesPerDayAsString(eventList);
            case YearsSmoking:
                return SpirometryUtils.getSmokingYearsAsString(eventList);
            case PackYears:
                return SpirometryUtils.getPackYearsAsString(eventList);
            // SPIROMETRY VALUES
            // FVC
            case FVCPredicted:
                // A Predicted placeholder asks the provider for the reference value, which the
                // provider was given from referenceMeasurementsProperty.
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_FVC);
            case BestPreFVC:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_FVC);
            case BestPreFVCRel:
                // A Rel placeholder asks for the best pre value relative to the reference.
                // Formatting of the result is left entirely to SpirometryDataProvider.
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_FVC);
            case BestPostFVC:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_FVC);
            case BestPostFVCRel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_FVC);
            case FVCRelDifference:
                // A RelDifference placeholder compares the best pre and best post values through
                // getPrePostRatioAsString rather than computing anything here.
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_FVC);
            // FEV1_0
            case FEV1_0Predicted:
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            case BestPreFEV1_0:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            case BestPreFEV1_0Rel:
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            case BestPostFEV1_0:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            case BestPostFEV1_0Rel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            case FEV1_0RelDifference:
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0);
            // FEV1_0%FVC
            case FEV1_0PerFVCPredicted:
                // The FEV1_0/FVC ratio is requested as its own signal, SPIRO_FEV1_0_FVC_RAT, and
                // is not derived here from the FEV1_0 and FVC results.
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            case BestPreFEV1_0PerFVC:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            case BestPreFEV1_0PerFVCRel:
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            case BestPostFEV1_0PerFVC:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            case BestPostFEV1_0PerFVCRel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            case FEV1_0PerFVCRelDifference:
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_FEV1_0_FVC_RAT);
            // PEF
            case PEFPredicted:
                // The provider was given the model's PEF unit at construction, and that unit
                // applies only to these PEF lookups as far as this class is concerned.
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_PEF);
            case BestPrePEF:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_PEF);
            case BestPrePEFRel:
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_PEF);
            case BestPostPEF:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_PEF);
            case BestPostPEFRel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_PEF);
            case PEFRelDifference:
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_PEF);
            // SVC
            case SVCPredicted:
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_SVC);
            case BestPreSVC:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_SVC);
            case BestPreSVCRel:
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_SVC);
            case BestPostSVC:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_SVC);
            case BestPostSVCRel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_SVC);
            case SVCRelDifference:
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_SVC);
            // MVV
            case MVVPredicted:
                return dataProvider.getReferenceAsString(
                        ENumericSignal.SPIRO_MVV);
            case BestPreMVV:
                return dataProvider.getBestPreAsString(
                        ENumericSignal.SPIRO_MVV);
            case BestPreMVVRel:
                return dataProvider.getBestPreToRefRatioAsString(
                        ENumericSignal.SPIRO_MVV);
            case BestPostMVV:
                return dataProvider.getBestPostAsString(
                        ENumericSignal.SPIRO_MVV);
            case BestPostMVVRel:
                return dataProvider.getBestPostToRefRatioAsString(
                        ENumericSignal.SPIRO_MVV);
            case MVVRelDifference:
                return dataProvider.getPrePostRatioAsString(
                        ENumericSignal.SPIRO_MVV);
            // Reached only for a constant that has no case above. Each new ESpirometryPlaceholder
            // constant therefore needs a case here, or rendering it throws.
            default:
                // should never happen
                throw new IllegalStateException(
                        "Placeholder [" + p + "] is not handled");
        }
    }

}
