/*
 * Holds one read-only JavaFX boolean flag per privilege, fixed when built from the granted set,
 * for screens to bind to.
 */
package ch.schiller.services;

import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * The privileges of the signed-in user, each as an observable flag that the screens bind to. The station has no user
 * management: the start grants the privileges its settings give (by default all).
 */
public class ObservablePrivileges {

    /**
     * Filled for every constant in the constructor, so get finds a flag for each privilege.
     */
    private final Map<EPrivilege, ReadOnlyBooleanWrapper> privileges = new EnumMap<>(EPrivilege.class);

    /** Privileges with all of them granted. */
    public ObservablePrivileges() {
        this(EnumSet.allOf(EPrivilege.class));
    }

    public ObservablePrivileges(Collection<EPrivilege> granted) {
        for (EPrivilege privilege : EPrivilege.values()) {
            // Each flag is named after its privilege, with this object as bean; privileges missing
            // from granted start false.
            privileges.put(privilege, new ReadOnlyBooleanWrapper(this, privilege.name(), granted.contains(privilege)));
        }
    }

    /** The flag of the privilege: true while the user has it. */
    public ReadOnlyBooleanProperty get(EPrivilege privilege) {
        return privileges.get(privilege).getReadOnlyProperty();
    }
}
