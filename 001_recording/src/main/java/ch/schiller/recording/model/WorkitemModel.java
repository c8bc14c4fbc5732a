/*
 * Mirrors a WorkItem's fields as JavaFX properties for editing and copies them to and from the
 * entity. All twenty properties are registered with a single DirtyFlagSupport, which backs
 * dirtyBinding, isDirty and revertChanges. fillModelWithWorkitemData and reset both overwrite
 * every property and then reset the tracker. fillWorkitemDataWithModel writes the values back into
 * a supplied WorkItem without touching the tracker. The four enum properties start at fixed
 * defaults instead of null, and reset restores those same defaults.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemPriority;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.ZonedDateTime;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class WorkitemModel implements IWorkitemModel {

    /**
     * Must be declared before the property fields, because their initializers call include on it
     * and Java runs field initializers from top to bottom.
     */
    private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();

    /**
     * A boxed Long, so that no job can be represented as null, which is the value after
     * construction and after reset.
     */
    private final ObjectProperty<Long>               jobId                 = dirtyFlagSupport.include(new SimpleObjectProperty<>());
    /**
     * These initial enum values must match the ones reset assigns, or a reset model would differ
     * from a newly built one.
     */
    private final ObjectProperty<EWorkItemState>     state                 = dirtyFlagSupport.include(new SimpleObjectProperty<>(EWorkItemState.Off));
    private final ObjectProperty<ERecordingType>     recordingType         = dirtyFlagSupport.include(new SimpleObjectProperty<>(ERecordingType.Unknown));
    private final ObjectProperty<ECommInterface>     commInterface         = dirtyFlagSupport.include(new SimpleObjectProperty<>(ECommInterface.UNDEFINED));
    private final ObjectProperty<EWorkItemPriority>  priority              = dirtyFlagSupport.include(new SimpleObjectProperty<>(EWorkItemPriority.UNDEFINED));
    private final StringProperty                     acquiringDeviceId     = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     deviceId              = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     orderId               = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     studyId               = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     studyDescription      = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     medicine              = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     diagnosis             = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     indication            = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     remark                = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     orderingProvider      = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     orderProtocol         = dirtyFlagSupport.include(new SimpleStringProperty());
    private final StringProperty                     genericData1          = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData1"));
    private final StringProperty                     genericData2          = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData2"));
    private final StringProperty                     genericData3          = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData3"));
    private final ObjectProperty<ZonedDateTime>      startTime             = dirtyFlagSupport.include(new SimpleObjectProperty<>());

    @Override
    public BooleanExpression dirtyBinding() {
        // Exposed as a BooleanExpression, so callers can bind to the flag or read it but cannot
        // set it.
        return this.dirtyFlagSupport.dirtyFlagProperty();
    }

    @Override
    public boolean isDirty(final Property<?> property) {
        return this.dirtyFlagSupport.isPropertyDirty(property);
    }

    @Override
    public void revertChanges() {
        this.dirtyFlagSupport.revertChanges();
    }

    @Override
    public ObjectProperty<Long> jobIdProperty() {
        // Returns the live property, so a caller's edits and bindings act directly on the tracked
        // state.
        return this.jobId;
    }

    @Override
    public ObjectProperty<EWorkItemState> stateProperty() {
        return this.state;
    }

    @Override
    public ObjectProperty<ERecordingType> recordingTypeProperty() {
        return this.recordingType;
    }

    @Override
    public ObjectProperty<ECommInterface> commInterfaceProperty() {
        return this.commInterface;
    }

    @Override
    public ObjectProperty<EWorkItemPriority> priorityProperty() {
        return this.priority;
    }

    @Override
    public StringProperty acquiringDeviceIdProperty() {
        return this.acquiringDeviceId;
    }

    @Override
    public StringProperty deviceIdProperty() {
        return this.deviceId;
    }

    @Override
    public StringProperty orderIdProperty() {
        return this.orderId;
    }

    @Override
    public StringProperty studyIdProperty() {
        return this.studyId;
    }

    @Override
    public StringProperty studyDescriptionProperty() {
        return this.studyDescription;
    }

    @Override
    public StringProperty medicineProperty() {
        return this.medicine;
    }

    @Override
    public StringProperty diagnosisProperty() {
        return this.diagnosis;
    }

    @Override
    public StringProperty indicationProperty() {
        return this.indication;
    }

    @Override
    public StringProperty remarkProperty() {
        return this.remark;
    }

    @Override
    public StringProperty orderingProviderProperty() {
        return this.orderingProvider;
    }

    @Override
    public StringProperty orderProtocolProperty() {
        return this.orderProtocol;
    }

    @Override
    public StringProperty genericData1Property() {
        return this.genericData1;
    }

    @Override
    public StringProperty genericData2Property() {
        return this.genericData2;
    }

    @Override
    public StringProperty genericData3Property() {
        return this.genericData3;
    }

    @Override
    public ObjectProperty<ZonedDateTime> startTimeProperty() {
        return this.startTime;
    }

    @Override
    public void fillModelWithWorkitemData(final WorkItem workitem) {
        // Entity values are taken as-is, so a null enum from the entity replaces the default
        // instead of falling back to it.
        this.jobId.set(workitem.getJobId());
        this.state.set(workitem.getState());
        this.recordingType.set(workitem.getRecordingType());
        // The entity calls this value its source type, and it is read from and written back to
        // that field.
        this.commInterface.set(workitem.getSourceType());
        this.priority.set(workitem.getPriority());
        this.acquiringDeviceId.set(workitem.getAcquiringDeviceId());
        this.deviceId.set(workitem.getDeviceId());
        this.orderId.set(workitem.getOrderId());
        this.studyId.set(workitem.getStudyId());
        this.studyDescription.set(workitem.getStudyDescription());
        this.medicine.set(workitem.getMedicine());
        this.diagnosis.set(workitem.getDiagnosis());
        this.indication.set(workitem.getIndication());
        this.remark.set(workitem.getRemark());
        this.orderingProvider.set(workitem.getOrderingProvider());
        this.orderProtocol.set(workitem.getOrderProtocol());
        this.genericData1.set(workitem.getGenericData1());
        this.genericData2.set(workitem.getGenericData2());
        this.genericData3.set(workitem.getGenericData3());
        this.startTime.set(workitem.getStartTime());
        // Runs after every set above, so the loaded values are in place before the tracking is
        // reset.
        this.dirtyFlagSupport.reset();
    }

    @Override
    public WorkItem fillWorkitemDataWithModel(final WorkItem workitem) {
        workitem.setJobId(this.jobId.get());
        workitem.setState(this.state.get());
        workitem.setRecordingType(this.recordingType.get());
        // Mirrors the load step, writing commInterface back into the entity's source type.
        workitem.setSourceType(this.commInterface.get());
        workitem.setPriority(this.priority.get());
        workitem.setAcquiringDeviceId(this.acquiringDeviceId.get());
        workitem.setDeviceId(this.deviceId.get());
        workitem.setOrderId(this.orderId.get());
        workitem.setStudyId(this.studyId.get());
        workitem.setStudyDescription(this.studyDescription.get());
        workitem.setMedicine(this.medicine.get());
        workitem.setDiagnosis(this.diagnosis.get());
        workitem.setIndication(this.indication.get());
        workitem.setRemark(this.remark.get());
        workitem.setOrderingProvider(this.orderingProvider.get());
        workitem.setOrderProtocol(this.orderProtocol.get());
        workitem.setGenericData1(this.genericData1.get());
        workitem.setGenericData2(this.genericData2.get());
        workitem.setGenericData3(this.genericData3.get());
        workitem.setStartTime(this.startTime.get());
        return workitem;
    }

    @Override
    public void reset() {
        // Restores the same values the field initializers use, including the four enum defaults,
        // so a reset model matches a new one.
        this.jobId.set(null);
        this.state.set(EWorkItemState.Off);
        this.recordingType.set(ERecordingType.Unknown);
        this.commInterface.set(ECommInterface.UNDEFINED);
        this.priority.set(EWorkItemPriority.UNDEFINED);
        this.acquiringDeviceId.set(null);
        this.deviceId.set(null);
        this.orderId.set(null);
        this.studyId.set(null);
        this.studyDescription.set(null);
        this.medicine.set(null);
        this.diagnosis.set(null);
        this.indication.set(null);
        this.remark.set(null);
        this.orderingProvider.set(null);
        this.orderProtocol.set(null);
        this.genericData1.set(null);
        this.genericData2.set(null);
        this.genericData3.set(null);
        this.startTime.set(null);
        // Comes last, after every property has been set back, so the reset values are in place
        // before the tracking is reset.
        this.dirtyFlagSupport.reset();
    }
}
