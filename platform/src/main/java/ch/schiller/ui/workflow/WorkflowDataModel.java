package ch.schiller.ui.workflow;

/** A data model that a workflow fills and that is cleared when the workflow starts over. */
public interface WorkflowDataModel {

    /** Clears the model back to its initial state. */
    void reset();
}
