/*
 * Backs a JavaFX property with the settings service. The constructor loads the stored setting or a
 * default, and a change listener then writes each later value back, or deletes the setting when
 * the value is null.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.DataFolder;

import java.util.Objects;
import java.util.function.Supplier;

import javafx.beans.property.SimpleObjectProperty;

/**
 * A property whose value is a setting kept as an XML file: it starts with the stored setting (or the default if none
 * is stored) and stores every new value it is set to. Setting null removes the stored setting.
 *
 * @param <T> the type of the setting: a JAXB root element class, usually an {@link IXMLSetting}
 */
public class XMLSettingsProperty<T> extends SimpleObjectProperty<T> {

    private final ISettingsService service;
    private final String settingName;
    private final Class<T> type;

    /**
     * A property on the settings service registered with the service lookup, or on the settings folder of the data
     * folder if none is registered.
     */
    public XMLSettingsProperty(String settingName, Class<T> type, Supplier<? extends T> defaultValue) {
        this(defaultService(), settingName, type, defaultValue);
    }

    public XMLSettingsProperty(ISettingsService service, String settingName, Class<T> type,
            Supplier<? extends T> defaultValue) {
        super(null, settingName);
        this.service = Objects.requireNonNull(service);
        this.settingName = Objects.requireNonNull(settingName);
        this.type = Objects.requireNonNull(type);
        // The first value is set before the listener is added, so the loaded value or default is
        // not written back; a null supplier means a null start value.
        super.set(service.load(settingName, type).orElseGet(defaultValue == null ? () -> null : defaultValue));
        // Change listeners fire only when the new value differs by equals, so changing the setting
        // object in place needs save().
        addListener((observable, oldValue, newValue) -> store(newValue));
    }

    private static ISettingsService defaultService() {
        // A registered settings service wins; otherwise each property makes its own
        // XMLSettingsService on the settings folder.
        return ServiceLookup.lookupOptional(ISettingsService.class)
                .orElseGet(() -> new XMLSettingsService(DataFolder.settings()));
    }

    /** Stores the current value again (for example after the setting object itself was changed). */
    public void save() {
        store(get());
    }

    private void store(T value) {
        if (value == null) {
            service.delete(settingName);
        } else {
            service.save(settingName, value);
        }
    }
}
