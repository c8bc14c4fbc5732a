/*
 * Reports one configured folder as the only connected removable storage device, through an
 * observable list that holds that folder or nothing. The folder comes from a supplier that is
 * asked at every look, so a changed setting takes effect at the next poll. start runs one look at
 * once and then schedules refresh repeatedly. refresh replaces the list's content only when the
 * result differs, so listeners see a change only when the folder appears or disappears.
 */
package ch.schiller.services.storage;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.DataFolder;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.settings.ISettingsService;
import ch.schiller.services.settings.XMLSettingsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Finds connected removable storage. The station has none: a folder that the removable-storage setting names stands
 * in for it (by default {@code removable} in the data folder). The folder counts as a connected device while it
 * exists and can be written; the discoverer looks every {@link #POLL_MILLIS} ms once started.
 */
public class StorageDeviceDiscoverer {

    public static final long POLL_MILLIS = 2000;

    private final ObservableList<Path> storagePaths = FXCollections.observableArrayList();
    private final ObservableList<Path> readOnlyPaths = FXCollections.unmodifiableObservableList(storagePaths);
    private final Supplier<Path> folder;
    private ScheduledFuture<?> poller;

    /** A discoverer of the folder named by the setting in the settings service (or the data folder's settings). */
    public StorageDeviceDiscoverer() {
        // The settings service is looked up inside the supplier, so it is found anew at each look.
        // Without one, the settings are read from the data folder's settings directly.
        this(() -> configuredFolder(ServiceLookup.lookupOptional(ISettingsService.class)
                .orElseGet(() -> new XMLSettingsService(DataFolder.settings()))));
    }

    /** A discoverer of the folder the supplier names; it is asked at each look. */
    public StorageDeviceDiscoverer(Supplier<Path> folder) {
        this.folder = Objects.requireNonNull(folder);
    }

    /** The folder the removable-storage setting names, resolved against the data folder. */
    public static Path configuredFolder(ISettingsService settings) {
        StorageSettings setting = settings.load(StorageSettings.NAME, StorageSettings.class).orElseGet(StorageSettings::new);
        String name = setting.getFolder() == null || setting.getFolder().isBlank() ? StorageSettings.DEFAULT_FOLDER
                : setting.getFolder();
        // An absolute setting replaces the data folder when resolved, while a relative one lands
        // inside it. For example, data folder /data with "removable" gives /data/removable, and
        // normalizing removes ".." steps.
        return DataFolder.get().resolve(name).toAbsolutePath().normalize();
    }

    /** The connected storage devices (at most the one folder); read only, changes as devices come and go. */
    public ObservableList<Path> getStoragePaths() {
        return readOnlyPaths;
    }

    /** Looks once now and then every {@link #POLL_MILLIS} ms. */
    public synchronized void start() {
        // Calling start again has no effect once the poller is scheduled.
        if (poller == null) {
            refresh();
            // The first scheduled look comes POLL_MILLIS after the immediate one above.
            poller = TaskScheduler.getInstance().scheduleWithFixedDelay(this::refresh, POLL_MILLIS, POLL_MILLIS,
                    TimeUnit.MILLISECONDS);
        }
    }

    /** Looks for the folder now and updates the list. */
    public synchronized void refresh() {
        Path path = folder.get();
        // A null path, or a folder that is missing, not a directory or not writable, counts as no
        // device.
        List<Path> found = path != null && Files.isDirectory(path) && Files.isWritable(path)
                ? Collections.singletonList(path) : Collections.emptyList();
        // Comparing first avoids a change event on every poll when nothing changed.
        if (!found.equals(storagePaths)) {
            storagePaths.setAll(found);
        }
    }
}
