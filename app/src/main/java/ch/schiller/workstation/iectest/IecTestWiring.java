/*
 * Starts the MECG test-signal player on the CSV amplifier and builds the home entry of the IEC
 * test screen. register runs once at startup and keeps the player in a static field, so the player
 * lasts for the whole run. join builds one view and wraps it in an action; text and action are the
 * shared helpers that translate keys relative to this class. The settings are a JAXB-mapped field
 * bag that is read and written through the settings service.
 */
package ch.schiller.workstation.iectest;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.services.DataFolder;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.settings.ISettingsService;
import ch.schiller.services.settings.IXMLSetting;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.AmplifierSetting;
import ch.schiller.stubs.ecg.CsvEcgAmplifier;
import ch.schiller.stubs.mecg.MecgPlayer;
import ch.schiller.stubs.mecg.MecgPlayerSetting;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the IEC tests (004_iectest) to the program: the MECG test-signal player stand-in on the amplifier stand-in,
 * and the service screen that runs the CTS and CSE tests with their reports, exports and upload.
 */
public final class IecTestWiring {

    private static final Logger LOG = LoggerFactory.getLogger(IecTestWiring.class);

    /** The MECG player stand-in, serving while the program runs. */
    private static MecgPlayer player;

    private IecTestWiring() {
    }

    /**
     * Starts the MECG player stand-in ({@code settings/mecgPlayer.xml}: host and waveform folder) on the amplifier
     * stand-in; after STOP the amplifier plays its own file again. Called before the window opens, after the
     * amplifier was handed to {@link DataDevices}.
     */
    public static void register() {
        // Returns early if the player was already started or if the amplifier is not a
        // CsvEcgAmplifier, so repeated calls start at most one player. This check also makes the
        // cast further down sound.
        if (player != null || !(DataDevices.getInstance().getEcgAmplifier() instanceof CsvEcgAmplifier)) {
            return;
        }
        // When no ISettingsService is registered, the settings are read from an XMLSettingsService
        // over the settings folder.
        ISettingsService settings = ServiceLookup.lookupOptional(ISettingsService.class)
                .orElseGet(() -> new XMLSettingsService(DataFolder.settings()));
        // If the player setting is absent, defaults are saved first, so the file exists to be
        // edited before the next start.
        MecgPlayerSetting setting = settings.load(MecgPlayerSetting.NAME, MecgPlayerSetting.class).orElseGet(() -> {
            MecgPlayerSetting defaults = new MecgPlayerSetting();
            settings.save(MecgPlayerSetting.NAME, defaults);
            return defaults;
        });
        // This is the amplifier's own CSV file, which is played again after STOP. A missing
        // setting or a blank path is handed to the player as null.
        String idle = settings.load(AmplifierSetting.NAME, AmplifierSetting.class).map(AmplifierSetting::getCsvFile).orElse("");
        try {
            // The waveform folder is resolved against the data folder, so an absolute setting
            // replaces it. createDirectories creates any missing parents and returns the path.
            Path folder = Files.createDirectories(DataFolder.get().resolve(setting.getWaveformFolder()));
            player = new MecgPlayer(setting.getHost(), folder, (CsvEcgAmplifier) DataDevices.getInstance().getEcgAmplifier(),
                    idle.isBlank() ? null : Paths.get(idle));
        } catch (IOException ex) {
            // player stays null on failure, so a later register call tries again.
            LOG.warn("The MECG player stand-in could not start", ex);
        }
    }

    /** Returns the home entry of the IEC test screen (one screen, which keeps its results while the program runs). */
    public static ActivityAction join(Navigator navigator) {
        // The view is created once per join and reused by every click of the action, which is how
        // its results survive navigation.
        IecTestView view = new IecTestView(navigator,
                new XMLSettingsProperty<>(IecTestSettings.NAME, IecTestSettings.class, IecTestSettings::new));
        // the IEC tests measure the standard 12 leads, whatever configuration a recording chose before
        return action("Home", () -> {
            // The lead configuration is set before navigating, so the view opens with the 12
            // standard leads.
            DataDevices.getInstance().fxLeadConfigurationProperty().set(ELeadConfiguration.Standard12);
            navigator.navigate(view);
        });
    }

    static String text(String key, Object... args) {
        // Looks up the key in this class's translations and fills in args. The recg and iectest
        // views share this helper.
        return I18N.translate(IecTestWiring.class, key, args);
    }

    static ActivityAction action(String key, Runnable run) {
        // The key serves both as the action's key and as its translation key.
        return new ActivityAction(key, text(key), null, run);
    }

    /** The settings of the IEC test screen, {@code settings/iectest.xml}; the export folder may be relative to the data folder. */
    @XmlRootElement(name = "iectest")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IecTestSettings implements IXMLSetting {
        /**
         * This is the settings name that join hands to XMLSettingsProperty. Field access maps each
         * public field to an element, and the initializers supply the values of a fresh instance.
         */
        static final String NAME = "iectest";
        /** The MECG test-signal player (port 60991). */
        public String mecgHost = "localhost";
        public EAmplifierType amplifierType = EAmplifierType.DC;
        public EPowerlineFilter powerlineFilter = EPowerlineFilter.OFF;
        public String exportFolder = "iectest";
        /** The FTP server of the performance report, host[:port]. */
        public String ftpServer = "localhost:2121";
        public String ftpUser = "iectest";
        public String ftpPassword = "";
    }
}
