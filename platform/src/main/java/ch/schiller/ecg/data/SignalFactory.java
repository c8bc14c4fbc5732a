/*
 * Indexes all known signals by name and by id once, as the class loads, and looks them up for code
 * that reads stored names or ids.
 */
package ch.schiller.ecg.data;

import ch.schiller.ecg.ELeadMeasurement;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/** Finds the signal that a file names, by its name or its id. */
public final class SignalFactory {

    /**
     * Built during class initialisation, so if register throws, the class fails to load and every
     * later use of SignalFactory fails too.
     */
    private static final SignalFactory INSTANCE = new SignalFactory();

    private final Map<String, ISignal> byName = new HashMap<>();
    private final Map<Integer, ISignal> byId = new HashMap<>();

    private SignalFactory() {
        // Registers the wave, numeric and calculated enums, then every lead measurement signal, so
        // all of them share one set of names and one set of ids.
        Stream.of(EECGSignal.values(), ENumericSignal.values(), ECalculatedSignal.values())
                .flatMap(Stream::of)
                .forEach(this::register);
        for (ELeadMeasurement measurement : ELeadMeasurement.values()) {
            measurement.getAllLeadSpecificSignals().forEach(this::register);
        }
    }

    private void register(ISignal signal) {
        // The || skips the id map once the name already clashes, and either clash aborts
        // construction.
        if (byName.put(signal.getName(), signal) != null || byId.put(signal.getId(), signal) != null) {
            throw new IllegalStateException("Signal registered twice: " + signal.getName());
        }
    }

    public static SignalFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The signal with the given name, or with the given id when the text is a number.
     *
     * @throws NoSuchElementException if no signal has that name or id
     */
    public ISignal lookupSignal(String nameOrId) {
        ISignal signal = byName.get(nameOrId);
        // Names are tried before ids, so "2004" finds QRS by id only after no signal is named
        // 2004. Only unsigned strings of digits are tried as ids.
        if (signal == null && nameOrId.matches("\\d+")) {
            signal = byId.get(Integer.valueOf(nameOrId));
        }
        if (signal == null) {
            throw new NoSuchElementException("Unknown signal: " + nameOrId);
        }
        return signal;
    }
}
