/*
 * Unchecked import failure with two messages: getMessage is the enum's log text run through
 * String.format, and getLocalizedMessage is the enum's translated text run through MessageFormat.
 * Both use the same parameters.
 */
package ch.schiller.recording.semaxml.exception;

import ch.schiller.commons.EnumTranslator;

import java.text.MessageFormat;

public final class SemaXmlImportException extends RuntimeException {

  private final String localizedMessage;
  private final Object[] messageParameters;

  public SemaXmlImportException(ESemaXmlImportError error, Object... messageParameters) {
    // The same parameters feed two template syntaxes, %s here and {0} in getLocalizedMessage, so a
    // parameter appears only where its template uses the matching syntax.
    super(String.format(error.getLogMessage(), messageParameters));
    this.localizedMessage = EnumTranslator.translate(error);
    this.messageParameters = messageParameters;
  }

  public SemaXmlImportException(ESemaXmlImportError error, Throwable cause,
      Object... messageParameters) {
    super(String.format(error.getLogMessage(), (Object[]) messageParameters), cause);
    this.localizedMessage = EnumTranslator.translate(error);
    this.messageParameters = messageParameters;
  }

  @Override
  public String getLocalizedMessage() {
    // Formatted again on each call from the translation captured at construction.
    return MessageFormat.format(localizedMessage, messageParameters);
  }
}
