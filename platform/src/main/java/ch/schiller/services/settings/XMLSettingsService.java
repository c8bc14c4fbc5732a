/*
 * Stores named settings objects as XML files in one folder, using JAXB. Every operation maps the
 * name to a file through getFile. save writes into a temporary file beside the target and then
 * moves it over the target in one step, while load reports a missing or unreadable file as no
 * setting. load, save and delete synchronize on the instance, so calls on one instance never
 * overlap.
 */
package ch.schiller.services.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each setting as an XML file {@code <name>.xml} in a folder (the settings folder of the data folder), written
 * and read with JAXB. A file is written to a temporary file first and then moved in place, so a reader never sees half
 * a setting.
 */
public class XMLSettingsService implements ISettingsService {
    private static final Logger LOG = LoggerFactory.getLogger(XMLSettingsService.class);
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

    private final Path folder;

    public XMLSettingsService(Path folder) {
        this.folder = Objects.requireNonNull(folder);
    }

    /** The file of the setting with the given name. */
    public Path getFile(String name) {
        // Only letters, digits, underscore, dot and hyphen pass, and no leading dot, so no
        // separator or ".." can appear. For example "removableStorage" becomes
        // removableStorage.xml in the folder, while "../x" and ".hidden" throw.
        if (name == null || !VALID_NAME.matcher(name).matches() || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid setting name: " + name);
        }
        return folder.resolve(name + ".xml");
    }

    @Override
    public synchronized <T> Optional<T> load(String name, Class<T> type) {
        Path file = getFile(name);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            Object value = JAXBContext.newInstance(type).createUnmarshaller().unmarshal(in);
            return Optional.of(type.cast(value));
        } catch (IOException | JAXBException | ClassCastException e) {
            LOG.warn("Setting {} could not be read from {}", name, file, e);
            return Optional.empty();
        }
    }

    @Override
    public synchronized <T> void save(String name, T setting) {
        Objects.requireNonNull(setting);
        Path file = getFile(name);
        try {
            Files.createDirectories(folder);
            Path temp = Files.createTempFile(folder, name, ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                Marshaller marshaller = JAXBContext.newInstance(setting.getClass()).createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
                marshaller.marshal(setting, out);
            } catch (JAXBException e) {
                // A setting that JAXB cannot marshal leaves no temporary file behind and is
                // reported as an illegal argument, not as an I/O failure.
                Files.deleteIfExists(temp);
                throw new IllegalArgumentException("Setting " + name + " cannot be written as XML", e);
            }
            // The finished file replaces any earlier one in one atomic move; a failing move
            // surfaces as UncheckedIOException.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("Setting " + name + " could not be written to " + file, e);
        }
    }

    @Override
    public synchronized void delete(String name) {
        try {
            // A missing file is not an error. An invalid name throws IllegalArgumentException from
            // getFile, which this catch does not cover.
            Files.deleteIfExists(getFile(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
