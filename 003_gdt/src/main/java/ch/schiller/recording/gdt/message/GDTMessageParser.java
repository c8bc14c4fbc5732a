/*
 * Turns a GDT file into one of five message objects. parseGDTFields reads every line into a
 * GDTFieldSet, cutting each at fixed offsets into a four-character field id and a value;
 * createGDTMessage then dispatches on the set id to one builder per set type (6300, 6301, 6302,
 * 6310, 6311). Each builder takes receiver and sender ids from the fields or, when those are
 * absent, from the file name, reads its mandatory and optional fields, constructs the message and
 * then sets device id and file path on it. A missing or unknown set id, or a file name of the
 * wrong length, ends in a GDTException.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.model.EGDTEthnicity;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EGDTRecordingType;
import ch.schiller.recording.gdt.model.EOwnerType;
import ch.schiller.recording.gdt.model.GDTFieldSet;
import ch.schiller.recording.gdt.util.GDTUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parse GDT messages.
 */
@ParametersAreNonnullByDefault
public final class GDTMessageParser {


    /**
     * Parse a GDT message from a file.
     * @param reader  a reader for the GDT file
     * @return the parsed GDT message
     * @throws IOException in case of issues during file reading
     */
    public GDTMessage parseGDTMessage(final BufferedReader reader, final Path gdtFilePath)
            throws IOException {
        // Fields are parsed from the whole reader before dispatch, so the reader is consumed to
        // its end; the path is only consulted for the file-name fallback of the receiver and
        // sender ids, and when it is null those ids come only from the fields.
        return createGDTMessage(parseGDTFields(reader), gdtFilePath);
    }

    /**
     * Create a GDT message instance from a gdt fieldset.
     * @param fieldSet the field set to be converted into a message
     * @return the new gdt message
     */
    private GDTMessage createGDTMessage(GDTFieldSet fieldSet, final Path gdtFilePath) {
        // A missing set id and an unrecognised one both raise the same exception; its text carries
        // the label's own id, not the value read from the file.
        if (fieldSet.getString(EGDTFieldLabel.SET_ID) == null) {
            throw new GDTException("Unknown GDT-Set: " + EGDTFieldLabel.SET_ID.getId());
        }
        // Every case returns directly, so only a value outside these five falls through to the
        // throw below.
        switch (fieldSet.getString(EGDTFieldLabel.SET_ID)) {
            case ("6300"):
                return getGDT6300(fieldSet, gdtFilePath);
            case ("6301"):
                return createGDT6301(fieldSet, gdtFilePath);
            case ("6302"):
                return createGDT6302(fieldSet, gdtFilePath);
            case ("6310"):
                return createGDT6310(fieldSet, gdtFilePath);
            case ("6311"):
                return getGDT6311(fieldSet, gdtFilePath);
        }

        throw new GDTException("Unknown GDT-Set: " + EGDTFieldLabel.SET_ID.getId());
    }

    /**
     * A 6300 set needs only an owner: either patient id or visit id must be present, and no name
     * or birth date is read.
     */
    private GDTMessage getGDT6300(final GDTFieldSet fieldSet, final Path gdtFilePath) {

        final String receiverId = getReceiverId(fieldSet, gdtFilePath);
        final String senderId = getSenderId(fieldSet, gdtFilePath);

        final String patientId = fieldSet.getString(EGDTFieldLabel.PAT_ID);
        final String visitId = fieldSet.getString(EGDTFieldLabel.VISIT_ID);

        // Check for mandatory fields patient-id or visit-id
        if (patientId == null && visitId == null) {
            // Only when both ids are absent does the set fail; either one alone is enough.
            throw new GDTException("PatientId or VisitId not set.");
        }

        // The patient id takes precedence over the visit id.
        EOwnerType ownerType;
        String ownerId;

        // With patient id 123 and visit id V9 both present, the owner becomes Patient with id 123
        // and the visit id is dropped.
        if (patientId != null) {
           ownerType = EOwnerType.Patient;
           ownerId = patientId;
        } else {
            ownerType = EOwnerType.Visit;
            ownerId = visitId;
        }

        // Device id and file path are optional for every set type and are applied through setters
        // after construction rather than passed to the constructor.
        String deviceId = fieldSet.getString(EGDTFieldLabel.DEVICE_ID);
        String filePath = fieldSet.getString(EGDTFieldLabel.FILE_PATH);

        GDTMessage gdtAbstract = new GDT6300(receiverId, senderId, ownerId, ownerType);

        gdtAbstract.setDeviceId(deviceId);
        gdtAbstract.setFilePath(filePath);

        return gdtAbstract;
    }

    private GDTMessage createGDT6301(final GDTFieldSet fieldSet,
            final Path gdtFilePath) {

        final String receiverId = getReceiverId(fieldSet, gdtFilePath);
        final String senderId = getSenderId(fieldSet, gdtFilePath);

        // The four identity fields go through getMandatoryString, while the remaining fields use
        // getString, which yields null when a field is absent, so those stay optional and their
        // conversions receive that null.
        final String patientId = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_ID);
        final String lastname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_LASTNAME);
        final String firstname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_FIRSTNAME);
        final LocalDate birthdate = GDTUtils.stringToLocalDate(fieldSet.getMandatoryString(
                EGDTFieldLabel.PAT_BIRTHDATE));

        // The visit id is optional here and is passed to the constructor as read, null included.
        String visitId = fieldSet.getString(EGDTFieldLabel.VISIT_ID);
        EGDTGender gender = EGDTGender.fromId(fieldSet.getString(EGDTFieldLabel.PAT_GENDER));
        EGDTEthnicity ethnicity = EGDTEthnicity.fromId(fieldSet.getString(EGDTFieldLabel.PAT_ETHNIC));
        Integer height = GDTUtils.stringToHeight(fieldSet.getString(EGDTFieldLabel.PAT_HEIGHT));
        Integer weight = GDTUtils.stringToWeight(fieldSet.getString(EGDTFieldLabel.PAT_WEIGHT));

        String deviceId = fieldSet.getString(EGDTFieldLabel.DEVICE_ID);
        String filePath = fieldSet.getString(EGDTFieldLabel.FILE_PATH);

        GDTMessage gdt6301 = new GDT6301(receiverId, senderId,
                patientId,
                lastname,
                firstname,
                birthdate,
                gender,
                ethnicity,
                height,
                weight,
                visitId);

        gdt6301.setDeviceId(deviceId);
        gdt6301.setFilePath(filePath);

        return gdt6301;
    }

    /**
     * Reads the same fields as 6301, plus the examination type mapped through
     * EGDTRecordingType.fromId.
     */
    private GDTMessage createGDT6302(final GDTFieldSet fieldSet, final Path gdtFilePath) {

        final String receiverId = getReceiverId(fieldSet, gdtFilePath);
        final String senderId = getSenderId(fieldSet, gdtFilePath);

        final String patientId = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_ID);
        final String lastname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_LASTNAME);
        final String firstname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_FIRSTNAME);
        final LocalDate birthdate = GDTUtils.stringToLocalDate(fieldSet.getMandatoryString(
                EGDTFieldLabel.PAT_BIRTHDATE));

        EGDTGender gender = EGDTGender.fromId(fieldSet.getString(EGDTFieldLabel.PAT_GENDER));
        EGDTEthnicity ethnicity = EGDTEthnicity.fromId(fieldSet.getString(EGDTFieldLabel.PAT_ETHNIC));
        Integer height = GDTUtils.stringToHeight(fieldSet.getString(EGDTFieldLabel.PAT_HEIGHT));
        Integer weight = GDTUtils.stringToWeight(fieldSet.getString(EGDTFieldLabel.PAT_WEIGHT));
        EGDTRecordingType recordingtype = EGDTRecordingType.fromId(
                fieldSet.getString(EGDTFieldLabel.EXAM_TYPE));

        String deviceId = fieldSet.getString(EGDTFieldLabel.DEVICE_ID);
        String filePath = fieldSet.getString(EGDTFieldLabel.FILE_PATH);

        String visitId = fieldSet.getString(EGDTFieldLabel.VISIT_ID);

        GDTMessage gdt6302 = new GDT6302(receiverId, senderId,
                patientId,
                lastname,
                firstname,
                birthdate,
                gender,
                ethnicity,
                height,
                weight,
                recordingtype,
                visitId);

        gdt6302.setDeviceId(deviceId);
        gdt6302.setFilePath(filePath);

        return gdt6302;
    }

    /**
     * Reads the same patient fields as 6302 but neither the examination type nor a visit id.
     */
    private GDTMessage createGDT6310(final GDTFieldSet fieldSet,
            final Path gdtFilePath) {

        final String receiverId = getReceiverId(fieldSet, gdtFilePath);
        final String senderId = getSenderId(fieldSet, gdtFilePath);

        final String patientId = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_ID);
        final String lastname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_LASTNAME);
        final String firstname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_FIRSTNAME);
        final LocalDate birthdate = GDTUtils.stringToLocalDate(fieldSet.getMandatoryString(
                EGDTFieldLabel.PAT_BIRTHDATE));

        EGDTGender gender = EGDTGender.fromId(fieldSet.getString(EGDTFieldLabel.PAT_GENDER));
        EGDTEthnicity ethnicity = EGDTEthnicity.fromId(fieldSet.getString(EGDTFieldLabel.PAT_ETHNIC));
        Integer height = GDTUtils.stringToHeight(fieldSet.getString(EGDTFieldLabel.PAT_HEIGHT));
        Integer weight = GDTUtils.stringToWeight(fieldSet.getString(EGDTFieldLabel.PAT_WEIGHT));

        String deviceId = fieldSet.getString(EGDTFieldLabel.DEVICE_ID);
        String filePath = fieldSet.getString(EGDTFieldLabel.FILE_PATH);

        GDTMessage gdt6310 = new GDT6310(receiverId, senderId,
                patientId,
                lastname,
                firstname,
                birthdate,
                gender,
                ethnicity,
                height,
                weight);

        gdt6310.setDeviceId(deviceId);
        gdt6310.setFilePath(filePath);

        return gdt6310;
    }

    /**
     * A 6311 set skips ethnicity and visit id but adds an acquisition timestamp and the
     * examination type.
     */
    private GDTMessage getGDT6311(final GDTFieldSet fieldSet, final Path gdtFilePath) {

        final String receiverId = getReceiverId(fieldSet, gdtFilePath);
        final String senderId = getSenderId(fieldSet, gdtFilePath);

        final String patientId = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_ID);
        final String lastname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_LASTNAME);
        final String firstname = fieldSet.getMandatoryString(EGDTFieldLabel.PAT_FIRSTNAME);

        final LocalDate birthdate = GDTUtils.stringToLocalDate(fieldSet.getMandatoryString(
                EGDTFieldLabel.PAT_BIRTHDATE));

        EGDTGender gender = EGDTGender.fromId(fieldSet.getString(EGDTFieldLabel.PAT_GENDER));
        Integer height = GDTUtils.stringToHeight(fieldSet.getString(EGDTFieldLabel.PAT_HEIGHT));
        Integer weight = GDTUtils.stringToWeight(fieldSet.getString(EGDTFieldLabel.PAT_WEIGHT));

        String deviceId = fieldSet.getString(EGDTFieldLabel.DEVICE_ID);
        String filePath = fieldSet.getString(EGDTFieldLabel.FILE_PATH);

        // The date and time fields are combined by GDTUtils into one ZonedDateTime.
        ZonedDateTime acquisitionDateTime =
                GDTUtils.stringToDateTime(fieldSet.getString(EGDTFieldLabel.ACQUISITION_DATE),
                fieldSet.getString(EGDTFieldLabel.ACQUISITION_TIME));

        // If the acquisition pair yields null, the storage pair is tried; if that too yields null,
        // the message is built with a null timestamp.
        if (acquisitionDateTime == null) {
            // Fall back to the storage date and time if no acquisition date is present.
            acquisitionDateTime = GDTUtils.stringToDateTime(fieldSet.getString(EGDTFieldLabel.STORAGE_DATE),
                    fieldSet.getString(EGDTFieldLabel.STORAGE_TIME));
        }

        EGDTRecordingType recordingtype = EGDTRecordingType.fromId(
                fieldSet.getString(EGDTFieldLabel.EXAM_TYPE));

        GDTMessage gdt6311 = new GDT6311(receiverId, senderId,
                patientId,
                lastname,
                firstname,
                birthdate,
                gender,
                height,
                weight,
                acquisitionDateTime,
                recordingtype);

        gdt6311.setDeviceId(deviceId);
        gdt6311.setFilePath(filePath);

        return gdt6311;
    }

    /**
     * Parse the fields in a GDT message.
     * @param reader  a reader for the GDT file
     * @return value object with all parsed fields
     * @throws IOException in case of issues during file reading
     */
    @Nonnull
    GDTFieldSet parseGDTFields(BufferedReader reader) throws IOException {

        // A fresh field set per call, so nothing carries over between files.
        GDTFieldSet gdtFieldSet = new GDTFieldSet();

        String gdtLine;
        // Each line is trimmed and, if longer than seven characters, split into the field id at
        // characters 3 to 6 and the value from character 7 on; the three-digit length prefix is
        // skipped, not checked. For 01380006310 the id is 8000 and the value 6310. Shorter lines,
        // blank ones included, add nothing.
        while ((gdtLine = reader.readLine()) != null) {
            parseGDTLine(gdtFieldSet, gdtLine);
        }

        return gdtFieldSet;
    }

    /**
     * Parse a single line of a GDT file.
     * @param fieldSet  GDT fields to which the parsed row has to be added
     * @param inputLine single line to be parsed
     */
    private void parseGDTLine(final GDTFieldSet fieldSet, final String inputLine) {
        // A single gdt line consists of the following parts:
        // 3 characters line length
        // 4 characters field Id
        // n characters field value
        // 2 characters Line feed
        // 1 character EOF(if the line is the last line)
        final String trimmedInputLine = inputLine.trim();

        // Ignore lines without a field value
        if (trimmedInputLine.length() > 7) {
            // read field id
            EGDTFieldLabel fieldlabel = EGDTFieldLabel.fromId(trimmedInputLine.substring(3, 7));
            // read field value
            String value = trimmedInputLine.substring(7, trimmedInputLine.length());

            // add read field to field set object
            fieldSet.addValue(fieldlabel, value);
        }
    }

    /**
     * Prefers the receiver id field; without it and without a path the result is null. Otherwise
     * the file name must be exactly 12 characters and its first four are the receiver id: for
     * ABCDEFGH.001 that is ABCD.
     */
    private String getReceiverId(final GDTFieldSet fieldSet, final Path gdtFilePath) {
        String receiverId = fieldSet.getString(EGDTFieldLabel.RECEIVER_ID);

        if (receiverId != null) {
            return receiverId;
        }

        if (gdtFilePath == null) {
            return null;
        }

        Path fileNamePath = gdtFilePath.getFileName();
        String fileName = fileNamePath.toString();

        // The length check runs only when the id field is absent, so a file with a differently
        // sized name still parses if both id fields are present.
        if (fileName.length() != 12) {
            throw new GDTException("The GDT file name must be 12 characters long! Current file name: " + fileName);
        }

        return fileName.substring(0,4);
    }

    /**
     * Mirrors getReceiverId, taking characters 4 to 7 of the 12-character file name: for
     * ABCDEFGH.001 the sender id is EFGH.
     */
    private String getSenderId(final GDTFieldSet fieldSet, final Path gdtFilePath) {
        String senderId = fieldSet.getString(EGDTFieldLabel.SENDER_ID);

        if (senderId != null) {
            return senderId;
        }

        if (gdtFilePath == null) {
            return null;
        }

        Path fileNamePath = gdtFilePath.getFileName();
        String fileName = fileNamePath.toString();

        if (fileName.length() != 12) {
            throw new GDTException("The GDT file name must be 12 characters long! Current file name: " + fileName);
        }

        return fileName.substring(4,8);
    }


}
