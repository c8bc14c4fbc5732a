package ch.schiller.ergo.device.trackmaster;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TrackmasterDeviceTest {

    private long now;

    @Test
    void followsSpeedAndGradeInItsUnitWithinItsLimits() {
        TrackmasterDevice treadmill = new TrackmasterDevice(new DeviceIdentification("t", "t", "1"), ESpeed.mph, 12, 20,
                () -> now);
        assertEquals(new LoadValue(0, ELoadUnit.MPH), treadmill.getSpeed());
        treadmill.setSpeed(new LoadValue(8.0467, ELoadUnit.KMH));
        treadmill.setElevation(new LoadValue(40, ELoadUnit.PERCENT));
        now += 2000;
        assertEquals(new LoadValue(1.2, ELoadUnit.MPH), treadmill.getSpeed(), "1 km/h per second");
        assertEquals(new LoadValue(2, ELoadUnit.PERCENT), treadmill.getElevation(), "1 % per second");
        now += 60_000;
        assertEquals(new LoadValue(5, ELoadUnit.MPH), treadmill.getSpeed());
        assertEquals(new LoadValue(20, ELoadUnit.PERCENT), treadmill.getElevation());
        treadmill.setSpeed(new LoadValue(0, ELoadUnit.KMH));
        now += 1000;
        assertEquals(new LoadValue(4.4, ELoadUnit.MPH), treadmill.getSpeed());
        assertThrows(IllegalArgumentException.class, () -> treadmill.setElevation(new LoadValue(1, ELoadUnit.WATT)));
    }
}
