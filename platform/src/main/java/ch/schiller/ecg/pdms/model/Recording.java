/*
 * Holds one recording as mutable fields, most of them a snapshot of the patient and order data,
 * plus three owned lists: medications, interpretations in the order they were added, and files.
 * The recording points up to its visit; Visit.addRecording sets both sides of that link, while
 * setVisit sets only this one. The lookup helpers read the lists by position: the last
 * interpretation added is the latest, and the last file of a format is the current one, which
 * addRecordingFile keeps true by moving a replaced file to the end. clone copies through
 * Patient.deepCopy, starting from the highest owner it can reach, so the copy keeps its ids, its
 * visit and its patient.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * One recording of a visit: its type and times, the patient data at the time of the recording, the device that
 * made it, the order it belongs to, its interpretations and the files that hold its data. Two recordings are equal
 * when their ids are.
 */
public class Recording implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Random for each new instance. Deserialization keeps the stored value, so clone returns a
     * recording with the same id, which equals and hashCode rely on.
     */
    private String id = UUID.randomUUID().toString();
    private String parentId;
    private String externalRecordingId;
    private ERecordingType recordingType = ERecordingType.Unknown;
    /**
     * A new recording starts as Stored. setRecordingState accepts any state, and this class
     * enforces no order of transitions.
     */
    private ERecordingState recordingState = ERecordingState.Stored;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private int timeZoneOffset;
    private String comment;
    private String room;
    /**
     * Age, height, weight and pacemaker are fields of their own, apart from the Patient's, so
     * later edits to the patient do not change them.
     */
    private Period age;
    private Integer height;
    private Integer weight;
    private EPacemaker pacemaker = EPacemaker.Unknown;
    private String pain;
    private String skin;
    /**
     * The indication, diagnosis and risk factor texts are documents separate from those of the
     * interpretations, and each may be null.
     */
    private TextBlockDocument indicationDocument;
    private TextBlockDocument diagnosisDocument;
    private TextBlockDocument riskfactorDocument;
    private RecordingLock lock;
    /**
     * 0 by default, which matches ERecordingReadState.UNREAD; READ is 1.
     */
    private byte markAsRead;
    /**
     * Sync starts at NotSynced and PDF export at NotExported; this class does not tie either state
     * to recordingState.
     */
    private ERecordingSyncState synced = ERecordingSyncState.NotSynced;
    private ERecordingPdfExportState pdfExported = ERecordingPdfExportState.NotExported;
    private String applicationId;
    private String deviceSerialNr;
    private String deviceModel;
    private String deviceVersion;
    private String deviceId;
    private ResponsiblePerson acquiringTechnician;
    private String relatedDepartment;
    private String relatedInstitute;
    private Long jobId;
    private String orderId;
    private String orderProtocol;
    private String orderingProvider;
    private String studyId;
    private String studyDescription;
    /**
     * The recording's own category. Nothing in this class derives it from the latest
     * interpretation's category, so the two are set separately.
     */
    private EInterpretationCategory category = EInterpretationCategory.Undefined;
    private EInterpretationAlgorithm interpretationAlgorithm = EInterpretationAlgorithm.Normal;
    /**
     * The disease, consciousness and smoking fields default to their Undefined or Unknown
     * constants rather than to null.
     */
    private EAdditionalDisease additionalDisease1 = EAdditionalDisease.Undefined;
    private EAdditionalDisease additionalDisease2 = EAdditionalDisease.Undefined;
    private ECardioVascularDisease cardioVascularDisease = ECardioVascularDisease.Undefined;
    private EConsciousness consciousness = EConsciousness.Undefined;
    private ESmokingStatus smokingStatus = ESmokingStatus.Unknown;
    private String genericData1;
    private String genericData2;
    private String genericData3;
    private String trialId;
    private String trialOID;
    private String visitCode;
    private String studySiteId;
    private String studySiteOID;
    private String randomizationId;
    private byte emergency;
    /**
     * The three lists are final and handed out live. Only addRecordingFile applies a replace rule;
     * the other adders append any non-null value, duplicates included.
     */
    private final List<Medication> medications = new ArrayList<>();
    private final List<Interpretation> interpretations = new ArrayList<>();
    private final List<RecordingFile> recordingFiles = new ArrayList<>();
    /**
     * The back-reference to the owning visit. It is serialized with the recording, which is why
     * deepCopy of a recording also reaches its visit.
     */
    private Visit visit;

    /** The recording's unique id (UUID). */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id of the recording this one was made from (for example a resting ECG taken from a rhythm), or null. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getExternalRecordingId() {
        return externalRecordingId;
    }

    public void setExternalRecordingId(String externalRecordingId) {
        this.externalRecordingId = externalRecordingId;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(ERecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public ERecordingState getRecordingState() {
        return recordingState;
    }

    public void setRecordingState(ERecordingState recordingState) {
        this.recordingState = recordingState;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    /** The offset of the station's time zone from UTC at the recording, in minutes. */
    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /** The patient's age at the recording. */
    public Period getAge() {
        return age;
    }

    public void setAge(Period age) {
        this.age = age;
    }

    /** The patient's height at the recording, in tenths of a millimetre (see {@link EHeight}). */
    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /** The patient's weight at the recording, in tenths of a gram (see {@link EWeight}). */
    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public EPacemaker getPacemaker() {
        return pacemaker;
    }

    public void setPacemaker(EPacemaker pacemaker) {
        this.pacemaker = pacemaker;
    }

    public String getPain() {
        return pain;
    }

    public void setPain(String pain) {
        this.pain = pain;
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public TextBlockDocument getIndicationDocument() {
        return indicationDocument;
    }

    public void setIndicationDocument(TextBlockDocument indicationDocument) {
        this.indicationDocument = indicationDocument;
    }

    public TextBlockDocument getDiagnosisDocument() {
        return diagnosisDocument;
    }

    public void setDiagnosisDocument(TextBlockDocument diagnosisDocument) {
        this.diagnosisDocument = diagnosisDocument;
    }

    public TextBlockDocument getRiskfactorDocument() {
        return riskfactorDocument;
    }

    public void setRiskfactorDocument(TextBlockDocument riskfactorDocument) {
        this.riskfactorDocument = riskfactorDocument;
    }

    public RecordingLock getLock() {
        return lock;
    }

    public void setLock(RecordingLock lock) {
        this.lock = lock;
    }

    /** The read state as stored: see ERecordingReadState#getByte(). */
    public byte getMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(byte markAsRead) {
        // Takes any byte; only 0 and 1 have ERecordingReadState constants.
        this.markAsRead = markAsRead;
    }

    public ERecordingSyncState getSynced() {
        return synced;
    }

    public void setSynced(ERecordingSyncState synced) {
        this.synced = synced;
    }

    public ERecordingPdfExportState getPdfExported() {
        return pdfExported;
    }

    public void setPdfExported(ERecordingPdfExportState pdfExported) {
        this.pdfExported = pdfExported;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getDeviceSerialNr() {
        return deviceSerialNr;
    }

    public void setDeviceSerialNr(String deviceSerialNr) {
        this.deviceSerialNr = deviceSerialNr;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public ResponsiblePerson getAcquiringTechnician() {
        return acquiringTechnician;
    }

    public void setAcquiringTechnician(ResponsiblePerson acquiringTechnician) {
        this.acquiringTechnician = acquiringTechnician;
    }

    public String getRelatedDepartment() {
        return relatedDepartment;
    }

    public void setRelatedDepartment(String relatedDepartment) {
        this.relatedDepartment = relatedDepartment;
    }

    public String getRelatedInstitute() {
        return relatedInstitute;
    }

    public void setRelatedInstitute(String relatedInstitute) {
        this.relatedInstitute = relatedInstitute;
    }

    /** The job id of the work item the recording was made for, or null for an ad-hoc recording. */
    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderProtocol() {
        return orderProtocol;
    }

    public void setOrderProtocol(String orderProtocol) {
        this.orderProtocol = orderProtocol;
    }

    public String getOrderingProvider() {
        return orderingProvider;
    }

    public void setOrderingProvider(String orderingProvider) {
        this.orderingProvider = orderingProvider;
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

    public EInterpretationCategory getCategory() {
        return category;
    }

    public void setCategory(EInterpretationCategory category) {
        this.category = category;
    }

    public EInterpretationAlgorithm getInterpretationAlgorithm() {
        return interpretationAlgorithm;
    }

    public void setInterpretationAlgorithm(EInterpretationAlgorithm interpretationAlgorithm) {
        this.interpretationAlgorithm = interpretationAlgorithm;
    }

    public EAdditionalDisease getAdditionalDisease1() {
        return additionalDisease1;
    }

    public void setAdditionalDisease1(EAdditionalDisease additionalDisease1) {
        this.additionalDisease1 = additionalDisease1;
    }

    public EAdditionalDisease getAdditionalDisease2() {
        return additionalDisease2;
    }

    public void setAdditionalDisease2(EAdditionalDisease additionalDisease2) {
        this.additionalDisease2 = additionalDisease2;
    }

    public ECardioVascularDisease getCardioVascularDisease() {
        return cardioVascularDisease;
    }

    public void setCardioVascularDisease(ECardioVascularDisease cardioVascularDisease) {
        this.cardioVascularDisease = cardioVascularDisease;
    }

    public EConsciousness getConsciousness() {
        return consciousness;
    }

    public void setConsciousness(EConsciousness consciousness) {
        this.consciousness = consciousness;
    }

    public ESmokingStatus getSmokingStatus() {
        return smokingStatus;
    }

    public void setSmokingStatus(ESmokingStatus smokingStatus) {
        this.smokingStatus = smokingStatus;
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

    public String getTrialId() {
        return trialId;
    }

    public void setTrialId(String trialId) {
        this.trialId = trialId;
    }

    public String getTrialOID() {
        return trialOID;
    }

    public void setTrialOID(String trialOID) {
        this.trialOID = trialOID;
    }

    public String getVisitCode() {
        return visitCode;
    }

    public void setVisitCode(String visitCode) {
        this.visitCode = visitCode;
    }

    public String getStudySiteId() {
        return studySiteId;
    }

    public void setStudySiteId(String studySiteId) {
        this.studySiteId = studySiteId;
    }

    public String getStudySiteOID() {
        return studySiteOID;
    }

    public void setStudySiteOID(String studySiteOID) {
        this.studySiteOID = studySiteOID;
    }

    public String getRandomizationId() {
        return randomizationId;
    }

    public void setRandomizationId(String randomizationId) {
        this.randomizationId = randomizationId;
    }

    /** 1 for an emergency recording (made without patient identification), else 0. */
    public byte getEmergency() {
        return emergency;
    }

    public void setEmergency(byte emergency) {
        this.emergency = emergency;
    }

    /** The patient's age at the recording; the same as {@link #getAge()}. */
    public Period getAgeAsPeriod() {
        return age;
    }

    public Visit getVisit() {
        return visit;
    }

    /** Sets the visit without adding the recording to it; {@link Visit#addRecording(Recording)} does both. */
    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    /** The medications; the list may be changed. */
    public List<Medication> getMedications() {
        return medications;
    }

    public void addMedication(Medication medication) {
        // requireNonNull hands the argument back, so null throws before the list is touched.
        medications.add(Objects.requireNonNull(medication));
    }

    /** The interpretations, oldest first; the list may be changed. */
    public List<Interpretation> getInterpretations() {
        return interpretations;
    }

    public void addInterpretation(Interpretation interpretation) {
        // Appends, so the newest interpretation is last, which is what getLatestInterpretation
        // reads.
        interpretations.add(Objects.requireNonNull(interpretation));
    }

    /** The interpretation added last, or null if there is none. */
    public Interpretation getLatestInterpretation() {
        // Latest means last in list order, not the newest describedDateTime; reordering the live
        // list changes the result.
        return interpretations.isEmpty() ? null : interpretations.get(interpretations.size() - 1);
    }

    /** The files of the recording; the list may be changed. */
    public List<RecordingFile> getRecordingFiles() {
        return recordingFiles;
    }

    /** Adds a file; a file that is already there (same id) is replaced. */
    public void addRecordingFile(RecordingFile recordingFile) {
        Objects.requireNonNull(recordingFile);
        // Removal uses RecordingFile's equals. Removing before appending puts a replaced file at
        // the end, so it becomes the newest for getSingleRecordingFileByFileFormat.
        recordingFiles.remove(recordingFile);
        recordingFiles.add(recordingFile);
    }

    /** The files of the given format, in the order they were added. */
    public List<RecordingFile> getRecordingFilesByFileFormat(EFileFormat fileFormat) {
        // Compares formats by identity, so a null format selects the files that have no format.
        // The result is a new read-only snapshot.
        return Collections.unmodifiableList(recordingFiles.stream().filter(f -> f.getFileFormat() == fileFormat)
                .collect(Collectors.toList()));
    }

    /** The file of the given format added last, or null if there is none. */
    public RecordingFile getSingleRecordingFileByFileFormat(EFileFormat fileFormat) {
        List<RecordingFile> files = getRecordingFilesByFileFormat(fileFormat);
        // Takes the last match. With files added as A and B in format F and then A again, A is
        // returned, because re-adding moved it to the end.
        return files.isEmpty() ? null : files.get(files.size() - 1);
    }

    /**
     * A deep copy of the recording with its visit and patient (the copied patient holds copies of all the patient's
     * visits and recordings); the copy has the same ids.
     */
    @Override
    public Recording clone() {
        // Without a visit, only the recording and what it holds are copied; nothing above it is
        // reached.
        if (visit == null) {
            return Patient.deepCopy(this);
        }
        Patient patient = visit.getPatient();
        if (patient == null) {
            // With a visit but no patient, the visit is copied and the recording is found in the
            // copy by its id.
            return Patient.deepCopy(visit).getRecordingByUUID(id);
        }
        // Copying from the patient gives one consistent copy of the patient, its visits and their
        // recordings; the recording is then looked up by id. If this visit is not in its patient's
        // list, the copy has no such visit and null is returned.
        Patient copy = patient.clone();
        Visit visitCopy = copy.getVisitByUUID(visit.getId());
        return visitCopy == null ? null : visitCopy.getRecordingByUUID(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Recording)) {
            return false;
        }
        // Only the id counts, so a clone is equal to its source. Changing the id of a recording
        // held in a hash set or hash map hides it there.
        return Objects.equals(id, ((Recording) obj).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals; a null id hashes to 0.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Recording[" + id + ", " + recordingType + ", " + startTime + "]";
    }
}
