package ch.schiller.persistence.spi;

import ch.schiller.license.model.EOption;

import javafx.beans.property.ReadOnlyBooleanProperty;

/** Tells which licensed options the station has. */
public interface ILicenseService {

    /** True if the option is licensed. */
    boolean hasOption(EOption option);

    /** The option's licence state as an observable flag (true while licensed). */
    ReadOnlyBooleanProperty optionProperty(EOption option);
}
