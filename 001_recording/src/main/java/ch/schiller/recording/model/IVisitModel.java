package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.ZonedDateTime;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * The Interface IVisitModel allows access to model attributes regarding the
 * visit. The model is based on a couple of properties. These properties are
 * used for input (data binding) to be updated, bound to UI components etc.<br>
 * Each time the model is gathered for data (e.g. data transfer), the properties
 * are transformed into an object of the specified type (e.g.
 * {@link ch.schiller.ecg.pdms.model.Visit}).
 */
public interface IVisitModel extends WorkflowDataModel, IDirtySupport {

	/**
	 * The internal UUID for this visit: a unique ID for this specific
	 * visit.
	 *
	 * @return the property
	 */
	public StringProperty visitUUIDProperty();

	/**
	 * The Visit ID: the reference-ID for this visit.
	 *
	 * @return the property
	 */
	public StringProperty visitIdProperty();

	/**
	 * The patient's attending physician.
	 *
	 * @return the property
	 */
	public StringProperty attendingPhysicianProperty();

	/**
	 * The patient's attending institute.
	 *
	 * @return the property
	 */
	public StringProperty attendingInstituteProperty();

	/**
	 * The patient's attending department.
	 *
	 * @return the property
	 */
	public StringProperty attendingDepartmentProperty();

	/**
	 * Location.
	 *
	 * @return the property
	 */
	public StringProperty locationProperty();

	/**
	 * The patient's referring physician.
	 *
	 * @return the property
	 */
	public StringProperty referringPhysicianProperty();

	/**
	 * The patient's referring institute.
	 *
	 * @return the property
	 */
	public StringProperty referringInstituteProperty();

	/**
	 * The patient's referring department.
	 *
	 * @return the property
	 */
	public StringProperty referringDepartmentProperty();

	/**
	 * The start-time of the {@link Visit}.
	 *
	 * @return the property
	 */
	public ObjectProperty<ZonedDateTime> visitStartTimeProperty();

	/**
	 * The datasource information of the {@link Visit} data (reflecting the data
	 * source of the {@link ch.schiller.ecg.pdms.model.Patient} the {@link Visit}
	 * belongs to).
	 *
	 * @return the property
	 */
	public IntegerProperty visitDatasourceProperty();

	/**
	 * This method fills in the specified {@link Visit} data as input values of the
	 * model.
	 *
	 * @param visit the {@link Visit} with raw data (input).
	 */
	public void fillModelWithVisitData(final Visit visit);

	/**
	 * This method transfers the properties of the model in the specified
	 * {@link Visit} (output).
	 *
	 * @param visit the {@link Visit} instance to fill with raw data (output). This
	 *              instance will be modified.
	 * @return the modified {@link Visit} object
	 */
	public Visit fillVisitDataWithModel(final Visit visit);

}
