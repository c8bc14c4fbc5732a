/*
 * Drives one SA-ECG recording from start to result. startRecording builds a new SaEcgLibrary for
 * the current lead configuration and registers this object with DataDevices as a storage listener.
 * After that, sampleDataAdded feeds each wave-data block to the library and adds up the recorded
 * time, which is handed to the FX thread for display and for the 10 s validity check. Reaching 60
 * s, or the callback given to the library, calls stopRecording, which unregisters and then clears
 * running and runs the finish handler on the FX thread. updateDataModel then copies results,
 * timing, device and user data into an ISaEcgModel, and cancelRecording or reset discards the
 * library.
 */
package ch.schiller.recording.saecg;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgAcquireModel;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgConfig;
import ch.schiller.ecg.dataprocessor.saecg.SaEcgLibrary;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.model.AgeCalculator;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.services.datamanager.DataDevices;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
import javafx.beans.value.ObservableValue;

/**
 * Diese Klasse ist ein Kommunikationsobjekt zwischen der Datenschnittstelle,
 * dem SA-ECG-Signalprozessor, dem Benutzerinterface für einen SA-ECG Wizard und
 * der SA-ECG-Abstraktionsschicht für kompatible Objekte im Kontext der
 * Datenhaltung.
 *
 */
public final class SaEcgDataController implements ISampleDataListener {

    /**
     * SAECG unterstüzt nur zwei Konfigurationen von Frank - bip und und
     * orthogonal.
     */
    public static final List<ELeadConfiguration> SAECG_LEAD_CONFIGURATIONS = Collections.unmodifiableList(Arrays.asList(ELeadConfiguration.XYZ_Frank_Bipolar, ELeadConfiguration.XYZ_Frank_Orthogonal));

    /**
     * recordingLengthValid compares the FX-side duration against this in milliseconds, so it turns
     * true at 10000 ms.
     */
    private static final Duration MIN_DURATION = Duration.ofSeconds(10);
    /**
     * The duration listener set up in the constructor stops the recording once the accumulated
     * time reaches 3600000 ms.
     */
    private static final Duration MAX_DURATION = Duration.ofMinutes(60);

    /**
     * sampleDataAdded holds the write lock while it processes a block and updates duration. reset
     * takes a read lock, so it waits for a block that is still being processed.
     */
    private final StampedLock bufferLock = new StampedLock();

    private final BooleanProperty running = new SimpleBooleanProperty(false);
    private final Supplier<SaEcgConfig> saecgConfigFactory;
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);

    /**
     * Newest duration not yet pushed to the FX thread. Null means no runLater is pending.
     */
    private final AtomicReference<Integer> durationUpdate = new AtomicReference<>();
    /**
     * Accumulated milliseconds, written on the thread that delivers samples. fxThreadDuration
     * mirrors it on the FX thread so that bindings and UI listeners only see FX-thread changes.
     */
    private final IntegerProperty duration = new SimpleIntegerProperty();
    private final IntegerProperty fxThreadDuration = new SimpleIntegerProperty();
    private final BooleanBinding recordingLengthValid = Bindings.greaterThanOrEqual(fxThreadDuration, MIN_DURATION.toMillis());

    private final ObjectProperty<Runnable> onFinishProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<Runnable> onRunningProperty = new SimpleObjectProperty<>();

    private final SaEcgAcquireModel dataModel;
    /**
     * Null until startRecording and again after reset.
     */
    private SaEcgLibrary saecgLibrary = null;

    /**
     * Erzeugt eine neue Instanz dieses Datenkonrtollers.
     *
     * @param configFactory Eine Factory für die Konfiguration des nativen
     * SA-ECG-Prozessors.
     */
    public SaEcgDataController(Supplier<SaEcgConfig> configFactory) {
        this.saecgConfigFactory = configFactory;
        this.dataModel = new SaEcgAcquireModel();
        // Runs on whatever thread sets duration, normally inside sampleDataAdded while the write
        // lock is held.
        this.duration.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if (newValue.intValue() >= MAX_DURATION.toMillis()) {
                stopRecording();
            }
        });
    }

    @Override
    public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        // Only wave data is processed or counted. Other channel types leave both library and
        // duration untouched.
        if (channel.getDataType() != EDataType.WAVEDATA) {
            return; // Annotationen sind für den SA-ECG-Prozessor uninteressant
        }

        long lock = bufferLock.writeLock();
        try {
            saecgLibrary.processSamples(samples);
            // Converts the block's sample count to milliseconds at its own sampling frequency and
            // adds it to the total. The int cast truncates the sum.
            duration.set((int) (duration.get() + samples.getMetaData().getSamplingFrequency().getMillisecondsForSamples(samples.getSampleCount())));

            // Only the block that finds the slot empty schedules a runLater. Later blocks just
            // overwrite the slot, so a burst of blocks leads to one FX update that carries the
            // latest total. For example, totals 100, 200 and 300 arriving before the FX thread
            // runs produce a single set to 300.
            if (durationUpdate.getAndSet(duration.get()) == null) {
                Platform.runLater(() -> {
                    // Emptying the slot before publishing lets the next block schedule a fresh
                    // update.
                    Integer pending = durationUpdate.getAndSet(null);
                    if (pending != null) {
                        fxThreadDuration.set(pending);
                    }
                });
            }
        } finally {
            bufferLock.unlock(lock);
        }
    }

    /**
     * Rückgabe des internen Datenmodells des SA-ECG-Verarbeiters
     *
     * @return .
     */
    public SaEcgAcquireModel getDataModel() {
        return this.dataModel;
    }

    /**
     * Setzt das Objekt zurück.
     */
    public void reset() {
        long lock = bufferLock.readLock();
        try {
            if (this.saecgLibrary != null) {
                // The library is reset before it is dropped, and a new one is built on the next
                // startRecording.
                this.saecgLibrary.reset();
                this.saecgLibrary = null;
            }
            // Clearing the pending value means an already queued runLater finds null and cannot
            // restore an old duration after the reset.
            this.durationUpdate.set(null);
            this.duration.set(0);
            // Setting this to 0 makes recordingLengthValid false again.
            this.fxThreadDuration.set(0);
            // Unlike stopRecording, reset changes running directly on the calling thread and does
            // not run the finish handler.
            running.set(false);
        } finally {
            bufferLock.unlock(lock);
        }
    }

    /**
     * Rückgabe einer Bedingung, ob das aktuelle Signal lang genug für eine
     * Auswertung ist.
     *
     * @return .
     */
    public BooleanBinding recordingLengthValid() {
        return this.recordingLengthValid;
    }

    /**
     * Rückgabe einer Property, welche anzeigt, ob die Aufzeichnung läuft.
     *
     * @return .
     */
    public ReadOnlyBooleanProperty runningProperty() {
        return this.running;
    }

    /**
     * Rückgabe einer Property für die Dauer des Signals.
     *
     * @return .
     */
    public ReadOnlyIntegerProperty durationProperty() {
        return this.fxThreadDuration;
    }

    /**
     * Rückgabe einer Property für die Ableitung.
     *
     * @return .
     */
    public ObjectProperty<ELeadConfiguration> leadConfigProperty() {
        return this.leadConfig;
    }

    /**
     * Setzt den Event-Handler, welcher aufgerufen wird, sobald die Aufzeichnung
     * beendet ist.
     *
     * @param handler .
     */
    public void setOnFinished(Runnable handler) {
        this.onFinishProperty.set(handler);
    }

    /**
     * Setzt den Event-Handler, welcher aufgerufen wird, sobald die Aufzeichnung
     * ausgeführt wird.
     *
     * @param handler .
     */
    public void setOnRunning(Runnable handler) {
        this.onRunningProperty.set(handler);
    }

    /**
     * Startet die Aufzeichnung.
     */
    public void startRecording() {
        // Ignores repeated starts, so a running library is never replaced.
        if (this.running.get()) {
            return;
        }

        // leadConfig is read only here, so later changes to it do not affect the recording in
        // progress. The callback lets the library end the recording through stopRecording.
        this.saecgLibrary = new SaEcgLibrary(leadConfig.get(), saecgConfigFactory.get(), dataModel, () -> stopRecording());
        // Registration makes sampleDataAdded start receiving blocks, so the library must already
        // exist at this point.
        DataDevices.getInstance().addStorageListener(this);
        this.running.set(true);
        if (this.onRunningProperty.get() != null) {
            this.onRunningProperty.get().run();
        }
    }

    /**
     * Brichte einen laufende Aufzeichnung ab.
     */
    public void cancelRecording() {
        // Unregisters before reset so that no further block reaches the library while it is being
        // cleared.
        DataDevices.getInstance().removeStorageListener(this);
        reset();
    }

    /**
     * Manuelles Stoppen der Auzeichnung
     */
    public void manualStop() {
        this.saecgLibrary.manualStop();
    }

    /**
     * Stoppt die Aufzeichnung
     */
    public void stopRecording() {
        // Returns early when not running, so the FX block with the finish handler is not queued
        // while running is false.
        if (!this.running.get()) {
            return;
        }

        // Unregisters at once, while running and the finish handler change later on the FX thread.
        // Until then running stays true, so an updateDataModel call in the meantime throws.
        DataDevices.getInstance().removeStorageListener(this);

        Platform.runLater(() -> {
            running.set(false);

            if (onFinishProperty.get() != null) {
                onFinishProperty.get().run();
            }
        });
    }

    /**
     * Füllt das angegebene Datenmodell mit Daten aus der Aufzeichnung.
     *
     * @param saEcgModel .
     */
    public void updateDataModel(ISaEcgModel saEcgModel) {
        // Results are only copied after the FX-side stop has cleared running.
        if (running.get()) {
            throw new IllegalStateException("Controller must be stopped first before updating the datamodel with the results");
        }

        saEcgModel.leadConfigProperty().set(leadConfig.get());
        saEcgModel.masterleadProperty().set(dataModel.masterleadProperty().get());
        saEcgModel.polarityProperty().set(dataModel.polarityProperty().get());
        saEcgModel.referenceDataProperty().set(dataModel.referenceProperty().get());
        saEcgModel.averageDataProperty().set(dataModel.averageProperty().get());
        saEcgModel.filteredDataProperty().set(dataModel.filteredProperty().get());
        saEcgModel.measurementsProperty().set(dataModel.measurementsProperty().get());

        // Start time is worked back from the moment of this call: with duration 300000 ms, start
        // is five minutes before now. Calling this long after stopping shifts both times later.
        ZonedDateTime end = ZonedDateTime.now();
        saEcgModel.recordingStartTimeProperty().set(end.minus(Duration.ofMillis(duration.get())));
        saEcgModel.recordingEndTimeProperty().set(end);
        saEcgModel.recordingTypeProperty().set(ERecordingType.SaECG);

        // Age is only filled in when missing, from the birth date and the derived start time.
        if (saEcgModel.ageProperty().get() == null) {
            LocalDate birthDay = saEcgModel.dateOfBirthProperty().get();
            ZonedDateTime recordingStart = saEcgModel.recordingStartTimeProperty().get();
            saEcgModel.ageProperty().set(AgeCalculator.calculateAge(birthDay, recordingStart));
        }

        IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);

        ISerialNumber serialNumber = deviceInfo.getSerialNumber();
        // A missing serial number is stored as null instead of failing.
        saEcgModel.serialNrProperty().set(serialNumber != null ? serialNumber.getAsString() : null);
        saEcgModel.deviceIdProperty().set(deviceInfo.getDeviceId());
        saEcgModel.deviceModelProperty().set(deviceInfo.getDeviceModel());
        saEcgModel.deviceVersionProperty().set(deviceInfo.getVersion().getVersionName());
        saEcgModel.applicationIdProperty().set(deviceInfo.getApplicationId());

        ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);

        // Technician, institute and department are taken from the logged-in subject only when
        // blank, so values already entered are kept.
        if (Strings.isBlank(saEcgModel.acquiringTechnicianProperty().get())) {
            saEcgModel.acquiringTechnicianProperty().set(securitySubject.getPrincipal());
        }
        if (Strings.isBlank(saEcgModel.acquiringInstituteProperty().get())) {
            saEcgModel.acquiringInstituteProperty().set(securitySubject.getInstitute());
        }
        if (Strings.isBlank(saEcgModel.acquiringDepartmentProperty().get())) {
            saEcgModel.acquiringDepartmentProperty().set(securitySubject.getDepartment());
        }

        // Related department and institute are always overwritten from the device info, unlike the
        // acquiring fields above.
        saEcgModel.relatedDepartmentProperty().set(ServiceLookup.<IDeviceInfo>lookup(IDeviceInfo.class).getDepartment());
        saEcgModel.relatedInstituteProperty().set(ServiceLookup.<IDeviceInfo>lookup(IDeviceInfo.class).getInstitute());
    }

}
