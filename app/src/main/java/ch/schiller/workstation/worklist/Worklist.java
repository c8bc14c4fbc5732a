/*
 * Holds the worklist state that the imports, the view and the recording modules share. Modules
 * fill a map of openers by recording type, and the view reads it to start a work item. The last
 * import problem is kept as a property that the view binds. register must run first: it puts the
 * instance into the service lookup and starts the imports with report as their problem sink.
 * recordingOf builds the recording an opener receives, and exportAdHocOrder handles recordings
 * started without a work item.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IVisitService;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.export.GDTExportFacade;
import ch.schiller.services.pdq.IPdqConfigProvider;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Joins the worklist and the order imports to the program. Orders that the imports bring become
 * work items; the worklist view shows them, and starting one hands the recording made from it (its job id, order
 * data, visit and patient, see {@link #recordingOf}) to the opener of its recording type, which each module's wiring
 * adds ({@link #addOpener}). Storing that recording marks the work item done (001's {@code StoreRecordingTask}).
 */
public final class Worklist {

    /**
     * The synchronized wrapper guards single puts and gets. EnumMap iterates in the enum's
     * declaration order, so the view's type choice lists types in that order and preselects the
     * first.
     */
    private final Map<ERecordingType, Consumer<Recording>> openers =
            Collections.synchronizedMap(new EnumMap<>(ERecordingType.class));
    /**
     * Written only through report, which sets it on the JavaFX thread, where the view's label is
     * bound to it.
     */
    private final ReadOnlyStringWrapper problem = new ReadOnlyStringWrapper(this, "problem");

    /**
     * Instances come only from register.
     */
    private Worklist() {
    }

    /**
     * Registers the worklist with {@link ServiceLookup} and starts the imports: called by the start before the window
     * opens, after the persistence services, the message service and the GDT and SEMA2 config providers.
     */
    public static Worklist register() {
        Worklist worklist = new Worklist();
        ServiceLookup.add(worklist);
        // report may be called from any thread, since it hands the text over to the JavaFX thread.
        ImportServices.start(worklist::report);
        return worklist;
    }

    /** The home entry that opens the worklist (on the JavaFX thread). */
    public ActivityAction join(Navigator navigator) {
        // The view is made once per join and reused on every navigation, so its selection and
        // show-all box persist between visits.
        WorklistView view = new WorklistView(navigator, this);
        return action("Worklist", text("Home.Worklist"), () -> navigator.navigate(view));
    }

    /**
     * Adds the opener of a recording type: it opens its module's recording filled with the recording it is given, made
     * from a work item (its job id, order data, visit and patient; see {@link #recordingOf}).
     */
    public void addOpener(ERecordingType type, Consumer<Recording> opener) {
        // A second opener for the same type replaces the first.
        openers.put(type, opener);
    }

    Optional<Consumer<Recording>> opener(ERecordingType type) {
        // Empty when no module has added the type; the view then shows an error.
        return Optional.ofNullable(openers.get(type));
    }

    Map<ERecordingType, Consumer<Recording>> openers() {
        // The live map, not a copy; the view reads its keys for the type choice.
        return openers;
    }

    /** The last problem an import reported, with its time. */
    ReadOnlyStringProperty problemProperty() {
        return problem.getReadOnlyProperty();
    }

    private void report(RuntimeException e) {
        // The text is the current time in the locale's short time format, two spaces, then the
        // exception's localized message.
        String text = LocalTime.now().format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) + "  "
                + e.getLocalizedMessage();
        // Set on the JavaFX thread because a Label's text is bound to this property.
        Platform.runLater(() -> problem.set(text));
    }

    /**
     * A new recording of the type for the work item: its job id and order data, in its visit (as stored now, with
     * its patient); height, weight and pacemaker come from the patient.
     */
    static Recording recordingOf(WorkItem item, ERecordingType type) {
        Recording recording = new Recording();
        recording.setRecordingType(type);
        recording.setJobId(item.getJobId());
        recording.setOrderId(item.getOrderId());
        recording.setOrderProtocol(item.getOrderProtocol());
        recording.setOrderingProvider(item.getOrderingProvider());
        recording.setStudyId(item.getStudyId());
        recording.setStudyDescription(item.getStudyDescription());
        recording.setGenericData1(item.getGenericData1());
        recording.setGenericData2(item.getGenericData2());
        recording.setGenericData3(item.getGenericData3());
        recording.setComment(item.getRemark());
        // Prefers the visit as stored now, with its patient; the work item's own visit is used
        // when the service returns null.
        Visit visit = Optional.ofNullable(ServiceLookup.lookup(IVisitService.class).getVisit(item.getVisit().getId()))
                .orElse(item.getVisit());
        // The recording is added to the visit before the patient values are read from that visit's
        // patient.
        visit.addRecording(recording);
        Patient patient = visit.getPatient();
        recording.setHeight(patient.getHeight());
        recording.setWeight(patient.getWeight());
        recording.setPacemaker(patient.getPacemaker());
        return recording;
    }

    /**
     * A recording started without an order, for a patient entered at the station, is announced to a GDT practice
     * system as a 6302 of its type and patient in the GDT export folder (when the EMR integration is GDT, the export
     * settings are fine and the patient has the id that a GDT patient message needs).
     */
    public static void exportAdHocOrder(Recording recording) {
        // GDT must be the configured EMR integration; without a registered PDQ config provider,
        // nothing is exported.
        boolean gdt = ServiceLookup.lookupOptional(IPdqConfigProvider.class)
                .filter(config -> config.getEmrIntegration() == EEmrIntegration.GDT).isPresent();
        IGDTConfigProvider config = ServiceLookup.lookupOptional(IGDTConfigProvider.class).orElse(null);
        // A job id marks a recording made from a work item, which is not exported here; unless all
        // conditions hold, nothing happens.
        if (gdt && recording.getJobId() == null && config != null && config.isExportSettingOK()
                && recording.getVisit().getPatient().getPatientId() != null) {
            new GDTExportFacade(config).export6302(recording.getRecordingType(), recording.getVisit().getPatient());
        }
    }

    static ActivityAction action(String key, String text, Runnable run) {
        return new ActivityAction(key, text, null, run);
    }

    static String text(String key, Object... args) {
        // Translates with Worklist as the key's class, so the view's texts share these keys.
        return I18N.translate(Worklist.class, key, args);
    }

    /** The enum's text, or its name where no text is given. */
    static String text(Enum<?> value) {
        String text = EnumTranslator.translate(value);
        // A result that starts with the enum's simple class name and a dot counts as untranslated.
        // For example, if the text of ERecordingType.Unknown comes back as
        // "ERecordingType.Unknown", "Unknown" is shown. For null, the translator's text is
        // returned.
        return value != null && text.startsWith(value.getDeclaringClass().getSimpleName() + ".") ? value.name() : text;
    }
}
