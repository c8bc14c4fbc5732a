/*
 * Binds the SemaXML import settings to XML through JAXB and reads and writes them through a
 * settings service under one name. load returns the stored copy, or first writes the defaults. The
 * folder text is kept as entered and is only resolved against the data folder when asked. The
 * generic field list decides both which custom fields are active and which values each accepts,
 * and the processor's checks read it through getGenericFieldValues.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.DataFolder;
import ch.schiller.services.settings.ISettingsService;
import ch.schiller.services.settings.IXMLSetting;
import ch.schiller.services.settings.XMLSettingsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of the SemaXML import, kept as {@code semaxml-import.xml} in the settings folder: the import folder
 * (default {@code semaxml/import}; a relative folder lies in the data folder) and the custom fields (generic data 1
 * to 3) that examination requests may fill. A field that is listed is active; if it lists values, only those are
 * accepted. By default all three are active with any value.
 */
@XmlRootElement(name = "semaxmlImport")
@XmlAccessorType(XmlAccessType.FIELD)
public class SemaXmlImportSettings implements IXMLSetting {

    /**
     * The name the settings service stores and loads under; with another name, settings stored
     * earlier are not read and load writes fresh defaults.
     */
    static final String NAME = "semaxml-import";

    /**
     * Kept as entered, possibly relative or blank: isImportSettingOK tests it for blank, and
     * getImportDirectory resolves it.
     */
    private String importDirectory;
    @XmlElement(name = "genericField")
    private List<GenericField> genericFields = new ArrayList<>();

    /** A custom field that is active, with the values it accepts (none listed: any). */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GenericField {
        /**
         * Which custom field, 1 to 3; setGenericField and getGenericFieldValues match entries on
         * it.
         */
        @XmlAttribute
        private int number;
        @XmlElement(name = "value")
        private List<String> values = new ArrayList<>();

        /**
         * JAXB builds entries with this constructor while reading; values then starts empty (any
         * value) unless the file lists some.
         */
        public GenericField() {
        }

        /**
         * List.of rejects null elements, so a null value throws here; the copy into an ArrayList
         * gives a list that can be changed.
         */
        GenericField(int number, String... values) {
            this.number = number;
            this.values = new ArrayList<>(List.of(values));
        }
    }

    /**
     * The stored settings, or the defaults (which are then stored, so that the file can be edited), through the
     * registered settings service (else the settings folder of the data folder).
     */
    static SemaXmlImportSettings load() {
        // Without a registered settings service, an XML settings service over the data folder's
        // settings folder is used.
        ISettingsService settings = ServiceLookup.lookupOptional(ISettingsService.class)
                .orElseGet(() -> new XMLSettingsService(DataFolder.settings()));
        return settings.load(NAME, SemaXmlImportSettings.class).orElseGet(() -> {
            SemaXmlImportSettings defaults = new SemaXmlImportSettings();
            defaults.importDirectory = "semaxml/import";
            for (int number = 1; number <= 3; number++) {
                defaults.genericFields.add(new GenericField(number));
            }
            // Defaults are saved only when nothing was stored, so the next load reads them back
            // from the file.
            settings.save(NAME, defaults);
            return defaults;
        });
    }

    /** The import folder, resolved against the data folder. */
    public Path getImportDirectory() {
        // Path.resolve returns an absolute folder as it is; a relative one lies under the data
        // folder, e.g. "semaxml/import" gives that path inside it. A null folder resolves to the
        // data folder itself.
        return DataFolder.get().resolve(Objects.toString(importDirectory, ""));
    }

    public void setImportDirectory(String importDirectory) {
        this.importDirectory = importDirectory;
    }

    /** Makes custom field 1 to 3 active, accepting the given values (none: any). */
    public void setGenericField(int number, String... values) {
        // Drops every entry with that number, so each number is listed once afterwards, even if
        // the file listed it twice.
        genericFields.removeIf(field -> field.number == number);
        genericFields.add(new GenericField(number, values));
    }

    /** True if the import folder is named and exists. */
    boolean isImportSettingOK() {
        // The blank test comes first: a blank name would otherwise resolve to the data folder,
        // which exists.
        return Strings.isNotBlank(importDirectory) && Files.isDirectory(getImportDirectory());
    }

    /** The accepted values of custom field 1 to 3 (empty: any), or empty if the field is not active. */
    Optional<List<String>> getGenericFieldValues(int number) {
        // If a number is listed twice, the first entry wins. Empty Optional: not active; a present
        // empty list: any value.
        return genericFields.stream().filter(field -> field.number == number).findFirst().map(field -> field.values);
    }
}
