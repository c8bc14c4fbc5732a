/*
 * Stand-in for the blood-pressure unit (NIBP) of the ergometer or a standalone one. A measurement
 * takes a few seconds; its reading follows the patient's effort at its end: the heart rate of the
 * ECG (the amplifier's numeric HR) and the load of the bike or treadmill handed to DataDevices.
 * Without a heart rate it finds no pulse and the measurement fails.
 */
package ch.schiller.stubs.ergo;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.services.datamanager.DataDevices;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The reading: the effort in METs comes from the bike load (1 MET at rest, 1 more per 25 W) or from
 * the treadmill's speed and grade (the usual walking and running oxygen-cost equations); then
 * systolic = 118 + 7 per MET above rest + 0.2 per beat above 70/min, diastolic = 80 − 0.8 per MET +
 * 0.1 per beat, and the mean lies a third of the way from the diastolic to the systolic pressure.
 */
public final class ErgoNibpDevice implements INibpDevice, ISampleDataListener {

    public static final Duration MEASURING_TIME = Duration.ofSeconds(4);

    private final DeviceIdentification deviceId = new DeviceIdentification("NIBP", "Blood pressure unit (stand-in)", "nibp");
    private final DataDevices devices;
    private final Duration measuringTime;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "NIBP stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int heartRate = NIBPEvent.NO_VALUE;

    public ErgoNibpDevice(DataDevices devices, Duration measuringTime) {
        this.devices = devices;
        this.measuringTime = measuringTime;
    }

    /** A unit that hears the heart rate of the amplifier and is the NIBP device of the devices. */
    public static ErgoNibpDevice attach(DataDevices devices) {
        ErgoNibpDevice device = new ErgoNibpDevice(devices, MEASURING_TIME);
        devices.addVisualisationListener(device);
        devices.setNibpDevice(device);
        return device;
    }

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    /** Keeps the latest heart rate of the numeric data (none while its state is not valid). */
    @Override
    public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        if (channel.getDataType() == EDataType.NUMERIC && samples.getMetaData().containsSignal(ENumericSignal.HR)
                && samples.getSampleCount() > 0) {
            int idx = samples.getMetaData().getSignalIdx(ENumericSignal.HR);
            int last = samples.getSampleCount() - 1;
            heartRate = samples.isSampleValid(last, idx) && samples.getValue(last, idx) > 0 ? samples.getValue(last, idx)
                    : NIBPEvent.NO_VALUE;
        }
    }

    @Override
    public void measureNIBP(Consumer<NIBPEvent> onFinished) {
        timer.schedule(() -> onFinished.accept(reading()), measuringTime.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** The reading for the current heart rate and load; null without a heart rate. */
    NIBPEvent reading() {
        int hr = heartRate;
        if (hr <= 0) {
            return null;
        }
        double mets = effortMets();
        int systolic = (int) Math.round(118 + 7 * (mets - 1) + 0.2 * (hr - 70));
        int diastolic = (int) Math.round(80 - 0.8 * (mets - 1) + 0.1 * (hr - 70));
        int mean = (int) Math.round(diastolic + (systolic - diastolic) / 3.0);
        return new NIBPEvent(EEventType.DEVICE_NIBP, 0, systolic, mean, diastolic, hr, null);
    }

    private double effortMets() {
        IBikeDevice bike = devices.getBikeDevice();
        ITreadmillDevice treadmill = devices.getTreadmillDevice();
        if (treadmill != null) {
            LoadValue speed = treadmill.getSpeed();
            LoadValue grade = treadmill.getElevation();
            double kmh = speed == null ? 0 : speed.getValue() * (speed.getUnit() == ELoadUnit.MPH ? 1.609344 : 1);
            double metersPerMinute = kmh * 1000 / 60;
            double slope = grade == null ? 0 : grade.getValue() / 100;
            double vo2 = kmh < 8 ? 0.1 * metersPerMinute + 1.8 * metersPerMinute * slope
                    : 0.2 * metersPerMinute + 0.9 * metersPerMinute * slope;
            return 1 + vo2 / 3.5;
        }
        LoadValue load = bike == null ? null : bike.getLoad();
        return 1 + (load == null ? 0 : load.getValue() / 25);
    }
}
