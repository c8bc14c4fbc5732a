package ch.schiller.ecg.dataprocessor.spi.device;

import javax.annotation.Nullable;

/** A bicycle ergometer that is driven to a load. */
public interface IBikeDevice extends IDevice {

    /** Switches the ergometer to remote control. */
    void start();

    /** Asks for a new load in watts. */
    void setLoad(LoadValue load);

    /** The load the ergometer reports, or null while unknown. */
    @Nullable
    LoadValue getLoad();

    /** Highest load in watts the ergometer accepts. */
    int getMaxLoad();
}
