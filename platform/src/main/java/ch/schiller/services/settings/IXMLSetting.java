package ch.schiller.services.settings;

/**
 * A setting that is kept as an XML file: a JAXB root element class with a public no-argument constructor.
 */
public interface IXMLSetting {
}
