/*
 * Defines what every signal offers, an id, a name, a base unit and a label, plus one shared
 * constant for no signal.
 */
package ch.schiller.ecg.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * A signal: a wave, a numeric value or a calculated result. The id and the name are what files
 * store; both are unique among all signals that {@link SignalFactory} knows.
 */
public interface ISignal extends Serializable {

    /** Stands for "no signal", for example no lead with an ST maximum yet. Its id is 0. */
    ISignal UNDEFINED = Undefined.UNDEFINED;

    int getId();

    String getName();

    EUnit getBaseUnit();

    String getDisplayName(Locale locale);

    /**
     * Uses the JVM's default locale, which changes nothing for the signals here, as they all
     * ignore the locale.
     */
    default String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }

    /** The single value behind {@link #UNDEFINED}. */
    enum Undefined implements ISignal {
        /**
         * As an enum constant it stays a single instance after deserialization and can be compared
         * with ==. SignalFactory does not register it.
         */
        UNDEFINED;

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public EUnit getBaseUnit() {
            return EUnit.None;
        }

        @Override
        public String getDisplayName(Locale locale) {
            return "";
        }
    }
}
