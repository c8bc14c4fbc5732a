/*
 * Export failure tied to an EGDTExportError. The error's log text becomes the exception message,
 * while getLocalizedMessage returns the enum's translation on each call.
 */
package ch.schiller.recording.gdt.exception;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.recording.gdt.export.EGDTExportError;

public final class GDTExportException extends GDTException {

  private static final long serialVersionUID = 3987528221369664463L;

  private final EGDTExportError error;

  public GDTExportException(EGDTExportError error) {
    super(error.getLogMessage());
    this.error = error;
  }

  public GDTExportException(EGDTExportError error, Throwable throwable) {
    super(error.getLogMessage(), throwable);
    this.error = error;
  }

  @Override
  public String getLocalizedMessage() {
    return EnumTranslator.translate(error);
  }
}
