/*
 * Reacts to recording lifecycle messages by filtering for stored, store-failed and deleted
 * recordings, then dispatching each by type with its payload cast to the matching class. A stored
 * recording is queued for upload only when an EMR integration is configured and transmission after
 * acquisition is enabled. A failed store is logged and reported in an error dialog. A deleted
 * recording is always removed from the upload queue. The two properties are the only state and are
 * read at the moment each message arrives.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.upload.RecordingUploadManager;
import ch.schiller.ui.Dialogs;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordingMessageListener implements IMessageListener {

  private static final Logger LOG = LoggerFactory.getLogger(RecordingMessageListener.class);

  // CONFIG PROPERTIES
  /** whether recordings should be uploaded to the remote EMR after acquisition */
  private final BooleanProperty transmitAfterAcquisition = new SimpleBooleanProperty(false);
  /**
   * The value None blocks uploading after storage, whatever transmitAfterAcquisition says.
   */
  private final ObjectProperty<EEmrIntegration> emrIntegrationType = new SimpleObjectProperty<>(EEmrIntegration.None);

  /**
   * Evaluates whether to accept messages depending on the type.
   */
  @Override
  public boolean acceptMessage(Message message) {
    return message.getType() == EMessageType.RecordingStored
        || message.getType() == EMessageType.RecordingStoreFailed
        || message.getType() == EMessageType.RecordingDeleted;
  }

  /**
   * Handle any received message.
   */
  @Override
  public void messageReceived(Message message) {
    // The payload cast in each case must match what the sender put in the message; otherwise a
    // ClassCastException is thrown here.
    switch (message.getType()) {
      case RecordingStored:
        storeRecordingSucceeded((RecordingData) message.getPayload());
        break;
      case RecordingStoreFailed:
        storeRecordingFailed((Throwable) message.getPayload());
        break;
      case RecordingDeleted:
        recordingDeleted((Recording) message.getPayload());
        break;
      default:
        // Reachable only if a message is delivered without first passing acceptMessage.
        LOG.warn("Unknown message type received: {}", message.getType());
    }
  }

  public BooleanProperty transmitAfterAcquisitionProperty() {
    return this.transmitAfterAcquisition;
  }

  public ObjectProperty<EEmrIntegration> emrIntegrationTypeProperty() {
    return this.emrIntegrationType;
  }

  void storeRecordingSucceeded(final RecordingData recordingData) {
    LOG.debug("Recording stored locally: {}", recordingData.getRecording().getId());
    // Both conditions are needed: an integration other than None and the transmit flag set.
    if(this.emrIntegrationType.get() != EEmrIntegration.None && transmitAfterAcquisition.get()) {
      // The upload manager is looked up on each call rather than held in a field.
      final RecordingUploadManager uploadManager = ServiceLookup.lookup(RecordingUploadManager.class);
      uploadManager.queueRecording(recordingData.getRecording());
    }
  }

  void storeRecordingFailed(Throwable exception) {
    LOG.error("Error while storing recording", exception);
    // user friendly error message dialog
    Dialogs.showError(
      I18N.translate(RecordingMessageListener.class, "SaveRecordingMessageListener.StoreRecordingFailed.dialog.title"),
      I18N.translate(RecordingMessageListener.class, "SaveRecordingMessageListener.StoreRecordingFailed.dialog.message"),
      "StoreRecordingErrorDialog");
  }

  /**
   * Runs regardless of the integration settings, so a recording queued earlier is dropped even if
   * the settings changed since.
   */
  private void recordingDeleted(final Recording recording) {
    LOG.debug("Recording was delteted, remove from upload queue: {}", recording.getId());
    final RecordingUploadManager uploadManager = ServiceLookup.lookup(RecordingUploadManager.class);
    uploadManager.dequeueRecording(recording);
  }

}
