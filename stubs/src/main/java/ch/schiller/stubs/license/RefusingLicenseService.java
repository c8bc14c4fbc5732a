/*
 * STAND-IN for the licence service (the licence check of the station). It refuses every option, always: no key,
 * setting or start makes it grant one.
 */
package ch.schiller.stubs.license;

import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/** The licence stand-in: every option is refused, and its flag stays false. */
public final class RefusingLicenseService implements ILicenseService {

    private final Map<EOption, ReadOnlyBooleanWrapper> flags = new EnumMap<>(EOption.class);

    public RefusingLicenseService() {
        for (EOption option : EOption.values()) {
            flags.put(option, new ReadOnlyBooleanWrapper(this, option.name(), false));
        }
    }

    @Override
    public boolean hasOption(EOption option) {
        Objects.requireNonNull(option);
        return false;
    }

    @Override
    public ReadOnlyBooleanProperty optionProperty(EOption option) {
        return flags.get(Objects.requireNonNull(option)).getReadOnlyProperty();
    }
}
