package ch.schiller.recording.recg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.commons.fx.FXUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.recg.acquire.RecgAcquiringBuffer;
import ch.schiller.recording.recg.ui.IRestingEcgModel;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.FTDialog;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A task for doing a resting ECG recording.
 */
@ParametersAreNonnullByDefault
public final class RecgRecordingTask extends Task<Void> {
  private final RecgAcquiringBuffer ecgDataBuffer;
  private final IRestingEcgModel dataModel;
  private boolean ignoreInvalidSamples = false;
  private boolean useAutomaticInterpretation = true;
  private RecgMeasureWorker worker;
  private IImmutableSampleList2D rhythmSamples;

  /**
   * C'tor. Creates a new instance.
   * 
   * @param dataModel
   *        the related data model. Must not be {@code null}
   * @param ecgDataBuffer
   *        the source for the samples. Must not be {@code null}
   */
  public RecgRecordingTask(final IRestingEcgModel dataModel, final RecgAcquiringBuffer ecgDataBuffer) {
    this.dataModel = Objects.requireNonNull(dataModel);
    this.ecgDataBuffer = Objects.requireNonNull(ecgDataBuffer);
  }

  public void setIgnoreInvalidSamples(final boolean ignoreInvalidSamples) {
    this.ignoreInvalidSamples = ignoreInvalidSamples;
  }

  public void setUseAutomaticInterpretation(final boolean useAutomaticInterpretation) {
    this.useAutomaticInterpretation = useAutomaticInterpretation;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Void call() throws Exception {
    // Blocks until the buffer is full or the task is cancelled. Samples are returned in both
    // cases.
    rhythmSamples = waitForSamples();
    if (!isCancelled()) {
      updateMessage(I18N.translate(RecgRecordingTask.class, "recgmeasuretask.state.measuring.text"));
      worker = new RecgMeasureWorker(dataModel, rhythmSamples, dataModel.powerlineFilterProperty().get(),
          useAutomaticInterpretation);
      worker.doETMMeasuring();
      // Model properties are written via FXUtils.runAndWait, not from this worker thread.
      FXUtils.runAndWait(this::updateDataModel);
    }
    updateMessage(I18N.translate(RecgRecordingTask.class, "restingecgtask.state.done.text"));
    // Progress is reported against the actual rhythm sample count, so a cancelled run shows its
    // partial fill.
    updateProgress(getCurrentSampleCount(), rhythmSamples.getSampleCount());

    return null;
  }

  /**
   * Waits till the buffer is full or the task is cancelled. By waiting we use a simple busy waiting.
   * 
   * @return the sample list to use. Never {@code null}
   *
   * @throws InterruptedException
   *         when being interrupted during waiting
   */
  private IImmutableSampleList2D waitForSamples() throws InterruptedException {
    int lastValidSampleCount = ecgDataBuffer.getValidSampleCount();
    while (!hasEnoughSamples() && !isCancelled()) {
      updateMessage(I18N.translate(RecgRecordingTask.class, "restingecgtask.state.acquiring.text",
          100 * getCurrentSampleCount() / ecgDataBuffer.getSampleCountForRecording()));
      updateProgress(getCurrentSampleCount(), ecgDataBuffer.getSampleCountForRecording());
      final int validSampleCount = ecgDataBuffer.getValidSampleCount();
      // The user is asked when there are no valid samples at all, or fewer than at the last poll.
      // Once they chose to ignore, the dialog is not shown again.
      if ((validSampleCount == 0 || validSampleCount < lastValidSampleCount) && !ignoreInvalidSamples) {
        askIfInvalidSamplesShouldBeIgnored();
      }
      lastValidSampleCount = validSampleCount;
      // Polls four times per second.
      Thread.sleep(250);
    }
    return ecgDataBuffer.getSamples();
  }

  /**
   * @return the current sample count
   */
  private int getCurrentSampleCount() {
    // After the user accepts bad quality, all samples count toward the target, not only valid
    // ones.
    return ignoreInvalidSamples ? ecgDataBuffer.getSampleCount() : ecgDataBuffer.getValidSampleCount();
  }

  /**
   * Checks that the buffer has now enough samples to continue.
   * 
   * @return true when enough samples have been acquired.
   */
  private boolean hasEnoughSamples() {
    return getCurrentSampleCount() >= ecgDataBuffer.getSampleCountForRecording();
  }

  /**
   * We don't have valid samples at all or the count of valid samples is lower than during the last check.
   * Because we potentially have a good signal and some bad signal we ask the user. We don't do that when
   * having a good quality for all signals. If not enough signals are good we wait for the user to accept bad
   * quality.
   */
  private void askIfInvalidSamplesShouldBeIgnored() {
    // Starts with zero permits, so acquire below blocks this worker thread until the dialog's
    // ignore button releases it.
    final Semaphore semaphore = new Semaphore(0);
    try {
      // The dialog must be built and shown on the FX application thread.
      Platform.runLater(() -> {
        final FTDialog dialog = new FTDialog(
            I18N.translate(RecgRecordingTask.class, "restingecgtask.badquality.dialog.text"),
            I18N.translate(RecgRecordingTask.class, "restingecgtask.badquality.dialog.question"),
            Alert.AlertType.CONFIRMATION, "ConfirmBadQualityDialog");
        dialog.getDialogPane().getStyleClass().add("warning");

        final ButtonType ignoreButton = new ButtonType(
            I18N.translate(RecgRecordingTask.class, "restingecgtask.badquality.dialog.proceed"),
            ButtonBar.ButtonData.OK_DONE);
        final ButtonType cancelButton = new ButtonType(
            I18N.translate(RecgRecordingTask.class, "restingecgtask.badquality.dialog.cancel"),
            ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.addButton(ignoreButton, "IgnoreButton");
        dialog.addButton(cancelButton, "CancelButton");
        dialog.showDialogAndWait().ifPresent(response -> {
          if (response == cancelButton) {
            cancel();
          } else if (response == ignoreButton) {
            // Setting this ends the questioning and switches counting to all samples, which can
            // let the wait loop finish.
            ignoreInvalidSamples = true;
            semaphore.release();
          }
        });
      });
      semaphore.acquire();
    } catch (final InterruptedException ex) {
      // An interrupt while waiting for the user's answer cancels the task.
      cancel();
    }
  }

  private void updateDataModel() {
    final ZonedDateTime endTime = ZonedDateTime.now();

    // The start time is derived as ten seconds before the moment of storing, not taken from the
    // buffer.
    dataModel.recordingStartTimeProperty().set(endTime.minusSeconds(10));
    dataModel.recordingEndTimeProperty().set(endTime);
    // Stores the current offset of the system zone in seconds, e.g. 3600 for UTC+1.
    dataModel.timeZoneOffsetProperty()
        .set(ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds());
    dataModel.recordingTypeProperty().set(ERecordingType.RestingECG);
    final IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
    final ISerialNumber serialNumber = deviceInfo.getSerialNumber();
    dataModel.serialNrProperty().set(serialNumber != null ? serialNumber.getAsString() : null);
    dataModel.deviceIdProperty().set(deviceInfo.getDeviceId());
    dataModel.deviceModelProperty().set(deviceInfo.getDeviceModel());
    dataModel.deviceVersionProperty().set(deviceInfo.getVersion().getVersionName());
    dataModel.applicationIdProperty().set(deviceInfo.getApplicationId());
    final ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);
    // Technician, institute and department from the logged-in subject only fill blank fields;
    // values already entered are kept.
    if (Strings.isBlank(dataModel.acquiringTechnicianProperty().get())) {
      dataModel.acquiringTechnicianProperty().set(securitySubject.getPrincipal());
    }
    if (Strings.isBlank(dataModel.acquiringInstituteProperty().get())) {
      dataModel.acquiringInstituteProperty().set(securitySubject.getInstitute());
    }
    if (Strings.isBlank(dataModel.acquiringDepartmentProperty().get())) {
      dataModel.acquiringDepartmentProperty().set(securitySubject.getDepartment());
    }
    dataModel.relatedDepartmentProperty()
        .set(ServiceLookup.lookup(IDeviceInfo.class).getDepartment());
    dataModel.relatedInstituteProperty()
        .set(ServiceLookup.lookup(IDeviceInfo.class).getInstitute());
    // The lead configuration is derived from the signal ids actually present in the samples.
    dataModel.leadconfigProperty().set(ELeadConfiguration.fromSignals(rhythmSamples.getMetaData().getSignalIds()));
    dataModel.rhythmSampleDataProperty().set(rhythmSamples);
    // Results go in first, so the original measurement and average copies below capture this
    // analysis. The remeasure worker later reads the original average data.
    worker.applyResultToModel(dataModel);
    ((ObjectProperty) dataModel.originalMeasurementsProperty()).set(dataModel.measurementsProperty().get());
    ((ObjectProperty) dataModel.originalAverageSampleDataProperty())
        .set(dataModel.averageSampleDataProperty().get());
  }
}
