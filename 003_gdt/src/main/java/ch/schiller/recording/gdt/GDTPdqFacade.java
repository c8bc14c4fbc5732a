package ch.schiller.recording.gdt;

import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.message.GDT6300;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.message.GDTMessage;
import ch.schiller.recording.gdt.message.GDTMessageParser;
import ch.schiller.recording.gdt.model.EOwnerType;
import ch.schiller.recording.gdt.util.GDTReceiverFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDQ (Patient data query) facade. This facade requests patient information based on the patient
 * or visit id.
 *
 */
@ParametersAreNonnullByDefault
public final class GDTPdqFacade {

  private static final Logger LOG = LoggerFactory.getLogger(GDTPdqFacade.class);

  private final Path pdqDirectory;
  private final String emrId;
  private final String deviceId;

  private int responseTimeout;
  private Charset charset;
  private boolean deleteFilesAfterReading;

  public GDTPdqFacade(Path pdqDirectory, String emrId, String deviceId) {
    this.pdqDirectory = pdqDirectory;
    this.emrId = emrId;
    this.deviceId = deviceId;
    // Only the request is written in this charset; the response is always read as Cp437.
    this.charset = Charset.forName("ASCII");
    this.responseTimeout = 1; // second
    this.deleteFilesAfterReading = true;
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  /**
   * Set the timeout in seconds used when waiting for the query result.
   *
   * @param responseTimeout the timeout in seconds. Default value is 1.
   */
  public void setResponseTimeout(int responseTimeout) {
    this.responseTimeout = responseTimeout;
  }

  public Charset getCharset() {
    return charset;
  }

  /**
   * Set the charset used by the request file.
   *
   * @param charset the charset. Default value is ascii.
   */
  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  public Path getPdqDirectory() {
    return pdqDirectory;
  }

  public boolean isDeleteFilesAfterReading() {
    return deleteFilesAfterReading;
  }

  /**
   * Set true if the request and response files should be deleted after reading in the response
   * message.
   *
   * @param deleteFilesAfterReading true to delete files after reading. Default value is true;
   */
  public void setDeleteFilesAfterReading(boolean deleteFilesAfterReading) {
    this.deleteFilesAfterReading = deleteFilesAfterReading;
  }

  /**
   * Returns the patient demographics for the given owner id.
   *
   * @param ownerId the owner id the visit id or the patient id as string.
   * @param ownerType the owner type. Possible owner types are visit and patient.
   * @param gdtFileExtensionRequest the extension for GDT request file.
   * @return the parsed GDT6301 message.
   * @throws GDTException if the response file could not be read in time or parsed, or if the
   *           response does not match the request.
   */
  @Nonnull
  public GDT6301 getPatientDemographics(String ownerId, EOwnerType ownerType,
      String gdtFileExtensionRequest) {
    // Blocking round trip: write the request, poll for the response, then parse it. If reading or
    // parsing fails, both files stay in the directory.
    final Path requestFile =
        writeRequestFile(ownerId, ownerType, emrId, deviceId, gdtFileExtensionRequest);
    final Path responseFile = waitForResponseFile(emrId, deviceId);
    final GDTMessage gdtMessage = readResponseFile(responseFile);
    // Files are removed before the message id and owner id checks, so a rejected response is
    // deleted too.
    if (deleteFilesAfterReading) {
      deletePDQFiles(requestFile, responseFile);
    }
    if (!"6301".equals(gdtMessage.getMessageId())) {
      throw new GDTException("Response-Error: Wrong Set-Id (+" + gdtMessage.getMessageId() + "). "
          + "6301" + " is expected.");
    }
    // Relies on the parser returning a GDT6301 for message id 6301.
    GDT6301 gdt6301 = (GDT6301) gdtMessage;
    // The returned id must equal the requested one; a null id in the response fails against a
    // non-null request id.
    if (ownerType == EOwnerType.Patient && !Objects.equals(gdt6301.getPatientId(), ownerId)) {
      throw new GDTException(
          String.format(
              "External system returned wrong patient data for PDQ request. "
                  + "Requested patient id %s but got back %s",
              ownerId, gdt6301.getPatientId()));
    }
    if (ownerType == EOwnerType.Visit && !Objects.equals(gdt6301.getVisitId(), ownerId)) {
      throw new GDTException(
          String.format(
              "External system returned wrong patient data for PDQ request. "
                  + "Requested visit id %s but got back %s",
              ownerId, gdt6301.getVisitId()));
    }
    return gdt6301;
  }

  private Path writeRequestFile(String ownerId, EOwnerType ownerType, String emrId, String deviceId,
      String extension) {
    // Request name is emrId + deviceId, e.g. "EMR1DEV1.GDT" for extension "GDT"; the response is
    // matched the other way round.
    final Path requestFile = pdqDirectory.resolve(emrId + deviceId + '.' + extension);
    final GDT6300 requestMessage = new GDT6300(emrId, deviceId, ownerId, ownerType);
    requestMessage.store(requestFile, charset, Collections.emptyMap(), false);
    return requestFile;
  }

  @Nonnull
  private Path waitForResponseFile(String emrId, String deviceId) {
    // Receiver and sender swap in the reply, so the filter looks for deviceId followed by emrId.
    final GDTReceiverFilter fileFilter = new GDTReceiverFilter(deviceId + emrId);
    // Deadline in milliseconds, e.g. a 3 second timeout gives now + 3000. Zero or negative skips
    // the loop and throws the timeout at once.
    final long timeout = System.currentTimeMillis() + 1000L * responseTimeout;
    try {
      while (System.currentTimeMillis() < timeout) {
        final Optional<Path> responseFile = getResponseFile(fileFilter);
        if (responseFile.isPresent()) {
          return responseFile.get();
        }
        // Polls every 100 ms, so the default of 1 second allows about ten checks.
        Thread.sleep(100L);
      }
    } catch (IOException ex) {
      throw new GDTException("Error while waiting for GDT PDQ response", ex);
    } catch (InterruptedException ex) {
      // The interrupt flag is restored and the loop ends; the caller then gets the same timeout
      // exception.
      Thread.currentThread().interrupt();
      LOG.error("Error while waiting for GDT PDQ response", ex);
    }
    throw new GDTException("PDQ response timeout");
  }

  private Optional<Path> getResponseFile(GDTReceiverFilter fileFilter) throws IOException {
    // Returns the first matching file. Directory order is not defined, so with several matches any
    // of them may be picked. The stream is closed on return.
    try (DirectoryStream<Path> responseStream = Files.newDirectoryStream(pdqDirectory, fileFilter)) {
      for (final Path responseFile : responseStream) {
        return Optional.of(responseFile);
      }
    }
    return Optional.empty();
  }

  @Nonnull
  private GDTMessage readResponseFile(Path responseFile) {
    // Fixed response charset, independent of setCharset.
    final Charset responseCharSet = Charset.forName("Cp437");
    try (final BufferedReader bufferedReader =
        Files.newBufferedReader(responseFile, responseCharSet)) {
      return new GDTMessageParser().parseGDTMessage(bufferedReader, responseFile);
    } catch (IOException ex) {
      throw new GDTException("Error while parsing GDT message", ex);
    }
  }

  /**
   * Each delete is tried on its own and a failure is only logged, so an undeletable request file
   * doesn't keep the response file.
   */
  private void deletePDQFiles(Path requestFile, Path responseFile) {
    try {
      if (Files.exists(requestFile)) {
        Files.delete(requestFile);
      }
    } catch (IOException ex) {
      LOG.warn("Cannot delete request file", ex);
    }
    try {
      if (Files.exists(responseFile)) {
        Files.delete(responseFile);
      }
    } catch (IOException ex) {
      LOG.warn("Cannot delete response file", ex);
    }
  }
}
