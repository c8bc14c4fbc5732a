/*
 * Shows one quality hint as a title, a wrapped description and a grid of the electrodes it
 * affects, and styles the pane by the hint's severity. Setting the hint property runs
 * updateQualityHintInfo through a listener, which rebuilds the texts and the electrode grid. The
 * constructor also calls it once, so a pane with no hint starts out showing the translated
 * good-quality texts. Each electrode view binds to the pane's coding schema, so a later schema
 * change updates the shown views without a rebuild.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.EElectrodeCodingSchema;
import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.dataprocessor.lqm.hint.ESeverity;
import ch.schiller.ecg.dataprocessor.lqm.hint.QualityHint;
import ch.schiller.fx.components.electrode.ElectrodeView;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class HintPane extends GridPane {

    /**
     * Toggled by severity so stylesheets can restyle the pane through :error and :warning
     * selectors; at most one of the two is on at a time.
     */
    private final static PseudoClass ERROR_PSEUDO_CLASS = PseudoClass.getPseudoClass("error");
    private final static PseudoClass WARN_PSEUDO_CLASS = PseudoClass.getPseudoClass("warning");

    private final ObjectProperty<QualityHint> qualityHint = new SimpleObjectProperty<>();
    /**
     * Defaults to IEC; every electrode view created later binds to this property.
     */
    private final ObjectProperty<EElectrodeCodingSchema> codingSchema = new SimpleObjectProperty<>(EElectrodeCodingSchema.IEC);

    private final Label title;
    private final Label description;
    /**
     * Nested grid in column 1 that holds the electrode views, three per column.
     */
    private final GridPane affectedElectrodesPane;

    public HintPane() {

        getStyleClass().add("quality-hint-pane");

        title = new Label();
        title.getStyleClass().add("title");
        GridPane.setHgrow(title, Priority.ALWAYS);
        add(title, 0, 0);

        description = new Label();
        description.setWrapText(true);
        description.getStyleClass().add("description");
        GridPane.setHgrow(description, Priority.ALWAYS);
        add(description, 0, 1);

        affectedElectrodesPane = new GridPane();
        // Spanning both rows keeps the electrode grid beside the title and the description
        // together.
        GridPane.setRowSpan(affectedElectrodesPane, 2);
        add(affectedElectrodesPane, 1, 0);

        // The first call fills the texts for the initial null hint, because the listener only
        // reacts to later changes.
        updateQualityHintInfo();
        // The listener reads the value again, so each later change of the hint fires it once more.
        qualityHint.addListener(e -> updateQualityHintInfo());
    }

    public void setQualityHint(final QualityHint hint) {
        this.qualityHint.set(hint);
    }

    public QualityHint getQualityHint() {
        return qualityHint.get();
    }

    public ObjectProperty<QualityHint> qualityHint() {
        return qualityHint;
    }

    public ObjectProperty<EElectrodeCodingSchema> codingSchemaProperty() {
        return codingSchema;
    }

    private void updateQualityHintInfo() {
        // Old electrode views are removed first so that repeated updates do not pile up children.
        affectedElectrodesPane.getChildren().clear();

        // Both pseudo-classes are recomputed on every update, so a switch from Error to Warning,
        // or to no hint, turns the previous state off.
        pseudoClassStateChanged(ERROR_PSEUDO_CLASS, qualityHint.get() != null && qualityHint.get().getSeverity() == ESeverity.Error);
        pseudoClassStateChanged(WARN_PSEUDO_CLASS, qualityHint.get() != null && qualityHint.get().getSeverity() == ESeverity.Warning);

        if (qualityHint.get() != null) {
            title.setText(EnumTranslator.translate(qualityHint.get().getHintType()));
            // The same hint type is translated a second time with the extra "Description" argument
            // to get the longer text.
            description.setText(EnumTranslator.translate(qualityHint.get().getHintType(), "Description"));

            // Electrodes fill the grid column by column, three rows each: with five electrodes,
            // the first three land in column 0, rows 0 to 2, and the next two in column 1, rows 0
            // and 1.
            int row = 0, column = 0;
            for (final EElectrodePosition e : qualityHint.get().getElectrodes()) {
                affectedElectrodesPane.add(createElectrodeView(e), column, row);
                if (++row == 3) {
                    row = 0;
                    column++;
                }
            }
        } else {
            // A null hint means no quality problem, so the electrode grid stays empty and fixed
            // good-quality texts are shown.
            title.setText(ch.schiller.commons.I18N.translate(HintPane.class, "hint.quality.good.title"));
            description.setText(ch.schiller.commons.I18N.translate(HintPane.class, "hint.quality.good.description"));
        }
    }

    private ElectrodeView createElectrodeView(final EElectrodePosition electrode) {
        // The view is created with the current schema and then bound, so it follows any later
        // schema change.
        final ElectrodeView electrodeView = new ElectrodeView(electrode, codingSchema.get());
        electrodeView.codingSchemaProperty().bind(codingSchema);
        return electrodeView;
    }
}
