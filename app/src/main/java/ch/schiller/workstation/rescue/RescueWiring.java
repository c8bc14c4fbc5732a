/*
 * Wires the rescue review into the shared recording flow. The constructor registers a report model
 * and a review handler for the Rescue type with RecordingWiring, and ties the model's four
 * threshold properties both to the PDF converter and to the persisted RescueSettings. review loads
 * a recording into the single RescueModel and keeps it in data, which save and getData then use,
 * so review must run before either. Threshold changes in the view flow back into the settings,
 * which are saved on each change; reportModel and review read those settings when they are called.
 */
package ch.schiller.workstation.rescue;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IPatientService;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.acquire.StoreRecordingTask;
import ch.schiller.recording.rescue.SupportedRescueEvents;
import ch.schiller.recording.rescue.analyze.ETrendGroup;
import ch.schiller.recording.rescue.analyze.TrendUtils;
import ch.schiller.recording.rescue.report.*;
import ch.schiller.recording.rescue.ui.RescueModel;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the rescue recordings (006_rescue) to the program: their 17 report formats and the review of a rescue
 * recording opened from disk or found in the store, with its curves, events, trends and CPR statistics judged by the
 * thresholds of {@link RescueSettings}; saving its edited events and printing its PDFs. Rescue recordings are made by
 * a defibrillator, so the home view offers no recording of this type.
 */
public final class RescueWiring {

    private static final Logger LOG = LoggerFactory.getLogger(RescueWiring.class);

    /**
     * One model for whichever rescue recording is shown; review resets and refills it each time.
     */
    final RescueModel model = new RescueModel();
    final RescueReportModelConverter converter = new RescueReportModelConverter();
    /**
     * The persisted thresholds; keep writes into the object that get returns and then calls save.
     */
    final XMLSettingsProperty<RescueSettings> settings =
            new XMLSettingsProperty<>(RescueSettings.NAME, RescueSettings.class, RescueSettings::new);
    private final Navigator navigator;
    private final RecordingWiring recordings;
    /** The data of the rescue recording shown, which saving writes again. */
    private RescueData data;

    RescueWiring(Navigator navigator, RecordingWiring recordings) {
        this.navigator = navigator;
        this.recordings = recordings;
        model.editRecordingEnabledProperty().set(true);
        // The converter follows the model's thresholds, so a PDF exported from the review uses the
        // values shown there; asObject adapts each int property to the boxed property type that
        // bind needs.
        converter.minCompRateThresholdProperty().bind(model.lowerCcRateThresholdProperty().asObject());
        converter.maxCompRateThresholdProperty().bind(model.higherCcRateThresholdProperty().asObject());
        converter.minCompDepthThresholdProperty().bind(model.lowerDepthThresholdProperty().asObject());
        converter.maxCompDepthThresholdProperty().bind(model.higherDepthThresholdProperty().asObject());
        // Every later change of a threshold in the model is copied into the settings object and
        // saved, except the negative marker that review sets.
        keep(model.lowerCcRateThresholdProperty(), value -> settings.get().lowerCcRate = value);
        keep(model.higherCcRateThresholdProperty(), value -> settings.get().higherCcRate = value);
        keep(model.lowerDepthThresholdProperty(), value -> settings.get().lowerDepth = value);
        keep(model.higherDepthThresholdProperty(), value -> settings.get().higherDepth = value);
        // Only a report model and a review handler are added for Rescue; no home entry is created,
        // unlike for the rhythm ECG.
        recordings.addRecordingType(ERecordingType.Rescue, this::reportModel, this::review);
    }

    /** The rescue report formats, in the order they are offered. */
    static List<IReportFormat> reportFormats() {
        return List.of(new Report_RESCUE_SUMMARY_1PAGE(), new Report_RESCUE_CPR_1PAGE(), new Report_RESCUE_TREND_1PAGE(),
                new Report_RESCUE_CONTINUOUS_25MMS(), new Report_RESCUE_CONTINUOUS_25MMS_1M(),
                new Report_RESCUE_CONTINUOUS_12p5MMS(), new Report_RESCUE_CONTINUOUS_6p25MMS(),
                new Report_RESCUE_DEFI_CONTINUOUS_25MMS(), new Report_RESCUE_DEFI_CONTINUOUS_25MMS_1M(),
                new Report_RESCUE_DEFI_CONTINUOUS_12p5MMS(), new Report_RESCUE_DEFI_CONTINUOUS_6p25MMS(),
                new Report_RESCUE_ECG_CONTINUOUS_25MMS(), new Report_RESCUE_ECG_CONTINUOUS_25MMS_1M(),
                new Report_RESCUE_ECG_CONTINUOUS_12p5MMS(), new Report_RESCUE_ECG_CONTINUOUS_6p25MMS(),
                new Report_RESCUE_EVENTS_1x10S_25MMS_4EPP(), new Report_RESCUE_MANUAL_EVENTS_1x10S_25MMS_4EPP());
    }

    /** Registers the module's services: called by the start before the window opens. */
    public static void register() {
        reportFormats().forEach(ServiceLookup::add);
    }

    /**
     * Joins the rescue review to the main window (on the JavaFX thread, after 001's wiring joined): its report model
     * and review for rescue recordings opened from disk or from the stored recordings.
     */
    public static RescueWiring join(Navigator navigator, RecordingWiring recordings) {
        return new RescueWiring(navigator, recordings);
    }

    /** The report data of a loaded rescue recording, analysed with the thresholds of the settings. */
    IReportDataModel reportModel(RecordingData loaded, EApplicableFilter filter) {
        // The settings are read at each call, so a report made after a threshold change uses the
        // new bounds; the cast fails with ClassCastException for data other than RescueData.
        RescueSettings thresholds = settings.get();
        return new RescueReportModel((RescueData) loaded, thresholds.lowerCcRate, thresholds.higherCcRate,
                thresholds.lowerDepth, thresholds.higherDepth);
    }

    /**
     * Shows a loaded rescue recording: lead II (or its first lead) as ECG, every trend it holds, the thresholds of the
     * settings.
     */
    void review(RecordingData loaded) {
        data = (RescueData) loaded;
        // no analysis of the events emptied while resetting
        model.lowerCcRateThresholdProperty().set(-1);
        model.reset();
        model.fillModelWithRescueData(data);
        RescueSettings thresholds = settings.get();
        // Restores the saved thresholds after filling: a set that changes a value fires keep's
        // listener, which writes the same value back and saves the file again.
        model.lowerCcRateThresholdProperty().set(thresholds.lowerCcRate);
        model.higherCcRateThresholdProperty().set(thresholds.higherCcRate);
        model.lowerDepthThresholdProperty().set(thresholds.lowerDepth);
        model.higherDepthThresholdProperty().set(thresholds.higherDepth);
        model.getDefaultEventTypes().setAll(SupportedRescueEvents.DEFAULT_EVENTS);
        IImmutableSampleList2D ecg = model.rhythmSampleDataProperty().get();
        // Without rhythm data the lead list is empty and the rhythm lead becomes null; with leads
        // I, II and III, lead II is chosen, and with only V1 it is V1.
        List<ISignal> leads = ecg == null ? List.of() : ecg.getMetaData().getSignalIds();
        model.rhythmLeadProperty().set(leads.contains(EECGSignal.ECG_II) ? EECGSignal.ECG_II
                : leads.isEmpty() ? null : leads.get(0));
        // Offers every trend signal of every group that has a sample list in the loaded trend
        // data, in group order; signals without data are left out.
        for (ETrendGroup group : ETrendGroup.values()) {
            TrendUtils.getSignals(group).stream().filter(s -> TrendUtils.getSampleList(model.getTrendDataLists(), s) != null)
                    .forEach(model.getTrendSignals()::add);
        }
        navigator.navigate(new RescueReviewView(navigator, this));
    }

    /**
     * Writes the edited events of the shown recording into its data: a stored recording (also when opened from disk)
     * is updated in its file, another one is stored as a new recording.
     */
    void save() {
        // fillRescueDataWithModel writes the model's edits into data and returns it; its recording
        // decides below whether this is a new recording or an update.
        Recording recording = model.fillRescueDataWithModel(data).getRecording();
        IRecordingService store = ServiceLookup.lookup(IRecordingService.class);
        try {
            // A recording without an id, or with an id the store no longer knows, is stored as
            // new; store runs as a task, so its failure arrives later through setOnFailed, not
            // through the catch below.
            if (recording.getId() == null || store.getRecording(recording.getId()) == null) {
                StoreRecordingTask task = recordings.store(data);
                task.setOnFailed(e -> failed("Save.Failed", task.getException()));
            } else {
                // Without a SEMA3 file of its own, the recording takes the stored recording's
                // SEMA3 files, so saveEdits has a file to write into.
                if (recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3) == null) {
                    // opened from disk: the stored recording's file is written again
                    store.getRecording(recording.getId()).getRecordingFilesByFileFormat(EFileFormat.SEMA3)
                            .forEach(recording::addRecordingFile);
                }
                // Patient and visit are stored before the recording's edits are saved.
                ServiceLookup.lookup(IPatientService.class).storePatient(recording.getVisit().getPatient());
                ServiceLookup.lookup(IVisitService.class).storeVisit(recording.getVisit());
                recordings.saveEdits(recording, data);
            }
            // Refills the model from the written data; in the new-recording branch this runs right
            // after the task is started, not when it finishes.
            model.fillModelWithRescueData(data);
        } catch (IOException | RuntimeException e) {
            failed("Save.Failed", e);
        }
    }

    /** A manual PDF of the shown recording, in a report format the user chooses. */
    void exportPdf() {
        // The converter carries the bound thresholds, so the PDF's CPR judgement matches the
        // review.
        recordings.exportPdf(converter.convert(model));
    }

    RescueData getData() {
        return data;
    }

    /** Keeps each set value of the threshold in the settings. */
    private void keep(IntegerProperty threshold, Consumer<Integer> into) {
        // Fires only when the value changes; negative values are skipped, and each accepted value
        // saves the whole settings object.
        threshold.addListener((obs, old, value) -> {
            if (value.intValue() >= 0) {
                into.accept(value.intValue());
                settings.save();
            }
        });
    }

    private static void failed(String key, Throwable e) {
        LOG.error(text(key), e);
        // The throwable's localized message is appended on its own line when there is one; key
        // plus Dialog names the dialog.
        Dialogs.showError(text("Title"), text(key) + (e == null ? "" : "\n" + e.getLocalizedMessage()), key + "Dialog");
    }

    /**
     * Looks up the key among this class's translations, filling in the arguments.
     */
    static String text(String key, Object... args) {
        return I18N.translate(RescueWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        return new ActivityAction(key, text(key), null, run);
    }
}
