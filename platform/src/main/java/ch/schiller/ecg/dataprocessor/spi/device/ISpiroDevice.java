package ch.schiller.ecg.dataprocessor.spi.device;

/** A spirometer sensor that streams a flow curve. */
public interface ISpiroDevice extends IDevice {
}
