/*
 * Maps one signal to the GDT parameter id, name, unit and export resolution.
 */
package ch.schiller.recording.gdt.message.formatter;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;

public interface IGDTMeasurement {

    ISignal getSignal();

    EResolution getResolution();

    String getId();

    String getName();

    String getUnitName();

}
