/*
 * Shows the work items in a table and starts recordings from them. The table is read again from
 * the work item service on resume, when the show-all box changes, and on work item and recording
 * messages. Each reread reselects the item with the same job id. The selection listener copies its
 * work item, patient and visit into the selected model and the header model that the info node
 * shows. Start is enabled through a binding on the selected model; when run, it resolves a
 * recording type and hands the recording that Worklist builds to that type's opener.
 */
package ch.schiller.workstation.worklist;

import static ch.schiller.workstation.worklist.Worklist.text;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.recording.model.FullWorkitemModel;
import ch.schiller.recording.model.PdfModel;
import ch.schiller.recording.ui.WorkitemDetailInfoNode;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.Message;
import ch.schiller.ui.Dialogs;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The worklist: the work items with patient, recording type, source and state (open ones, or all), the selected one's
 * patient and visit above, and the last problem an import reported below. Start opens the selected open item's
 * recording type (one chosen among the joined types when the order names none) with its patient filled in.
 */
final class WorklistView extends ActivityView {

    /**
     * The states counted as open: the only ones listed unless show-all is checked, and the only
     * ones Start accepts.
     */
    private static final Set<EWorkItemState> OPEN = EnumSet.of(EWorkItemState.Off, EWorkItemState.Scheduled);
    /**
     * The message types that make the table reread; the listener refuses all others.
     */
    private static final Set<EMessageType> CHANGES = EnumSet.of(EMessageType.WorkItemChanged,
            EMessageType.WorkItemCompleted, EMessageType.RecordingStored);

    private final Worklist worklist;
    private final TableView<WorkItem> table = new TableView<>();
    private final CheckBox showAll = new CheckBox(text("Worklist.ShowAll"));
    private final FullWorkitemModel selected = new FullWorkitemModel();
    private final PdfModel header = new PdfModel();
    private final WorkitemDetailInfoNode<PdfModel> info = new WorkitemDetailInfoNode<>(header);
    private final Label problem = new Label();

    WorklistView(Navigator navigator, Worklist worklist) {
        super(navigator, ViewType.Worklist, null);
        this.worklist = worklist;
        setTitle(text("Worklist.Title"));
        ActivityAction start = Worklist.action("Start", text("Worklist.Start"), this::startSelected);
        // Start is disabled unless the selected state is open and a job id is set; a null state is
        // not in OPEN, so it is disabled then too.
        start.disabledProperty().bind(Bindings.createBooleanBinding(() -> !OPEN.contains(selected.stateProperty().get())
                || selected.jobIdProperty().get() == null, selected.stateProperty(), selected.jobIdProperty()));
        getActions().setAll(start);
        ServiceLookup.lookup(IMessageService.class).addListener(new IMessageListener() {
            @Override
            public boolean acceptMessage(Message message) {
                return CHANGES.contains(message.getType());
            }

            @Override
            public void messageReceived(Message message) {
                // Messages may arrive off the JavaFX thread, so the reread is queued onto it.
                Platform.runLater(WorklistView.this::refresh);
            }
        });
        table.setId("WorklistTable");
        table.setPlaceholder(new Label(text("Worklist.Empty")));
        // Built once and shared by every cell of the planned column.
        DateTimeFormatter planned = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        // Each column maps a work item to text through column(); patient() covers items without a
        // patient, and the Unknown type shows as the any-type text.
        table.getColumns().setAll(List.of(
                column("Planned", w -> time(w.getStartTime(), planned)),
                column("PatientId", w -> patient(w).getPatientId()),
                column("Name", w -> String.join(", ", Objects.toString(patient(w).getLastname(), ""),
                        Objects.toString(patient(w).getFirstname(), ""))),
                column("DateOfBirth", w -> time(patient(w).getBirthdate(),
                        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))),
                column("VisitId", w -> w.getVisit().getVisitId()),
                column("Type", w -> w.getRecordingType() == ERecordingType.Unknown ? text("Worklist.AnyType")
                        : Worklist.text(w.getRecordingType())),
                column("Source", w -> Worklist.text(w.getSourceType())),
                column("State", w -> Worklist.text(w.getState()))));
        // Selecting a row fills both models; a cleared selection (null) resets them.
        table.getSelectionModel().selectedItemProperty().addListener((o, old, item) -> select(item));
        VBox.setVgrow(table, Priority.ALWAYS);
        showAll.setId("WorklistShowAll");
        // Toggling show-all rereads at once.
        showAll.selectedProperty().addListener((o, old, all) -> refresh());
        problem.setId("WorklistImportProblem");
        problem.getStyleClass().add("import-problem");
        // Shows the last import problem that Worklist reported.
        problem.textProperty().bind(worklist.problemProperty());
        register(info);
    }

    @Override
    protected Region onCreate() {
        // The info node sits on top, then the table, which takes the spare height, then the box
        // and the problem label, 12 px apart.
        VBox box = new VBox(12, info, table, showAll, problem);
        box.setStyle("-fx-padding: 16");
        return box;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads on every return to the view, so items changed meanwhile appear.
        refresh();
    }

    /** Reads the work items again, keeping the selection. */
    void refresh() {
        // Read before the items are replaced, since replacing them can clear the selection and,
        // through the listener, the selected model.
        Long jobId = selected.jobIdProperty().get();
        table.getItems().setAll(ServiceLookup.lookup(IWorkItemService.class).getWorkItems().stream()
                .filter(w -> showAll.isSelected() || OPEN.contains(w.getState())).toList());
        // Matched by job id, not by instance, because the reread gives new objects. If the item is
        // gone, for example completed while show-all is off, the models are reset.
        table.getItems().stream().filter(w -> jobId != null && jobId.equals(w.getJobId())).findFirst()
                .ifPresentOrElse(table.getSelectionModel()::select, () -> select(null));
    }

    private void select(WorkItem item) {
        if (item == null) {
            selected.reset();
            header.reset();
            return;
        }
        // The selected model takes work item, patient and visit for the Start binding; the header
        // takes only patient, visit and job id for the info node.
        selected.fillModelWithWorkitemData(item);
        selected.fillModelWithPatientData(patient(item));
        selected.fillModelWithVisitData(item.getVisit());
        header.fillModelWithPatientData(patient(item));
        header.fillModelWithVisitData(item.getVisit());
        header.jobIdProperty().set(item.getJobId());
    }

    /** Opens the selected item's recording type (chosen among the joined ones if the order names none). */
    private void startSelected() {
        WorkItem item = table.getSelectionModel().getSelectedItem();
        ERecordingType type = item.getRecordingType();
        // With no opener added, an Unknown item skips the choice and ends in the error naming the
        // any-type text.
        if (type == ERecordingType.Unknown && !worklist.openers().isEmpty()) {
            // Lists the joined types in enum order with the first preselected; showAndWait blocks
            // until the dialog closes.
            List<ERecordingType> types = List.copyOf(worklist.openers().keySet());
            ChoiceDialog<ERecordingType> choice = new ChoiceDialog<>(types.get(0), types);
            choice.setTitle(getTitle());
            choice.setHeaderText(text("Worklist.ChooseType"));
            choice.getDialogPane().setId("ChooseRecordingTypeDialog");
            // Cancelling gives null, and nothing starts.
            type = choice.showAndWait().orElse(null);
            if (type == null) {
                return;
            }
        }
        // Copied into an effectively final variable so the lambdas below can use it.
        ERecordingType chosen = type;
        // The opener gets a new recording built from the item; without an opener for the type, an
        // error dialog names the type.
        worklist.opener(chosen).ifPresentOrElse(opener -> opener.accept(Worklist.recordingOf(item, chosen)),
                () -> Dialogs.showError(getTitle(), text("Worklist.NotJoined", chosen == ERecordingType.Unknown
                        ? text("Worklist.AnyType") : Worklist.text(chosen)), "RecordingTypeNotJoinedDialog"));
    }

    private static Patient patient(WorkItem item) {
        // An item without a patient gives a new empty Patient, so columns and models read its null
        // fields instead of failing.
        return item.getPatient() == null ? new Patient() : item.getPatient();
    }

    private static String time(TemporalAccessor time, DateTimeFormatter format) {
        // A null time gives an empty cell.
        return time == null ? "" : format.format(time);
    }

    private static TableColumn<WorkItem, String> column(String key, Function<WorkItem, String> value) {
        TableColumn<WorkItem, String> column = new TableColumn<>(text("Worklist.Column." + key));
        column.setId(key + "Column");
        // The text is computed when the cell asks and is not updated afterwards; changes show
        // after a refresh.
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        // The name and planned columns are 190 px wide, the others 130.
        column.setPrefWidth(key.equals("Name") || key.equals("Planned") ? 190 : 130);
        return column;
    }
}
