/*
 * Treadmill counterpart of IBikeDevice. Speed and elevation are set as LoadValues, and the getters
 * read back what the treadmill reports. The upper limits are given in the units named by the
 * getters' comments.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import javax.annotation.Nullable;

/** A treadmill that is driven to a speed and an elevation. */
public interface ITreadmillDevice extends IDevice {

    void setSpeed(LoadValue speed);

    void setElevation(LoadValue elevation);

    /** The belt speed the treadmill reports (km/h or mph), or null while unknown. */
    @Nullable
    LoadValue getSpeed();

    /** The grade in percent the treadmill reports, or null while unknown. */
    @Nullable
    LoadValue getElevation();

    /** Highest speed in the treadmill's speed unit. */
    int getMaxSpeed();

    /** Highest grade in percent. */
    int getMaxElevation();
}
