/*
 * Workflow data model for a patient's smoking history: observable status, intensity and year
 * counts, a derived pack-years text, and a way to turn the entries into an optional event.
 */
package ch.schiller.recording.spiro;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.util.Optional;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;

public interface ISmokingModel
        extends
        WorkflowDataModel {

    ObjectProperty<ESmokingStatus> smokingStatusProperty();

    ObjectProperty<Integer> smokingIntensityProperty();

    ObjectProperty<Double> smokingYearsProperty();

    ObjectProperty<Double> nonSmokingYearsProperty();

    /**
     * Exposed as a binding, so callers read and observe the text but cannot set it.
     */
    StringBinding packYearsBinding();

    Optional<Event> createSmokingEvent();

}
