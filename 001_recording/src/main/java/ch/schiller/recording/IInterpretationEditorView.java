/*
 * Describes what a host view needs from an embedded interpretation editor: the text blocks it
 * edits, plus optional templates and reinterpretation hooks whose defaults do nothing.
 */
package ch.schiller.recording;

import ch.schiller.ui.interpretationeditor.InterpretationTemplate;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Basic interface for embedding an {@link ch.schiller.ui.interpretationeditor.InterpretationEditorView} in a view
 */
public interface IInterpretationEditorView {

    ObservableList<ITextBlock> getTextBlocks();

    default ObservableList<InterpretationTemplate> getTemplates() {
        // By default no templates are offered.
        return FXCollections.emptyObservableList();
    }

    /**
     * If the editor is configured to allow reinterpretation, the handler is called if the user triggers the
     * reinterpretation function afte the reinterpretation option has been enabled
     */
    default void setReinterpretationHandler(EventHandler<ActionEvent> handler) {
        // no default implementation
    }

    /**
     * Property indicating that reinterpretation should currently be disabled. Only used if the editor is configured to
     * allow reinterpretation
     */
    default BooleanProperty reinterpretationDisabledProperty() {
        // A new property set to true is created on each call, so with the default reinterpretation
        // stays disabled and values written to one returned property are not seen by the next
        // call.
        return new SimpleBooleanProperty(true);
    }
}
