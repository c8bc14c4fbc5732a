/*
 * Shows a quality caption followed by two grade labels, one for the step type passed as pre and
 * one for the step type passed as post, each read from the event list in eventsProperty. Both
 * grades are bindings on that property alone, so they are recomputed when a new list is set there,
 * not when the content of the current list changes. A grade of Undefined hides its label and frees
 * its space, and the whole node is hidden and unmanaged when neither grade is defined. Each grade
 * label carries a tooltip whose text comes from the grade's description for its step type and the
 * value of ageProperty.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryQualityGradeEvent;
import ch.schiller.ui.tooltip.SemaTooltip;

import java.time.Period;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class QualityNode extends HBox {

    /**
     * Source of both grades; while it holds null, both grades are Undefined.
     */
    private final ObjectProperty<IEventList> events = new SimpleObjectProperty<>();

    /**
     * Used only by the tooltip descriptions, so changing it refreshes the tooltip texts but never
     * the grades themselves.
     */
    private final ObjectProperty<Period> age = new SimpleObjectProperty<>();

    private final ESpirometryStepType preStepType;

    private final ESpirometryStepType postStepType;

    private final ObjectBinding<ESpirometryQualityGrade> preQualityGrade;

    private final ObjectBinding<ESpirometryQualityGrade> postQualityGrade;

    public QualityNode(final ESpirometryStepType preStepType, final ESpirometryStepType postStepType) {
        getStyleClass().add("quality-node");
        this.preStepType = preStepType;
        this.postStepType = postStepType;
        // These two bindings must exist before createContent runs, because the labels built there
        // bind to them.
        preQualityGrade = Bindings.createObjectBinding(() -> getQualityGrade(preStepType), events);
        postQualityGrade = Bindings.createObjectBinding(() -> getQualityGrade(postStepType), events);
        createContent();
    }

    public final ObjectProperty<IEventList> eventsProperty() {
        return events;
    }

    public final ObjectProperty<Period> ageProperty() {
        return age;
    }

    private void createContent() {
        final Label qualityLabel = new Label(I18N.translate(QualityNode.class, "QualityNode.Quality.Text"));
        qualityLabel.getStyleClass().add("quality-label");
        // An unbounded maximum width together with ALWAYS growth lets the caption take all spare
        // width, which pushes the grade labels to the right end of the box.
        qualityLabel.setMaxWidth(Integer.MAX_VALUE);
        HBox.setHgrow(qualityLabel, Priority.ALWAYS);
        final Label preQualityGradeLabel = new Label();
        preQualityGradeLabel.setId("PreQualityGradeLabel");
        preQualityGradeLabel.getStyleClass().add("pre-quality-grade-label");
        preQualityGradeLabel.visibleProperty().bind(preQualityGrade.isNotEqualTo(ESpirometryQualityGrade.Undefined));
        // Binding managed to visible takes a hidden label out of layout, so an Undefined pre grade
        // leaves no gap before the post grade.
        preQualityGradeLabel.managedProperty().bind(preQualityGradeLabel.visibleProperty());
        preQualityGradeLabel.textProperty().bind(Bindings.createStringBinding(() -> preQualityGrade.get().getDisplayName(),
                preQualityGrade));
        final SemaTooltip preQualityGradeToolTip = new SemaTooltip(preQualityGradeLabel);
        preQualityGradeToolTip.setId("PreQualityGradeToolTip");
        preQualityGradeToolTip.setMaxWidth(500.0);
        preQualityGradeToolTip.getStyleClass().add("quality-grade-tooltip");
        preQualityGradeToolTip.textProperty()
            .bind(Bindings.createStringBinding(() -> preQualityGrade.get().getDescription(preStepType, age.get()), preQualityGrade, age));
        preQualityGradeLabel.setTooltip(preQualityGradeToolTip);
        final Label postQualityGradeLabel = new Label();
        postQualityGradeLabel.setId("PostQualityGradeLabel");
        postQualityGradeLabel.getStyleClass().add("post-quality-grade-label");
        postQualityGradeLabel.visibleProperty().bind(postQualityGrade.isNotEqualTo(ESpirometryQualityGrade.Undefined));
        postQualityGradeLabel.managedProperty().bind(postQualityGradeLabel.visibleProperty());
        postQualityGradeLabel.textProperty().bind(Bindings.createStringBinding(() -> postQualityGrade.get().getDisplayName(),
                postQualityGrade));
        final SemaTooltip postQualityGradeToolTip = new SemaTooltip(postQualityGradeLabel);
        postQualityGradeToolTip.setId("PostQualityGradeToolTip");
        postQualityGradeToolTip.setMaxWidth(500.0);
        postQualityGradeToolTip.getStyleClass().add("quality-grade-tooltip");
        postQualityGradeToolTip.textProperty()
            .bind(Bindings.createStringBinding(() -> postQualityGrade.get().getDescription(postStepType, age.get()), postQualityGrade,
                    age));
        postQualityGradeLabel.setTooltip(postQualityGradeToolTip);
        getChildren().addAll(qualityLabel, preQualityGradeLabel, postQualityGradeLabel);
        // The node stays shown while at least one grade label is; for example, pre Undefined and
        // post defined keeps it visible with only the post label.
        visibleProperty().bind(preQualityGradeLabel.visibleProperty().or(postQualityGradeLabel.visibleProperty()));
        managedProperty().bind(visibleProperty());
    }

    private ESpirometryQualityGrade getQualityGrade(final ESpirometryStepType stepType) {
        if (events.get() == null) {
            return ESpirometryQualityGrade.Undefined;
        }
        // Every event of the quality grade type must be a SpirometryQualityGradeEvent, or the cast
        // throws a ClassCastException. If several events match the step type, the first in the
        // list's order wins; with no match the grade is Undefined.
        final Optional<SpirometryQualityGradeEvent> qualityGradeEvent = events.get()
            .getEvents(EEventType.SPIROMETRY_QUALITY_GRADE)
            .stream()
            .map(event -> (SpirometryQualityGradeEvent) event)
            .filter(event -> event.getStepType() == stepType)
            .findFirst();
        return qualityGradeEvent.isPresent() ? qualityGradeEvent.get().getQualityGrade() : ESpirometryQualityGrade.Undefined;
    }
}
