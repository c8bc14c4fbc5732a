package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemPriority;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.ZonedDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * The Interface IWorkitemModel allows access to model attributes regarding the
 * {@link WorkItem} object.
 *
 */
public interface IWorkitemModel extends WorkflowDataModel, IDirtySupport {

	/**
	 * The job-id - the identifier for the {@link WorkItem} itself. The value is
	 * unique for each {@link WorkItem}.
	 *
	 * @return the property
	 */
	public ObjectProperty<Long> jobIdProperty();

	/**
	 * The {@link EWorkItemState}.
	 *
	 * @return the property
	 */
	public ObjectProperty<EWorkItemState> stateProperty();

	/**
	 * The recording-type.
	 *
	 * @return the property
	 */
	public ObjectProperty<ERecordingType> recordingTypeProperty();

	/**
	 * The preferred {@link ECommInterface}.
	 *
	 * @return the property
	 */
	public ObjectProperty<ECommInterface> commInterfaceProperty();

	/**
	 * The {@link EWorkItemPriority} - priority level of the Worklist-Entry.
	 *
	 * @return the property
	 */
	public ObjectProperty<EWorkItemPriority> priorityProperty();

	/**
	 * Device Id information: presumably the ID of the device that performed the
	 * acquisition of the {@link WorkItem} data.
	 *
	 * @return the property
	 */
	public StringProperty acquiringDeviceIdProperty();

	/**
	 * Receiving Device Id information: presumably the ID of the device that shall
	 * receive this {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty deviceIdProperty();

	/**
	 * The order-id of the {@link WorkItem} to indicate the origin of this
	 * {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty orderIdProperty();

	/**
	 * The order-provider or the protocol, this {@link WorkItem} was classified for.
	 * Related to {@link #orderIdProperty()}.
	 *
	 * @return the property
	 */
	public StringProperty orderProtocolProperty();

	/**
	 * The related study-id this {@link WorkItem} is assigned to.
	 *
	 * @return the property
	 */
	public StringProperty studyIdProperty();

	/**
	 * The related study-description - provided if any study-id has been associated
	 * to the {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty studyDescriptionProperty();

	/**
	 * The acquired medicine associated with the {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty medicineProperty();

	/**
	 * The diagnosis the {@link WorkItem} is classified for.
	 *
	 * @return the property
	 */
	public StringProperty diagnosisProperty();

	/**
	 * The indication for measurement of the {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty indicationProperty();

	/**
	 * A text-remark of the {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty remarkProperty();

	/**
	 * The ordering provider (physician) of the acquired diagnosis.
	 *
	 * @return the property
	 */
	public StringProperty orderingProviderProperty();

	/**
	 * The start-date and time of the {@link WorkItem} object. The value of
	 * {@link ZonedDateTime} can be used for sorting and
	 * scheduling/time-triggered-actions.
	 *
	 * @return the property
	 */
	public ObjectProperty<ZonedDateTime> startTimeProperty();

	/**
	 * General purpose (generic) or customer specific property of a
	 * {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty genericData1Property();

	/**
	 * General purpose (generic) or customer specific property of a
	 * {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty genericData2Property();

	/**
	 * General purpose (generic) or customer specific property of a
	 * {@link WorkItem}.
	 *
	 * @return the property
	 */
	public StringProperty genericData3Property();

	/**
	 * This method fills in the specified {@link WorkItem} data as input values of
	 * the model.
	 *
	 * @param workitem the {@link WorkItem} with raw data
	 */
	public void fillModelWithWorkitemData(WorkItem workitem);

	/**
	 * This method transfers the properties of the model in the specified
	 * {@link WorkItem} (output).
	 *
	 * @param workitem the {@link WorkItem} with raw data
	 * @return the modified {@link WorkItem} instance.
	 */
	public WorkItem fillWorkitemDataWithModel(WorkItem workitem);
}
