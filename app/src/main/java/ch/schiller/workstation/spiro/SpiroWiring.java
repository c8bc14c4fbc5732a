/*
 * Holds the single spirometry model, the smoking model and the three manoeuvre controllers that
 * the acquisition and analysis views share, and routes their actions to the recordings layer.
 * register runs once at start to publish the services and set up the simulated spirometer. join
 * then creates the one instance and hooks it into the recordings, the worklist and the home
 * entries. acquire and review each replace the model before navigating, so the views read it
 * through the wiring. data is set only by review, which is what lets save and the immediate saving
 * of a trial deletion work.
 */
package ch.schiller.workstation.spiro;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.ecg.device.spiroscout.SpiroSimulatorSetting;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryMVVFormula;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryGuidelineEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryRecordConfigEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.license.model.EOption;
import ch.schiller.recording.spiro.SmokingModel;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryModel;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.acquire.SpirometryDataController;
import ch.schiller.recording.spiro.acquire.SpirometryFvcDataController;
import ch.schiller.recording.spiro.acquire.SpirometryMvvDataController;
import ch.schiller.recording.spiro.acquire.SpirometrySvcDataController;
import ch.schiller.recording.spiro.analyze.SpiroAcronymProvider;
import ch.schiller.recording.spiro.calibration.CalibrationHistory;
import ch.schiller.recording.spiro.calibration.CalibrationHistoryElement;
import ch.schiller.recording.spiro.gdt.GDTSpiroMeasurementProvider;
import ch.schiller.recording.spiro.interpretation.SpirometryPlaceholderProvider;
import ch.schiller.recording.spiro.report.*;
import ch.schiller.recording.spiro.report.SpiroReportModelConverter;
import ch.schiller.recording.spiro.sema2.Sema2SpiroMeasurementProvider;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportBuilder;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.services.DataFolder;
import ch.schiller.services.settings.IXMLSetting;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.util.StringConverter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the spirometry (011_spiro) to the program: its services (the 12 report formats, the acronym, placeholder,
 * GDT and SEMA2 providers, the spirometer simulator in {@link SpiroDataDevice}), the acquisition of FVC, SVC and MVV
 * trials before and after the bronchodilator, the analysis of a new or stored spirometry, the smoking entry and the
 * syringe calibration with its history. One model serves the spirometry being recorded or reviewed.
 */
public final class SpiroWiring {

    private static final Logger LOG = LoggerFactory.getLogger(SpiroWiring.class);

    /**
     * Read through get on every acquire, so edited settings apply to the next spirometry.
     */
    final XMLSettingsProperty<Settings> settings =
            new XMLSettingsProperty<>(Settings.NAME, Settings.class, Settings::new);
    /**
     * The history is kept as an XML setting; addCalibration replaces it as a whole.
     */
    final XMLSettingsProperty<CalibrationHistory> history =
            new XMLSettingsProperty<>("spiroCalibrationHistory", CalibrationHistory.class, CalibrationHistory::new);
    /**
     * One controller per manoeuvre, shared by its pre and post steps and by later recordings;
     * controller() reconfigures it each time.
     */
    final SpirometryFvcDataController fvc = new SpirometryFvcDataController();
    final SpirometrySvcDataController svc = new SpirometrySvcDataController();
    final SpirometryMvvDataController mvv = new SpirometryMvvDataController();
    final Navigator navigator;
    final RecordingWiring recordings;
    /**
     * Not final: acquire and review replace the model, so the views must read it through this
     * field rather than keep their own copy.
     */
    SpirometryModel model = new SpirometryModel();
    SmokingModel smoking = new SmokingModel();
    /** The stored data of the spirometry shown, which saving writes again; null for a new one. */
    SpirometryData data;

    SpiroWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
    }

    /** The spirometry report formats, in the order they are offered. */
    static List<IReportFormat> reportFormats() {
        // Twelve formats, listed in the order in which they are offered; register adds each of
        // them to ServiceLookup.
        return List.of(new Report_FVC_PRE_POST_1PAGE(), new Report_FVC_PRE_1PAGE(), new Report_FVC_POST_1PAGE(),
                new Report_SVC_PRE_POST_1PAGE(), new Report_SVC_PRE_1PAGE(), new Report_SVC_POST_1PAGE(),
                new Report_MVV_PRE_POST_1PAGE(), new Report_MVV_PRE_1PAGE(), new Report_MVV_POST_1PAGE(),
                new Report_PRE_POST_MEASUREMENTS_1PAGE(), new Report_PRE_MEASUREMENTS_1PAGE(),
                new Report_POST_MEASUREMENTS_1PAGE());
    }

    /** Registers the module's services and connects the spirometer: called by the start before the window opens. */
    public static void register() {
        ServiceLookup.add(new SpiroAcronymProvider());
        ServiceLookup.add(new SpirometryPlaceholderProvider());
        ServiceLookup.add(new GDTSpiroMeasurementProvider());
        ServiceLookup.add(new Sema2SpiroMeasurementProvider());
        reportFormats().forEach(ServiceLookup::add);
        // the settings files are written with their defaults, so that they can be edited
        new XMLSettingsProperty<>(Settings.NAME, Settings.class, Settings::new).save();
        XMLSettingsProperty<SpiroSimulatorSetting> simulator = new XMLSettingsProperty<>(SpiroSimulatorSetting.NAME,
                SpiroSimulatorSetting.class, SpiroSimulatorSetting::new);
        // The simulator's settings are saved before the device is created from them.
        simulator.save();
        try {
            // A failure to read the profiles is only logged; register carries on and leaves the
            // device property as it was.
            SpiroDataDevice.getInstance().deviceProperty().set(simulator.get().createDevice());
        } catch (IOException e) {
            LOG.error("The spirometer simulator's profiles cannot be read", e);
        }
    }

    /**
     * Joins the spirometry to the main window (on the JavaFX thread, after 001's wiring joined): its report model and
     * review for stored recordings, its opener for work items; returns the home entries (a new spirometry, the
     * spirometer calibration).
     */
    public static List<ActivityAction> join(Navigator navigator, RecordingWiring recordings) {
        SpiroWiring wiring = new SpiroWiring(navigator, recordings);
        // Stored spirometries open in review, and reportModel builds their report data.
        recordings.addRecordingType(ERecordingType.Spirometry, SpiroWiring::reportModel, wiring::review);
        // The worklist opener is added only when a Worklist service is registered.
        ServiceLookup.lookupOptional(Worklist.class).ifPresent(w -> w.addOpener(ERecordingType.Spirometry, wiring::acquire));
        return List.of(recordings.newRecordingEntry("Spirometry", text("Home.Spirometry"), ERecordingType.Spirometry,
                        SpirometryDataController.MANDATORY_FIELDS, wiring::acquire),
                action("Calibration", () -> navigator.navigate(new CalibrationView(wiring))));
    }

    /** The report data of a stored spirometry, with the ratios its FVC trials take from the best SVC. */
    static IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        // Registered only for the Spirometry recording type, so the cast expects SpirometryData;
        // any other type would throw ClassCastException.
        SpirometryData spiro = (SpirometryData) loaded;
        // Adds the ratios to the loaded data itself before it is wrapped.
        SpirometryDataProvider.addMeasurementRatiosIfPossible(spiro);
        return new SpiroReportModel(spiro);
    }

    /**
     * Opens the acquisition for the entered recording (with its visit and patient): the normals for the patient's age
     * (asking when the chosen ones do not cover it), the guideline, the standard and the latest calibration go into
     * the recording's events.
     */
    void acquire(Recording recording) {
        // Fresh models for every acquisition, with data set to null to mark the recording as new,
        // so deleteTrial does not save.
        model = new SpirometryModel();
        smoking = new SmokingModel();
        data = null;
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        model.newRecordingProperty().set(true);
        model.recordingTypeProperty().set(ERecordingType.Spirometry);
        // The start time defaults to now when the recording carries none, and the age below is
        // measured up to that time.
        if (model.recordingStartTimeProperty().get() == null) {
            model.recordingStartTimeProperty().set(ZonedDateTime.now());
        }
        LocalDate birth = model.dateOfBirthProperty().get();
        // The age is derived only when it is missing. For example, birth ten years and one day
        // before the start gives a period of 10 years, 0 months and 1 day.
        if (model.ageProperty().get() == null && birth != null) {
            model.ageProperty().set(Period.between(birth, model.recordingStartTimeProperty().get().toLocalDate()));
        }
        Settings s = settings.get();
        // The event list is immutable: a mutable copy is changed and an immutable copy is set
        // back, so listeners of the property see a new value.
        IMutableEventList events = model.eventsProperty().get().cloneMutable();
        // The normals are chosen by age from the adult and paediatric settings.
        events.add(new SpirometryRecordConfigEvent(0,
                SpirometryUtils.getNormals(model.ageProperty().get(), s.adultNormals, s.paediatricNormals), s.standard, 100));
        events.add(new SpirometryGuidelineEvent(0, s.guideline));
        // A calibration event is added only when the history holds at least one dated element.
        latestCalibration().map(SpirometryUtils::createCalibrationEvent).ifPresent(events::add);
        model.eventsProperty().set(events.cloneImmutable());
        // The MVV formula is taken from the settings on every acquisition.
        mvv.mvvFormulaProperty().set(s.mvvFormula);
        navigator.navigate(new SpiroAcquireView(this));
    }

    /** The controller of the step's manoeuvre, set up for the patient, the recording's events and its trials so far. */
    SpirometryDataController controller(ESpirometryStepType step) {
        // FVC steps get fvc and SVC steps get svc; every other step gets mvv.
        SpirometryDataController controller = step.isFvc() ? fvc : step.isSvc() ? svc : mvv;
        controller.stepTypeProperty().set(step);
        controller.genderProperty().set(model.genderProperty().get());
        controller.ethnicityProperty().set(model.ethnicityProperty().get());
        controller.heightProperty().set(model.recordingHeightProperty().get());
        controller.weightProperty().set(model.recordingWeightProperty().get());
        controller.ageProperty().set(model.ageProperty().get());
        // The guideline, normals, standard and calibration values come from the events that
        // acquire wrote, so acquire must run before this.
        var events = model.eventsProperty().get();
        controller.guidelineProperty().set(SpirometryUtils.getGuideline(events));
        controller.normalsProperty().set(SpirometryUtils.getNormal(events));
        controller.measurementStandardProperty().set(SpirometryUtils.getMeasurementStandard(events));
        controller.ethnicCorrectionProperty().set(SpirometryUtils.getEthnicCorrection(events));
        controller.relativePressureProperty().set(SpirometryUtils.getCalibrationAbsPressure(events));
        controller.temperatureProperty().set(SpirometryUtils.getCalibrationTemperature(events));
        controller.humidityProperty().set(SpirometryUtils.getCalibrationRelHumidity(events));
        controller.altitudeProperty().set(SpirometryUtils.getCalibrationAltitude(events));
        // Earlier trials are loaded before the controller's reference values are copied into the
        // model, where the reference pane of the acquisition view is bound.
        controller.loadPreviousTrials(model);
        model.referenceMeasurementsProperty().set(controller.referenceMeasurementsProperty().get());
        model.lowerLimitMeasurementsProperty().set(controller.lowerLimitMeasurementsProperty().get());
        return controller;
    }

    /** Takes the trial the controller evaluated into the recording; true if there was one. */
    boolean acceptTrial(SpirometryDataController controller) {
        // Returns false when the controller has no data, and endTrial then skips the refresh.
        if (!controller.dataAvailableProperty().get()) {
            return false;
        }
        controller.updateModel(model);
        // Reloads the trials after updateModel, so the controller's next evaluation includes the
        // trial just taken.
        controller.loadPreviousTrials(model);
        return true;
    }

    /** Writes the smoking entry into the recording's events (replacing an earlier one). */
    void applySmoking() {
        IMutableEventList events = model.eventsProperty().get().cloneMutable();
        // Removes every smoking event, so at most the one created below remains; if
        // createSmokingEvent gives nothing, none remain.
        events.removeAll(new ArrayList<Event>(events.getEvents(EEventType.SMOKING)));
        smoking.createSmokingEvent().ifPresent(events::add);
        model.eventsProperty().set(events.cloneImmutable());
    }

    /** Stores the new spirometry; once stored it is shown for analysis. */
    void store() {
        // Applying the smoking entry first puts it into the stored data even if its dialog was
        // never opened.
        applySmoking();
        SpirometryData stored = model.fillSpirometryDataWithModel(new SpirometryData());
        var task = recordings.store(stored);
        // On success the view goes home and then reviews the same object that was stored, so later
        // saves write that object.
        task.setOnSucceeded(e -> {
            navigator.home();
            review(stored);
        });
        task.setOnFailed(e -> failed("Store.Failed", task.getException()));
    }

    /** Shows a stored spirometry for analysis. */
    void review(RecordingData loaded) {
        // The loaded data becomes the object that save writes back, and the model is replaced with
        // editing enabled.
        data = (SpirometryData) loaded;
        model = new SpirometryModel();
        model.editRecordingEnabledProperty().set(true);
        model.fillModelWithSpirometryData(data);
        navigator.navigate(new SpiroAnalysisView(this));
    }

    /** Deletes a trial of the spirometry shown; a stored one is saved at once. */
    void deleteTrial(ESpirometryStepType step, int index) {
        model.deleteTrial(step, index);
        // Only a stored spirometry is saved at once; during acquisition data is null, and the
        // deletion stays in the model until store.
        if (data != null) {
            save();
        }
    }

    /** Writes the spirometry shown (its trials and interpretation) into its stored data and the store. */
    void save() {
        try {
            // Writes the model into the data, stores the edits, then reloads the model from that
            // data so it shows what was written. Any failure is shown in a dialog instead of being
            // thrown.
            model.fillSpirometryDataWithModel(data);
            recordings.saveEdits(data.getRecording(), data);
            model.fillModelWithSpirometryData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /** A manual PDF of the spirometry shown, in a report format the user chooses. */
    void exportPdf() {
        // Converts the model as it stands, unsaved edits included.
        recordings.exportPdf(new SpiroReportModelConverter().convert(model));
    }

    // -- calibration ------------------------------------------------------------------------------

    Optional<CalibrationHistoryElement> latestCalibration() {
        // Elements without a date are skipped; the result is empty when no element has one.
        return history.get().getElements().stream().filter(e -> e.getDateTime() != null)
                .max(Comparator.comparing(CalibrationHistoryElement::getDateTime));
    }

    /** Adds the element to the calibration history (kept as a setting). */
    void addCalibration(CalibrationHistoryElement element) {
        // A new list and a new history object are set, so the setting property sees a changed
        // value.
        List<CalibrationHistoryElement> elements = new ArrayList<>(history.get().getElements());
        elements.add(element);
        history.set(new CalibrationHistory(elements));
    }

    /** Prints a calibration report into the data folder's calibration folder and returns the file. */
    static Path print(IReportFormat format, IReportDataModel report) throws IOException {
        Path folder = Files.createDirectories(DataFolder.get().resolve("calibration"));
        // The file name is the format's key, or its class's simple name when the key is null,
        // followed by a timestamp to the second, so two prints in the same second get the same
        // name.
        Path file = folder.resolve(Objects.requireNonNullElse(format.getKey(), format.getClass().getSimpleName()) + "_" + DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                .format(ZonedDateTime.now()) + ".pdf");
        ReportBuilder.createReport(format).data(new ReportData(report, new ReportConfig(new GenericReportConfig()),
                EnumSet.noneOf(EOption.class))).pdf(file).store();
        return file;
    }

    static IDeviceInfo deviceInfo() {
        return ServiceLookup.lookup(IDeviceInfo.class);
    }

    // ---------------------------------------------------------------------------------------------

    static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        // The dialog shows the translated message, with the exception's localized message on a
        // second line when there is an exception.
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    static String text(String key, Object... args) {
        // Translations are looked up with this class as their context.
        return I18N.translate(SpiroWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        return new ActivityAction(key, text(key), null) {
            {
                // The instance initializer sets the handler, which runs the given task on every
                // activation.
                setEventHandler(e -> run.run());
            }
        };
    }

    /** Shows translated enum constants. */
    static <E extends Enum<E>> StringConverter<E> enumText() {
        return new StringConverter<>() {
            @Override
            public String toString(E value) {
                // Shows each constant through EnumTranslator.
                return EnumTranslator.translate(value);
            }

            @Override
            public E fromString(String text) {
                // A ChoiceBox only turns values into text, so the reverse direction is not
                // supported.
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The spirometry settings the module reads. */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Settings implements IXMLSetting {
        /**
         * The name under which register writes the defaults and the settings field reads them.
         * With field access, these package-private fields are what the XML holds, and their
         * initial values apply when the file gives none.
         */
        static final String NAME = "spirometry";
        ESpirometryGuideline guideline = ESpirometryGuideline.ATS_ERS_2019;
        ESpirometryNormals adultNormals = ESpirometryNormals.GLI_2012;
        ESpirometryNormals paediatricNormals = ESpirometryNormals.GLI_2012;
        ESpirometryStandard standard = ESpirometryStandard.BTPS;
        ESpirometryMVVFormula mvvFormula = ESpirometryMVVFormula._35_TIMES_FEV1;
        int syringeVolume = 3000;
    }
}
