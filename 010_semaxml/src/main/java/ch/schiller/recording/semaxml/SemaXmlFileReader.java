/*
 * Reads the XML files that SemaXmlImportFilter accepts from one folder and unmarshals up to a
 * batch size of them into SemaXml objects through the shared JAXB context. getMessages lists the
 * whole folder, sorts the paths with FileAgeComparator.OLDEST_FIRST, then calls readXml for each
 * path in turn. readXml parses through a StAX reader with DTD and external entity support switched
 * off. Its finally block removes the file when asked, whether parsing worked or not. A file that
 * fails to parse is logged and left out, so the list can be shorter than the batch size.
 */
package ch.schiller.recording.semaxml;

import ch.schiller.commons.io.FileAgeComparator;
import ch.schiller.recording.semaxml.exception.ESemaXmlImportError;
import ch.schiller.recording.semaxml.exception.SemaXmlImportException;
import ch.schiller.recording.semaxml.model.SemaXml;
import ch.schiller.recording.semaxml.model.SemaXmlJAXBContextSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for reading SemaXML import files from the SemaXML import folder,
 * optionally deleting them after reading
 */
@ParametersAreNonnullByDefault
@Immutable
public final class SemaXmlFileReader {

  private static final Logger LOG = LoggerFactory.getLogger(SemaXmlFileReader.class);

  private final Path importPath;

  public SemaXmlFileReader(Path importPath) {
    this.importPath = importPath;
  }

  /**
   * The full listing is collected before sorting, so the batch is chosen by the comparator's order
   * over every matching file, not by directory order. A batchSize of zero or less returns an empty
   * list and reads or deletes nothing.
   */
  @Nonnull
  public List<SemaXml> getMessages(int batchSize, boolean deleteAfterReading) {
    List<Path> xmlFiles = new ArrayList<>();
    try (DirectoryStream<Path> xmlStream = Files.newDirectoryStream(importPath, getImportFilter())) {
      for (Path xmlFile : xmlStream) {
        xmlFiles.add(xmlFile);
      }
    } catch (IOException ex) {
      // With the exception as the only extra argument, the constructor taking a cause is chosen,
      // so ex becomes the cause and there are no message parameters.
      throw new SemaXmlImportException(ESemaXmlImportError.UnknownError, ex);
    }

    Collections.sort(xmlFiles, FileAgeComparator.OLDEST_FIRST);
    List<SemaXml> semaXMLs = new ArrayList<>();
    // A file that fails to parse still uses up one slot. With batchSize 3 and one broken file
    // among the first three, two messages are returned.
    for (int fileIdx = 0; fileIdx < batchSize && fileIdx < xmlFiles.size(); fileIdx++) {
      SemaXml semaXML = readXml(xmlFiles.get(fileIdx), deleteAfterReading);
      if (semaXML != null) {
        semaXMLs.add(semaXML);
      }
    }
    return semaXMLs;
  }

  /**
   * Returns the parsed root, or null after logging when the file cannot be opened or parsed.
   */
  private SemaXml readXml(Path pathToXml, boolean deleteAfterReading) {
    try (InputStream inputStream = Files.newInputStream(pathToXml)) {
      Unmarshaller unmarshaller = SemaXmlJAXBContextSingleton.getContext().createUnmarshaller();
      // Parse without DTDs or external entities
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      // With these two properties off, a document carrying a DOCTYPE or external entities fails
      // with an XMLStreamException and ends in the logging branch.
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      return (SemaXml) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(inputStream));
    } catch (JAXBException | IOException | XMLStreamException ex) {
      LOG.error("Error while parsing SemaXML file {}", pathToXml, ex);
    } finally {
      // Delete the SemaXML-import file after parsing
      deleteSemaXMLFile(pathToXml, deleteAfterReading);
    }

    // The finally block has already run here, so with deleteAfterReading true a file that could
    // not be parsed is gone and will not be read again.
    return null;
  }

  /**
   * A failed delete is only logged. The file stays in the folder and is listed again on the next
   * call.
   */
  private void deleteSemaXMLFile(Path xmlFile, boolean delete) {
    // Do not delete the file?
    if (!delete) {
      return;
    }

    try {
      Files.delete(xmlFile);
    } catch (IOException ex) {
      LOG.error("SemaXML file cannot be deleted", ex);
    }
  }

  private DirectoryStream.Filter<Path> getImportFilter() {
    return new SemaXmlImportFilter();
  }

}
