package ch.schiller.ergo.device.p10;

import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class P10DeviceTest {

    private long now;

    @Test
    void followsTheLoadOnceStartedWithinItsLimits() {
        P10Device bike = new P10Device(new DeviceIdentification("ErgoLine", "ErgoLine", "1"), 300, () -> now);
        bike.setLoad(new LoadValue(100, ELoadUnit.WATT));
        assertNull(bike.getLoad(), "nothing before remote control");
        bike.start();
        assertEquals(new LoadValue(0, ELoadUnit.WATT), bike.getLoad());
        bike.setLoad(new LoadValue(100, ELoadUnit.WATT));
        now += 1000;
        assertEquals(50, bike.getLoad().getValue(), "50 W per second");
        now += 2000;
        assertEquals(100, bike.getLoad().getValue());
        bike.setLoad(new LoadValue(900, ELoadUnit.WATT));
        now += 10_000;
        assertEquals(300, bike.getLoad().getValue());
        bike.setLoad(new LoadValue(-5, ELoadUnit.WATT));
        now += 10_000;
        assertEquals(0, bike.getLoad().getValue());
        assertThrows(IllegalArgumentException.class, () -> bike.setLoad(new LoadValue(2, ELoadUnit.KMH)));
    }
}
