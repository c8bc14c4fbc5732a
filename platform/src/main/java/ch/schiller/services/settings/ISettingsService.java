package ch.schiller.services.settings;

import java.util.Optional;

/** Reads and writes settings, each under its name. */
public interface ISettingsService {

    /** The setting stored under the name, or empty if there is none (or it cannot be read). */
    <T> Optional<T> load(String name, Class<T> type);

    /** Stores the setting under the name, replacing what was stored there. */
    <T> void save(String name, T setting);

    /** Removes the setting stored under the name; nothing happens if there is none. */
    void delete(String name);
}
