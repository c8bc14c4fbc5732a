package ch.schiller.recording.sema2.exception;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.recording.sema2.export.ESema2ExportError;

/**
 * This Exception is thrown for any problems within Export Sema2XML files.
 */
public final class Sema2ExportException extends Sema2Exception {
	private static final long serialVersionUID = -22309046661846844L;

	private final ESema2ExportError error;

	/**
	 * This Exception is thrown for any problems within Export Sema2XML files.
	 *
	 * @param error a predefined cause of this exception
	 */
	public Sema2ExportException(ESema2ExportError error) {
		super(error.getLogMessage());
		this.error = error;
	}

	/**
	 * getMessage keeps the untranslated log message from the error, while this returns the
	 * user-facing text looked up per error constant.
	 */
	@Override
	public String getLocalizedMessage() {
		return EnumTranslator.translate(error);
	}
}
