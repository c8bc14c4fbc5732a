/*
 * Builds ergometer device objects from a bike or treadmill model and a serial port name. For
 * serial devices, createConnection opens the port and both of its streams once as a probe, and
 * returns null on failure. Each created device gets a DeviceIdentification made of the model name,
 * used twice, and a fresh random UUID, so every call yields a new id. Models outside the handled
 * cases throw UnsupportedOperationException. Treadmills prefer a device at a fixed filesystem path
 * over the serial port whenever that path exists.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SerialConnectionUtils;
import ch.schiller.ecg.dataprocessor.spi.device.UnsupportedBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.UnsupportedTreadmillDevice;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ergo.device.p10.P10Device;
import ch.schiller.ergo.device.trackmaster.TrackmasterDevice;
import ch.schiller.ergo.device.trackmaster.TrackmasterFUSEDevice;
import ch.schiller.recording.exercise.acquire.EBikeModel;
import ch.schiller.recording.exercise.acquire.ETreadmillModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErgoDeviceFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ErgoDeviceFactory.class);

	/**
	 * Filesystem path checked on every treadmill creation; if it exists, the serial port is
	 * ignored.
	 */
	private static final String TRACKMASTER_FUSE_DEVICE = "/dev/trackmaster";

	/**
	 * Load limit handed to P10Device for both ErgoLine and ErgoSana bikes.
	 */
	private static final int MAX_LOAD_ERGOLINE_OR_SANA = 999;

	private ErgoDeviceFactory() {
	}

	public static IBikeDevice createBike(EBikeModel bikeModel, String portName) {
		switch (bikeModel) {
			case Unsupported:
				return new UnsupportedBikeDevice();
			case ErgoLine:
			case ErgoSana: {
				// Both supported bike models use a fixed rate of 4800.
				IDeviceConnection connection = createConnection(portName, 4800);
				if (connection == null) {
					return null;
				}
				return new P10Device(new DeviceIdentification(bikeModel.name(), bikeModel.name(), UUID.randomUUID().toString()),
						connection, MAX_LOAD_ERGOLINE_OR_SANA);
			}
			default:
				throw new UnsupportedOperationException("No bike implementation for model: " + bikeModel);
		}
	}

	@Nullable
	public static ITreadmillDevice createTreadmill(ETreadmillModel treadmillModel, String portName, ESpeed speedUnit) {
		// The id is built before the switch, so the Unsupported branch also consumes a UUID it
		// does not use.
		DeviceIdentification deviceId = new DeviceIdentification(treadmillModel.name(), treadmillModel.name(),
				UUID.randomUUID().toString());
		switch (treadmillModel) {
			case Intertrack8100:
			case MTM1400_Trackmaster:
			case MTM1500_Trackmaster:
			case Trackmaster428:
				return createTrackmasterDevice(deviceId, treadmillModel, portName, speedUnit);
			case Unsupported:
				return new UnsupportedTreadmillDevice();
			default:
				throw new UnsupportedOperationException("No treadmill implementation for model: " + treadmillModel);
		}
	}

	@Nullable
	private static ITreadmillDevice createTrackmasterDevice(DeviceIdentification deviceId,
															ETreadmillModel treadmillModel, String portName,
															ESpeed speedUnit) {
		// This existence check runs on each call, so the device type can differ from one creation
		// to the next.
		if (Files.exists(Paths.get(TRACKMASTER_FUSE_DEVICE))) {
			return new TrackmasterFUSEDevice(deviceId, TRACKMASTER_FUSE_DEVICE, speedUnit, treadmillModel.getMaxSpeed(),
					treadmillModel.getMaxElevation());
		} else {
			IDeviceConnection connection = createConnection(portName, getBaudrate(treadmillModel));
			if (connection != null) {
				return new TrackmasterDevice(deviceId, connection, speedUnit, treadmillModel.getMaxSpeed(),
						treadmillModel.getMaxElevation());
			} else {
				return null;
			}
		}
	}

	@Nullable
	private static IDeviceConnection createConnection(String portName, int baudrate) {
		if (portName == null) {
			LOG.error("Cannot create a serial connection without a port");
			return null;
		}
		try {
			// open and close the streams once to check that the port is usable
			try (IDeviceConnection connection = SerialConnectionUtils.createConnection(portName, baudrate)) {
				try (InputStream inputStream = connection.openInputStream();
					 OutputStream outputStream = connection.openOutputStream()) {
					return connection;
				}
			}
		} catch (IOException ex) {
			LOG.error("Cannot create a serial connection to port '{}'", portName, ex);
			return null;
		}
	}

	/**
	 * All four models routed here by createTreadmill use 4800, so the default branch cannot be
	 * reached through that path.
	 */
	private static int getBaudrate(ETreadmillModel treadmillModel) {
		switch (treadmillModel) {
			case Intertrack8100:
			case MTM1400_Trackmaster:
			case MTM1500_Trackmaster:
			case Trackmaster428:
				return 4800;
			default:
				throw new UnsupportedOperationException(String.format("Treadmill type %s not supported",
						treadmillModel));
		}
	}

}
