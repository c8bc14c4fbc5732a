/*
 * Describes one value to export: the signal to read, an optional fallback signal, and the
 * resolution for conversion.
 */
package ch.schiller.recording.sema2.message.formatter;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;

import javax.annotation.Nullable;

public interface ISema2Measurement {
  ISignal getSignal();
  default @Nullable ISignal getFallbackSignal() { return null;  };
  EResolution getResolution();
}
