/*
 * Collects live ECG wave samples and heart-rate numeric samples from DataDevices while a recording
 * runs, and stops automatically once the recorded duration reaches maxDuration. startRecording
 * registers this object as a storage listener. sampleDataAdded then sends wave data to the rhythm
 * buffer, and also to the VEBR counter when arrhythmia detection is licensed, while HR numerics go
 * to the trend buffer. The duration is derived on the sample thread and pushed to the JavaFX
 * thread in coalesced runLater tasks. After stopRecording, updateDataModel takes and clears the
 * buffers and NIBP events and writes them into an IRhythmEcgModel together with device, user and
 * arrhythmia data.
 */
package ch.schiller.recording.rhythmecg;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleStorage2D;
import ch.schiller.ecg.dataprocessor.adlib.VebrCounter;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.services.datamanager.DataDevices;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class RhythmEcgDataController implements ISampleDataListener {

  /**
   * Defines the minimum length of a recording in ms
   */
  public final static int MINIMUM_DURATION = 10000;

  /**
   * The sample-arrival methods take the write lock; reset and the take-and-clear helpers run under
   * the read lock.
   */
  private final StampedLock bufferLock = new StampedLock();

  private final BooleanProperty running = new SimpleBooleanProperty(false);
  /**
   * Holds the latest duration in ms that the UI thread has not yet received. A non-null value
   * means a runLater task is already queued, so a burst of sample batches produces only one UI
   * update.
   */
  private final AtomicReference<Integer> durationUpdate = new AtomicReference<>();
  private final IntegerProperty duration = new SimpleIntegerProperty();
  /**
   * Becomes true once duration reaches 10000 ms.
   */
  private final BooleanBinding recordingLengthValid = Bindings.greaterThanOrEqual(duration, MINIMUM_DURATION);
  /**
   * The duration listener stops recording when duration is greater than or equal to this value.
   * With the default of 0, the first duration change stops the recording, so this must be set
   * before samples arrive.
   */
  private final IntegerProperty maxDuration = new SimpleIntegerProperty(0);
  private final ObjectProperty<Runnable> onFinishProperty = new SimpleObjectProperty<>();
  private final ObjectProperty<Runnable> onRunningProperty = new SimpleObjectProperty<>();
  /**
   * Holds only NIBP events. It starts as the shared empty list and returns to it after
   * updateDataModel.
   */
  private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);
  private final ObjectProperty<NIBPEvent> nibpEvent = new SimpleObjectProperty<>();

  private final VebrCounter vebrCounter;
  /**
   * Collects every non-null event reported by VebrCounter; only reset empties it.
   */
  private final List<ArrhythmiaEvent> arrhythmiaEvents = new ArrayList<>();

  /**
   * Replaced by fresh storage whenever incoming metadata differs, which drops samples recorded
   * under the earlier metadata.
   */
  private MutableSampleStorage2D rhythmEcgData;
  private MutableSampleStorage2D hrData;

  public RhythmEcgDataController() {

    // Auto-stop: with maxDuration 60000, the first duration update at or above 60000 ms calls
    // stopRecording. Further updates find the controller no longer running and only deregister the
    // listener again.
    duration.addListener((observable, oldValue, newValue) -> {
      if (newValue.intValue() >= maxDuration.get()) {
        stopRecording();
      }
    });

    // Each new NIBP value removes all MANUAL_NIBP and DEVICE_NIBP events, and setting null just
    // removes them. The list is rebuilt from a mutable clone and stored as a new immutable list
    // instead of being changed in place.
    this.nibpEvent.addListener((observable, oldValue, newValue) -> {
      IMutableEventList newEventList = this.eventList.get().cloneMutable();

      //cleanup older event
      List<Event> existingNIBPEvents = newEventList.getEvents(EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP);
      newEventList.removeAll(existingNIBPEvents);

      //add new
      if (newValue != null) {
        newEventList.add(newValue);
      }
      //only adjust event list here
      this.eventList.set(newEventList.cloneImmutable());
    });

    this.vebrCounter = new VebrCounter();
    this.vebrCounter.arrythmiaEventProperty().addListener((observable, oldValue, newValue) -> onArrhythmiaChanged(newValue));
  }

  private void onArrhythmiaChanged(ArrhythmiaEvent newEvent) {
    if (newEvent != null) {
      this.arrhythmiaEvents.add(newEvent);
    }
  }

  @Override
  public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
    // QUALITY batches and any other data types are ignored.
    if (channel.getDataType() == EDataType.WAVEDATA) {
      // The license is queried for every wave batch; without the ArrhythmiaDetection option,
      // VebrCounter sees no data and produces no events.
      if (ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ArrhythmiaDetection)) {
        this.vebrCounter.sampleDataAdded(channel, samples);
      }
      addDataToSampleList(samples);
    } else if (channel.getDataType() == EDataType.NUMERIC) {
      // Numeric batches that do not contain an HR signal are dropped.
      if (samples.getMetaData().containsSignal(ENumericSignal.HR)) {
        addDataToHrTrend(samples);
      }
    } else if (channel.getDataType() == EDataType.QUALITY) {
      //do nothing
    }
  }

  public IntegerProperty maxDurationProperty() {
    return this.maxDuration;
  }

  private void addDataToSampleList(ISampleList2D samples) {
    long writeLock = bufferLock.writeLock();
    try {
      if (rhythmEcgData == null || !Objects.equals(rhythmEcgData.getMetaData(), samples.getMetaData())) {
        //initial capacity for 10 seconds
        int samplesFor10Seconds = (int) samples.getMetaData().getSamplingFrequency().getHertz() * 10;
        rhythmEcgData = MutableSampleStorage2D.createEmptyArray(samples.getMetaData(), samplesFor10Seconds);
      }
      rhythmEcgData.add(samples);
      // The duration comes from the total sample count; for example, 7500 samples at 500 Hz give
      // 15000 ms.
      int durationInMs = (int) rhythmEcgData.getMetaData().getSamplingFrequency().getMillisecondsForSamples(rhythmEcgData.getSampleCount());

      // getAndSet returns the previous pending value, so runLater is scheduled only when nothing
      // was queued. Later batches just overwrite the pending value, which the queued task takes
      // and clears.
      if (this.durationUpdate.getAndSet(durationInMs) == null) {
        //runlater only if no runlater pending
        Platform.runLater(() -> {
          Integer pending = this.durationUpdate.getAndSet(null);
          if (pending != null) {
            this.duration.set(pending);
          }
        });
      }
    } finally {
      bufferLock.unlock(writeLock);
    }
  }


  private void addDataToHrTrend(ISampleList2D hrSamples) {
    long writeLock = bufferLock.writeLock();
    try {
      if (hrData == null || !Objects.equals(hrData.getMetaData(), hrSamples.getMetaData())) {
        //initial capacity for 10 seconds
        int samplesFor10Seconds = (int) (hrSamples.getMetaData().getSamplingFrequency().getHertz() * 10.0);
        hrData = MutableSampleStorage2D.createEmptyArray(hrSamples.getMetaData(), samplesFor10Seconds);
      }
      hrData.add(hrSamples);
    } finally {
      bufferLock.unlock(writeLock);
    }
  }


  /**
   * Discards the recorded data and arrhythmia events and marks the controller as not running
   */
  public void reset() {
    // The VEBR state and the arrhythmia list are cleared outside the buffer lock.
    this.vebrCounter.reset();
    this.arrhythmiaEvents.clear();

    long readLock = bufferLock.readLock();
    try {
      if (rhythmEcgData != null) {
        // The existing storages are emptied in place rather than replaced with null.
        rhythmEcgData.clear();
      }
      if (hrData != null) {
        hrData.clear();
      }
      // Dropping the pending value turns any queued runLater task into a no-op, so a stale
      // duration cannot overwrite the 0 set next.
      durationUpdate.set(null);
      duration.set(0);
      // Unlike stopRecording, this does not run the onFinished handler.
      running.set(false);
    } finally {
      bufferLock.unlock(readLock);
    }
  }

  /**
   * Hands the storage over without copying and nulls the field, so the next wave batch starts new
   * storage; the duration is also reset to 0.
   */
  private IImmutableSampleList2D getAndClearRhythmSamples() {
    return executeWithReadLock(() -> {
      MutableSampleStorage2D takenRhythm = rhythmEcgData;
      rhythmEcgData = null;
      duration.set(0);
      return takenRhythm != null ? ImmutableSampleList2D.createWithoutClone(takenRhythm) : null;
    });
  }

  /**
   * Works the same way for the HR trend and likewise resets the duration.
   */
  private IImmutableSampleList2D getAndClearHrSamples() {
    return executeWithReadLock(
        () -> {
          MutableSampleStorage2D takenHr = hrData;
          hrData = null;
          duration.set(0);
          return takenHr != null ? ImmutableSampleList2D.createWithoutClone(takenHr) : null;
        });
  }

  /**
   * The NIBP list is swapped back to the shared empty list without taking the buffer lock.
   */
  private IEventList getAndClearEventList() {
    IEventList events = eventList.get();
    eventList.set(EventListUtils.EMPTY_EVENTLIST);
    return events;
  }

  private <T> T executeWithReadLock(Supplier<T> callable) {
    long readLock = bufferLock.readLock();
    try {
      return callable.get();
    } finally {
      bufferLock.unlock(readLock);
    }
  }

  public BooleanBinding recordingLengthValid() {
    return recordingLengthValid;
  }

  public ReadOnlyBooleanProperty runningProperty() {
    return running;
  }

  public ReadOnlyIntegerProperty durationProperty() {
    return duration;
  }

  public ObjectProperty<Integer> vebrPerMinuteProperty() {
    return this.vebrCounter.vebrPerMinuteProperty();
  }

  public ObjectProperty<NIBPEvent> nibpEventProperty() {
    return this.nibpEvent;
  }

  public boolean isRunning() {
    return running.get();
  }

  public void setOnFinished(Runnable handler) {
    this.onFinishProperty.set(handler);
  }

  public void setOnRunning(Runnable handler) {
    this.onRunningProperty.set(handler);
  }

  /**
   * Start recording
   */
  public void startRecording() {
    // The storage listener is added even when recording is already running; only the running flag
    // and the onRunning callback are guarded against repeated calls.
    DataDevices.getInstance().addStorageListener(this);
    if (running.get()) {
      //if already running, return (without running listener again!)
      return;
    }
    running.set(true);

    if (this.onRunningProperty.get() != null) {
      this.onRunningProperty.get().run();
    }
  }

  public void cancelRecording() {
    // Unlike stopRecording, this discards the data through reset and never runs onFinished.
    DataDevices.getInstance().removeStorageListener(this);
    //abort method, reset to allow another recording
    reset();
  }

  public void stopRecording() {
    // The listener is removed on every call, but onFinished runs only on an actual change from
    // running to stopped.
    DataDevices.getInstance().removeStorageListener(this);
    if (!running.get()) {
      return;
    }
    running.set(false);

    if (this.onFinishProperty.get() != null) {
      this.onFinishProperty.get().run();
    }
  }

  public void updateDataModel(IRhythmEcgModel dataModel) {
    // The controller must be stopped before this is called. Each take-and-clear below empties the
    // controller, so a second call finds null samples and an empty NIBP list.
    if (this.running.get()) {
      throw new IllegalStateException("Controller must be stopped first before updating the datamodel with the results");
    }
    IImmutableSampleList2D hrSamples = getAndClearHrSamples();
    IImmutableSampleList2D rhythmSamples = getAndClearRhythmSamples();
    IEventList events = getAndClearEventList();

    ZonedDateTime endTime = ZonedDateTime.now();
    // The start time is derived back from the moment of this call; for example, 30000 samples at
    // 500 Hz give 60000 ms, so the start is set to now minus 60 s. Without rhythm samples, start
    // and end are the same.
    int recordingDuration = rhythmSamples != null ? (int) rhythmSamples.getMetaData().getSamplingFrequency().getMillisecondsForSamples(rhythmSamples.getSampleCount()) : 0;
    dataModel.recordingStartTimeProperty().set(endTime.minus(Duration.ofMillis(recordingDuration)));
    dataModel.recordingEndTimeProperty().set(endTime);
    dataModel.recordingTypeProperty().set(ERecordingType.RestingRhythm);
    // Age is computed from the date of birth and the start time just set, and only when the model
    // has no age yet.
    if (dataModel.ageProperty().get() == null) {
      dataModel.ageProperty().set(AgeCalculator.calculateAge(
          dataModel.dateOfBirthProperty().get(),
          dataModel.recordingStartTimeProperty().get()
      ));
    }

    IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
    ISerialNumber serialNumber = deviceInfo.getSerialNumber();
    // A missing serial number is stored as null.
    dataModel.serialNrProperty().set(serialNumber != null ? serialNumber.getAsString() : null);
    dataModel.deviceIdProperty().set(deviceInfo.getDeviceId());
    dataModel.deviceModelProperty().set(deviceInfo.getDeviceModel());
    dataModel.deviceVersionProperty().set(deviceInfo.getVersion().getVersionName());
    dataModel.applicationIdProperty().set(deviceInfo.getApplicationId());

    //supplement acquiring technician, institute and department if not set
    ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);
    // Technician, institute and department are filled from the logged-in subject only when blank;
    // existing non-blank values are kept.
    if (Strings.isBlank(dataModel.acquiringTechnicianProperty().get())) {
      dataModel.acquiringTechnicianProperty().set(securitySubject.getPrincipal());
    }
    if (Strings.isBlank(dataModel.acquiringInstituteProperty().get())) {
      dataModel.acquiringInstituteProperty().set(securitySubject.getInstitute());
    }
    if (Strings.isBlank(dataModel.acquiringDepartmentProperty().get())) {
      dataModel.acquiringDepartmentProperty().set(securitySubject.getDepartment());
    }
    // Unlike the fields above, the related department and institute are always overwritten from
    // the device info.
    dataModel.relatedDepartmentProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getDepartment());
    dataModel.relatedInstituteProperty().set(ServiceLookup.lookup(IDeviceInfo.class).getInstitute());

    if (rhythmSamples != null) {
      // The lead configuration is derived from the recorded signal ids. Without rhythm samples,
      // the model's lead configuration and rhythm data are left untouched.
      dataModel.leadconfigProperty().set(ELeadConfiguration.fromSignals(rhythmSamples.getMetaData().getSignalIds()));
      dataModel.rhythmSampleDataProperty().set(rhythmSamples);
    }

    if (!this.arrhythmiaEvents.isEmpty()) {
      // Arrhythmia events are appended to the model's latest event list, which is set back as the
      // mutable clone. The arrhythmiaEvents list is not cleared here.
      IMutableEventList eventlist = dataModel.latestEventListProperty().get().cloneMutable();
      eventlist.addAll(this.arrhythmiaEvents);
      dataModel.latestEventListProperty().set(eventlist);
    }

    if (hrSamples != null) {
      // All existing trend lists are replaced by the single HR list.
      dataModel.getTrendSampleLists().setAll(Collections.singletonList(hrSamples));
    }

    // The NIBP events are appended to the model list as it stands after the arrhythmia step, so
    // both sets end up in the model.
    if (!events.isEmpty()) {
      IMutableEventList latestEvents = dataModel.latestEventListProperty().get().cloneMutable();
      latestEvents.addAll(events);
      dataModel.latestEventListProperty().set(latestEvents.cloneImmutable());
    }
  }

}
