package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.storage.StorageSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLSettingsServiceTest {

    @Test
    void settingWrittenIsReadBack(@TempDir Path folder) {
        XMLSettingsService service = new XMLSettingsService(folder);
        XMLSettingsProperty<StorageSettings> property =
                new XMLSettingsProperty<>(service, "usb", StorageSettings.class, StorageSettings::new);
        StorageSettings setting = new StorageSettings();
        setting.setFolder("/media/stick");
        property.set(setting);

        assertTrue(folder.resolve("usb.xml").toFile().isFile());
        assertEquals("/media/stick", new XMLSettingsService(folder).load("usb", StorageSettings.class).get().getFolder());
    }
}
