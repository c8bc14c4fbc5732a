/*
 * Builds the report model for printing exercise steps on the device, and leaves the printing, the
 * report format and the report configuration to subclasses. createReportModel assembles a Patient,
 * Visit and Recording from the recorder model. It clones the acquisition event list and adds
 * mandatory events and the start and end record events to that copy. It then builds a step map and
 * wraps each step's rhythm data in a lazily filtered list. The step map comes from createStepMap,
 * which covers pre, warm-up, load and recovery steps; createSingleStepMap offers a one-step map
 * for the current step ending at the record end.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.EndSubrecordEvent;
import ch.schiller.ecg.pdms.model.event.StartRecordEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.exercise.report.ExerciseEcgReportModel;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.services.datamanager.DataDevices;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Abstract superclass containing the common parts of an exercise step printer for printing on the device.
 */
public abstract class AbstractExerciseStepPrinter
{
    /**
     * One provider per printer, used both for adding mandatory events and for building the full
     * step map.
     */
    private final ExerciseDataProvider exerciseDataProvider = new ExerciseDataProvider();

    public abstract void print();

    public abstract IReportFormat getStepPrintoutFormat();

    protected abstract ReportConfig createReportConfig( IExerciseEcgReportModel reportModel );

    /**
     * The recorder model supplies patient, visit, recording and filter settings; the acquire model
     * supplies events, durations, lead data and steps. Events are added to the list returned by
     * cloneMutable, not to the model's own list.
     */
    protected IExerciseEcgReportModel createReportModel( ExerciseEcgAcquireModel acquireModel,
                                                         IExerciseEcgModel recorderModel )
    {
        // Links the recording under the visit under the patient; the recording is filled further
        // below after the linking.
        Patient patient = recorderModel.fillPatientDataWithModel( new Patient() );
        Visit visit = recorderModel.fillVisitDataWithModel( new Visit() );
        patient.addVisit( visit );
        Recording recording = recorderModel.fillRecordingDataWithModel( new Recording() );
        visit.addRecording( recording );

        ZonedDateTime endTime = ZonedDateTime.now();
        IMutableEventList eventList = acquireModel.eventListProperty().get().cloneMutable();
        // Runs on the cloned list before createStepMap receives it.
        exerciseDataProvider.addMandatoryEvents( eventList, acquireModel.leadOrderProperty().get(),
                                                 acquireModel.jPointProperty().get(),
                                                 acquireModel.exerciseTypeProperty().get(),
                                                 acquireModel.protocolNameStringBinding().get() );

        // The report treats now as the end and derives the start backwards. With a 12 minute test,
        // startTime is now minus 12 minutes and the EndRecordEvent timestamp is 720000 ms,
        // measured from the StartRecordEvent at 0.
        Duration duration = acquireModel.testDurationProperty().get();
        ZonedDateTime startTime = endTime.minus( duration );
        eventList.add( new StartRecordEvent( 0, startTime, ERecordingType.ExerciseECG,
                                             acquireModel.leadConfigurationProperty().get(),
                                             DataDevices.getInstance().powerlineFilterProperty().get() ) );
        // The int cast holds durations up to about 24.8 days of milliseconds.
        eventList.add( new EndRecordEvent( (int) duration.toMillis() ) );

        recording.setStartTime( startTime );
        recording.setEndTime( endTime );
        recording.setRecordingType( ERecordingType.ExerciseECG );
        // Age is computed at the derived recording start rather than at print time, which is why
        // setStartTime must run before this line.
        recording.setAge( AgeCalculator.calculateAge( recorderModel.dateOfBirthProperty().get(),
                                                      recording.getStartTime() ) );
        IDeviceInfo deviceInfo = ServiceLookup.lookup( IDeviceInfo.class );
        ISerialNumber serialNumber = deviceInfo.getSerialNumber();
        // The device may report no serial number, in which case the recording gets a null serial.
        recording.setDeviceSerialNr( serialNumber != null ? serialNumber.getAsString() : null );
        recording.setDeviceId( deviceInfo.getDeviceId() );
        recording.setDeviceModel( deviceInfo.getDeviceModel() );
        recording.setDeviceVersion( deviceInfo.getVersion().getVersionName() );
        recording.setApplicationId( deviceInfo.getApplicationId() );

        // Subclasses can override createStepMap; whatever it returns is rewrapped here with the
        // recorder model's powerline and display filters.
        SortedMap<Integer, ExerciseStep> stepMap = getFilteredExerciseSteps( createStepMap( acquireModel, eventList ),
                                                                             recording,
                                                                             recorderModel.powerlineFilterProperty().get(),
                                                                             recorderModel.displayFilterProperty().get() );

        // Lead configuration comes from the acquire model; the measurement set is
        // MeasurementUtils.EMPTY_SET and the list and map arguments are empty.
        return new ExerciseEcgReportModel( recording, acquireModel.leadConfigurationProperty().get(), null,
                                           Collections.emptyList(), eventList, MeasurementUtils.EMPTY_SET, stepMap, Collections
                                           .emptyMap() );
    }

    /**
     * Default step source, which hands the acquire model's pre, warm-up, load and recovery steps
     * and the event list to the data provider.
     */
    protected SortedMap<Integer, ExerciseStep> createStepMap( ExerciseEcgAcquireModel acquireModel,
                                                              IMutableEventList eventList )
    {
        return exerciseDataProvider.createStepMap( acquireModel.preStepProperty().get(),
                                                   acquireModel.warmupStepProperty().get(),
                                                   acquireModel.getLoadSteps(), acquireModel.getRecoverSteps(),
                                                   eventList );
    }

    /**
     * Precondition: eventList must already hold an END_RECORD event, which createReportModel adds
     * before the step map is built. Example: END_RECORD at 300000 ms and a 60 s step give
     * startTime 240000, so subrecord 1 spans 240000 to 300000 and the returned map has the single
     * key 240000.
     */
    protected SortedMap<Integer, ExerciseStep> createSingleStepMap( ExerciseEcgAcquireModel acquireModel,
                                                                    IMutableEventList eventList )
    {
        Duration stepDuration = acquireModel.stepDurationProperty().get();
        int endTime = eventList.getSingleEvent( EEventType.END_RECORD ).getTimestamp();
        int startTime = endTime - (int) stepDuration.toMillis();
        ExerciseProtocolStep currentStep = acquireModel.currentStepProperty().get();
        eventList.add( new StartExerciseSubrecordEvent( startTime, (short) 1, currentStep.getStepType(),
                                                        currentStep.getStepIdxInPhase() ) );
        eventList.add( new EndSubrecordEvent( endTime, (short) 1 ) );
        // The step takes its rhythm and average data from the acquire model's last 10 s snapshots,
        // and its measurements from the current step, its duration and its end time.
        ExerciseStep step = new ExerciseStep( acquireModel.last10sRhythmProperty().get(),
                                              acquireModel.last10sAverageProperty().get() );
        step.setMeasurementMap( acquireModel.createCurrentStepMeasurements( currentStep, stepDuration, endTime ) );

        SortedMap<Integer, ExerciseStep> stepMap = new TreeMap<>();
        stepMap.put( startTime, step );
        return stepMap;
    }

    /**
     * Returns a new TreeMap with the same keys and only reads the input map. Non-null rhythm lists
     * are wrapped in LazyFilteredSampleList2D with the recording and both filters, and a null
     * rhythm list stays null. Average lists and measurement maps are passed on unchanged.
     */
    private SortedMap<Integer, ExerciseStep> getFilteredExerciseSteps( SortedMap<Integer, ExerciseStep> unfilteredStepMap,
                                                                       Recording recording,
                                                                       EPowerlineFilter powerlineFilter,
                                                                       EApplicableFilter displayFilter )
    {
        // Typed as Object because it holds first the raw list and then the filtered wrapper; it is
        // cast back when the step is built.
        Object rhythmSampleList;
        SortedMap<Integer, ExerciseStep> steps = new TreeMap<>();
        for ( Map.Entry<Integer, ExerciseStep> entry : unfilteredStepMap.entrySet() )
        {
            rhythmSampleList = entry.getValue().getRhythmSampleList();
            if ( rhythmSampleList != null )
            {
                rhythmSampleList = new LazyFilteredSampleList2D( entry.getValue().getRhythmSampleList(), recording,
                                                                 powerlineFilter,
                                                                 displayFilter );
            }
            ExerciseStep step = new ExerciseStep( (IImmutableSampleList2D) rhythmSampleList,
                                                  entry.getValue().getAverageSampleList() );
            step.setMeasurementMap( entry.getValue().getMeasurementMap() );
            steps.put( entry.getKey(), step );
        }
        return steps;
    }
}
