package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all GDT messages.
 *
 */
public abstract class GDTMessage {

    private static final Logger LOG = LoggerFactory.getLogger(GDTMessage.class);

    /**
     * Size of a GDT message field like the Set-ID which never changes as
     * the field is fixed 9 character long. That means 7 for the field value +
     * 2 for EOL.
     */
    static final int FIX_STRING_LENGTH = 9;
    /**
     * Five-digit value that formatMessage writes as the set length field; this class itself writes
     * only this placeholder, never a computed size.
     */
    private static final String MESSAGE_SIZE_PLACEHOLDER_STRING = "00000";

    /**
     * Version of GDT interface implemented by this abstraction.
     */
    static final String IMPL_VERSION = "02.10";
    private String messageId;
    private String receiverId;

    private String senderId;
    private String version;

    private String characterSet;

    private String deviceId;
    private String filePath;

    /**
     * Leaves message, receiver and sender ids null; callers set them through the setters, as
     * GDTMessageFactoryImpl does.
     */
    public GDTMessage() {
        this.version = IMPL_VERSION;
    }

    /**
     * Create a GDTMessage with all mandatory fields set.
     *
     * @param messageId        ID of message type like 6310 for the recording file GDT message
     * @param receiverId       The Receiver-ID of the target system
     * @param senderId         Sender-ID of the PDMS
     */
    GDTMessage(final String messageId, final String receiverId, final String senderId) {
        this.messageId = messageId;
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.version = IMPL_VERSION;
    }

    /**
     * Write the GDT Message to file.
     *
     * @param gdtFile              Target GDT message file path
     * @param charset              Character encoding
     * @param formatOptions        Flag for padding, alignment and number precision values
     * @param usePartFile          Writes to a ".part" file first and renames it afterwards if true
     *
     */
    public final void store(final Path gdtFile,
            final Charset charset,
            final Map<String, Object> formatOptions,
            final boolean usePartFile) {

        // If enabled, first we serialize the gdt file with a dedicated name and
        // then rename it.
        //
        // That means file a00001.gdt results in a00001.gdt.part which is then
        // renamed to a00001.gdt
        Path outputPath = usePartFile ? gdtFile.getParent().resolve(gdtFile.getFileName().toString() + ".part") :
                gdtFile;

        // try-with-resources flushes and closes the writer when this block ends. The rename below
        // must stay after it so the moved file holds the complete text.
        try (BufferedWriter bufferedWriter = Files.newBufferedWriter(outputPath, charset)) {
            bufferedWriter.write(convertToString(formatOptions));
        } catch (UnmappableCharacterException ex) {
            LOG.error("Check if settings for charset (Import/Export -> GDT/SEMA2) is supporting the current language.");
            deleteFilesAndThrow("Error while writing GDT message: " + ex.getMessage(), ex, outputPath);
        } catch (Exception ex) {
            deleteFilesAndThrow("Error while writing GDT message: " + ex.getMessage(),ex, outputPath);
        }

        // Rename the file if it was initially created using the desired
        // name with the additional ".part" extension.
        if (usePartFile) {
            try {
                // ATOMIC_MOVE makes the complete file appear under its final name in one step, so
                // a reader polling for gdtFile does not see partial content. Where the file system
                // cannot move atomically this throws. Whether an existing target is replaced or
                // the move fails depends on the platform.
                Files.move(outputPath, gdtFile, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ex) {
                // Only the part file is removed; the target is left as it was, since this call
                // did not write it.
                deleteFilesAndThrow("Error renaming GDT message", ex, outputPath);
            }
        }
    }

    /**
     * Always ends by throwing a GDTException that wraps ex. Files are deleted in the given order.
     * The first delete failure is attached as suppressed, and any files after it are left in
     * place.
     */
    private void deleteFilesAndThrow(final String exceptionMsg, final Exception ex, final Path... files) {
        GDTException gdtEx = new GDTException(exceptionMsg, ex);
        try {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        } catch (IOException deleteEx) {
            gdtEx.addSuppressed(deleteEx);
        }
        throw gdtEx;
    }

    /**
     * Each call starts from a new formatter, so the text reflects the current field values.
     */
    public String convertToString(final Map<String, Object> formatOptions) {
        GDTMessageFormatter msgFormatter = new GDTMessageFormatter(formatOptions);
        formatMessage(msgFormatter);

        return msgFormatter.getMessageText();
    }

    /**
     * Format the general GDT header fields.
     */
    protected void formatMessage(final GDTMessageFormatter formatter) {

        // Header order is set id, set length, receiver and sender (each only when non-null), then
        // version.
        formatter.addValue(EGDTFieldLabel.SET_ID, messageId);
        formatter.addValue(EGDTFieldLabel.SET_LENGTH, MESSAGE_SIZE_PLACEHOLDER_STRING);

        if (receiverId != null) {
            formatter.addValue(EGDTFieldLabel.RECEIVER_ID, receiverId);
        }

        if (senderId != null) {
            formatter.addValue(EGDTFieldLabel.SENDER_ID, senderId);
        }

        formatter.addValue(EGDTFieldLabel.GDT_VERSION, version);
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(final String characterSet) {
        this.characterSet = characterSet;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(final String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(final String senderId) {
        this.senderId = senderId;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final String getFilename() {
        return Paths.get(filePath).getFileName().toString();
    }

    public final void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    /**
     * Replaces the IMPL_VERSION default set by the constructors; formatMessage writes this value
     * as the version field.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * deviceId and filePath take no part in equality or hashCode. Because of the getClass check,
     * instances of different message classes never compare equal, even with identical header
     * fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GDTMessage other = (GDTMessage) obj;
        if (!Objects.equals(this.messageId, other.messageId)) {
            return false;
        }
        if (!Objects.equals(this.receiverId, other.receiverId)) {
            return false;
        }
        if (!Objects.equals(this.senderId, other.senderId)) {
            return false;
        }
        if (!Objects.equals(this.characterSet, other.characterSet)) {
            return false;
        }
        return Objects.equals(this.version, other.version);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal messages hash equally. The arithmetic
        // wraps in int: with all fields null the result is 3 * 71^5 = 5412688053, which wraps to
        // 1117720757.
        int hash = 3;
        hash = 71 * hash + (this.messageId != null ? this.messageId.hashCode() : 0);
        hash = 71 * hash + (this.receiverId != null ? this.receiverId.hashCode() : 0);
        hash = 71 * hash + (this.senderId != null ? this.senderId.hashCode() : 0);
        hash = 71 * hash + (this.characterSet != null ? this.characterSet.hashCode() : 0);
        hash = 71 * hash + (this.version != null ? this.version.hashCode() : 0);
        return hash;
    }
}
