/*
 * Creates the shared services in dependency order and adds each one to ServiceLookup. The settings
 * come first, then the local store and its storage manager, messaging, audit, device info, the
 * user subject built from device info, privileges, licensing and the PDF generator. It then hands
 * the ECG amplifier to DataDevices and lets each module wiring register itself once all of these
 * exist.
 */
package ch.schiller.workstation;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.DataFolder;
import ch.schiller.services.ObservablePrivileges;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.AmplifierSetting;
import ch.schiller.stubs.ecg.CsvEcgAmplifier;
import ch.schiller.stubs.license.RefusingLicenseService;
import ch.schiller.workstation.exercise.ExerciseWiring;
import ch.schiller.workstation.iectest.IecTestWiring;
import ch.schiller.workstation.recg.RecgWiring;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.rescue.RescueWiring;
import ch.schiller.workstation.rhythmecg.RhythmEcgWiring;
import ch.schiller.workstation.saecg.SaEcgWiring;
import ch.schiller.workstation.spiro.SpiroWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;

/**
 * Registers with ServiceLookup every service that the modules look up, before the window opens. Everything the
 * program keeps lies in the data folder (system property data.dir, default ./data).
 */
final class Services {

    private Services() {
    }

    static void register() throws IOException {
        // Created first because DeviceInfo below is built from it.
        XMLSettingsService settings = new XMLSettingsService(DataFolder.settings());
        ServiceLookup.add(settings);
        // The store and its storage manager are added as separate services, so each can be looked
        // up by its own type.
        LocalStore store = new LocalStore(DataFolder.get());
        ServiceLookup.add(store);
        ServiceLookup.add(store.getStorageManager());
        ServiceLookup.add(new MessageService());
        ServiceLookup.add(new AuditMessageFactory());
        DeviceInfo deviceInfo = new DeviceInfo(settings);
        ServiceLookup.add(deviceInfo);
        ServiceLookup.add(new SystemUserSubject(deviceInfo));
        ServiceLookup.add(new ObservablePrivileges());
        ServiceLookup.add(new RefusingLicenseService());
        // The property is read inside the supplier, so each PDF uses the report settings as they
        // are when it is generated, not as they were at startup.
        XMLSettingsProperty<GenericReportConfig> reportSettings =
                new XMLSettingsProperty<>("reportSettings", GenericReportConfig.class, GenericReportConfig::new);
        ServiceLookup.add(new PdfGenerator(() -> new ReportConfig(reportSettings.get())));

        // The CSV amplifier is configured from the setting stored under AmplifierSetting.NAME.
        DataDevices.getInstance().setEcgAmplifier(CsvEcgAmplifier.fromSetting(
                new XMLSettingsProperty<>(AmplifierSetting.NAME, AmplifierSetting.class, AmplifierSetting::new)));

        // The module wirings are registered last, after every shared service above.
        RecordingWiring.register();
        Worklist.register();
        RecgWiring.register();
        RhythmEcgWiring.register();
        RescueWiring.register();
        SaEcgWiring.register();
        ExerciseWiring.register();
        SpiroWiring.register();
        IecTestWiring.register();
    }
}
