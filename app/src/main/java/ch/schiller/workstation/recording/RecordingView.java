/*
 * Shows a loaded recording read-only. The constructor copies its patient, visit and recording into
 * a fresh PdfModel, and onCreate lays out the patient node above a small grid whose values come
 * partly from the model and partly straight from the recording. The only action prints a PDF
 * through the wiring.
 */
package ch.schiller.workstation.recording;

import static ch.schiller.workstation.recording.RecordingWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.model.PdfModel;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** A loaded recording whose module brings no review of its own: its patient, visit and recording data. */
final class RecordingView extends ActivityView {

    private final PdfModel model = new PdfModel();
    private final Recording recording;

    RecordingView(Navigator navigator, RecordingWiring wiring, RecordingData data) {
        super(navigator, ViewType.Review, null);
        recording = data.getRecording();
        // Filled in the constructor, so the title, the action and onCreate all see a complete
        // model; the recording must carry a visit with a patient.
        model.fillModelWithPatientData(recording.getVisit().getPatient());
        model.fillModelWithVisitData(recording.getVisit());
        model.fillModelWithRecordingData(recording);
        setTitle(EnumTranslator.translate(recording.getRecordingType()));
        // The action keeps the loaded data and hands it to the wiring's format choice.
        getActions().setAll(RecordingWiring.action("PdfFormat", text("Recordings.PdfFormat"), () -> wiring.exportPdf(data)));
    }

    PdfModel getModel() {
        return model;
    }

    @Override
    protected Region onCreate() {
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        GridPane details = new GridPane();
        details.setHgap(12);
        details.setVgap(4);
        int row = 0;
        details.addRow(row++, new Label(text("Recordings.Time")), value(RecordingListView.time(recording.getStartTime())));
        details.addRow(row++, new Label(text("Entry.VisitId")), value(recording.getVisit().getVisitId()));
        details.addRow(row++, new Label(text("Recordings.Device")), value(recording.getDeviceModel()));
        // The technician comes from the model; the other values are read from the recording
        // itself.
        details.addRow(row++, new Label(text("Entry.Technician")), value(model.acquiringTechnicianProperty().get()));
        details.addRow(row, new Label(text("Entry.Remarks")), value(recording.getComment()));
        VBox box = new VBox(16, patient, details);
        box.setStyle("-fx-padding: 16");
        return box;
    }

    private static Label value(Object value) {
        // Null values show as a dash.
        return new Label(Objects.toString(value, "-"));
    }
}
