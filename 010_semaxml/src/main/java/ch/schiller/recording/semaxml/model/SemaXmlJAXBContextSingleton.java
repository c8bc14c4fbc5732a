/*
 * Holds a single JAXBContext for SemaXml, built once when the class initialises, because
 * SemaXmlFileReader creates a new Unmarshaller from it for every file.
 */
package ch.schiller.recording.semaxml.model;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SemaXmlJAXBContextSingleton {
  private final static JAXBContext jaxbContext;

  static {
    // If creation fails the error is only logged, and getContext returns null for the life of the
    // class.
    JAXBContext context = null;
    try {
      context = JAXBContext.newInstance(SemaXml.class);
    } catch (JAXBException ex) {
      Logger log = LoggerFactory.getLogger(SemaXmlJAXBContextSingleton.class);
      log.error("Error while initializing JAXB context", ex);
    }
    jaxbContext = context;
  }

  private SemaXmlJAXBContextSingleton() {

  }

  public static JAXBContext getContext() {
    return jaxbContext;
  }

}
