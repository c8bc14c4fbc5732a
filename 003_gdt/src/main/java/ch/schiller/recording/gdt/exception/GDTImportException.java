/*
 * Import failure built from an EGDTImportError. Its log text is filled in with String.format for
 * the exception message, and its translated text is filled in with MessageFormat when
 * getLocalizedMessage is called.
 */
package ch.schiller.recording.gdt.exception;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.recording.gdt.importer.EGDTImportError;

import java.text.MessageFormat;

public final class GDTImportException extends GDTException {

  private final String localizedMessage;

  private final Object[] messageParameters;

  /**
   * The same parameters feed both formats, so the log text needs %-style placeholders and the
   * translation {0}-style ones.
   */
  public GDTImportException(EGDTImportError error, Object... messageParameters) {
    super(String.format(error.getLogMessage(), messageParameters));
    this.localizedMessage = EnumTranslator.translate(error);
    this.messageParameters = messageParameters;
  }

  @Override
  public String getLocalizedMessage() {
    return MessageFormat.format(localizedMessage, messageParameters);
  }
}
