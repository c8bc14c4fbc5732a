/*
 * Mutable order record filled from the practice or hospital system: what to record, on which
 * station, for which visit, plus free-text order details and three generic fields. The enum fields
 * start at Off, Unknown and UNDEFINED instead of null, so they can be compared without null checks
 * until a setter passes null. Identity rests on the job id alone, and the patient is not stored
 * here but reached through the visit.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * An order for a recording, as the practice or hospital system sends it: what to record, for which patient and
 * visit, and in which state the order is. The job id identifies it.
 */
public class WorkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Long that stays null until set; while it is null, equals matches only the same object.
     */
    private Long jobId;
    /**
     * Defaults that a new order keeps until the system sets real values; setters accept null and
     * replace them.
     */
    private EWorkItemState state = EWorkItemState.Off;
    private ERecordingType recordingType = ERecordingType.Unknown;
    private ECommInterface sourceType = ECommInterface.UNDEFINED;
    private EWorkItemPriority priority = EWorkItemPriority.UNDEFINED;
    private String acquiringDeviceId;
    private String deviceId;
    private String orderId;
    private String studyId;
    private String studyDescription;
    private String medicine;
    private String diagnosis;
    private String indication;
    private String remark;
    private String orderingProvider;
    private String orderProtocol;
    /**
     * The three generic fields carry no meaning in this class; they are stored and returned
     * exactly as given.
     */
    private String genericData1;
    private String genericData2;
    private String genericData3;
    private ZonedDateTime startTime;
    private Visit visit;

    /** The unique id of the work item. */
    public Long getJobId() {
        return jobId;
    }

    /**
     * Changes identity, so setting it while the item sits in a hash set or map leaves it under its
     * old hash, where lookups no longer find it.
     */
    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public EWorkItemState getState() {
        return state;
    }

    public void setState(EWorkItemState state) {
        this.state = state;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(ERecordingType recordingType) {
        this.recordingType = recordingType;
    }

    /** The interface the order came through. */
    public ECommInterface getSourceType() {
        return sourceType;
    }

    public void setSourceType(ECommInterface sourceType) {
        this.sourceType = sourceType;
    }

    public EWorkItemPriority getPriority() {
        return priority;
    }

    public void setPriority(EWorkItemPriority priority) {
        this.priority = priority;
    }

    /** The station that is to record it, or null for any station. */
    public String getAcquiringDeviceId() {
        return acquiringDeviceId;
    }

    public void setAcquiringDeviceId(String acquiringDeviceId) {
        this.acquiringDeviceId = acquiringDeviceId;
    }

    /** The station that handles it. */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public String getMedicine() {
        return medicine;
    }

    public void setMedicine(String medicine) {
        this.medicine = medicine;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getIndication() {
        return indication;
    }

    public void setIndication(String indication) {
        this.indication = indication;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrderingProvider() {
        return orderingProvider;
    }

    public void setOrderingProvider(String orderingProvider) {
        this.orderingProvider = orderingProvider;
    }

    public String getOrderProtocol() {
        return orderProtocol;
    }

    public void setOrderProtocol(String orderProtocol) {
        this.orderProtocol = orderProtocol;
    }

    public String getGenericData1() {
        return genericData1;
    }

    public void setGenericData1(String genericData1) {
        this.genericData1 = genericData1;
    }

    public String getGenericData2() {
        return genericData2;
    }

    public void setGenericData2(String genericData2) {
        this.genericData2 = genericData2;
    }

    public String getGenericData3() {
        return genericData3;
    }

    public void setGenericData3(String genericData3) {
        this.genericData3 = genericData3;
    }

    /** The time the recording is planned for. */
    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    /** The visit (with its patient) the recording is ordered for. */
    public Visit getVisit() {
        return visit;
    }

    /**
     * Only stores the reference; the visit is not told about this work item.
     */
    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    /** The patient of the work item's visit, or null. */
    public Patient getPatient() {
        return visit == null ? null : visit.getPatient();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorkItem)) {
            return false;
        }
        // Two items with job id 7 are equal even if their state or type differ; two items without
        // a job id are never equal, although both hash to 0, which the hashCode contract allows.
        return jobId != null && Objects.equals(jobId, ((WorkItem) obj).jobId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null job id.
        return Objects.hashCode(jobId);
    }

    /**
     * Shows the job id, type and state, with "null" for an unset job id.
     */
    @Override
    public String toString() {
        return "WorkItem[" + jobId + ", " + recordingType + ", " + state + "]";
    }
}
