package ch.schiller.recording.sema2.message;

import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of all Sema2 messages. Subclasses supply the field content through formatMessage, and this
 * class writes it to a file.
 */
abstract class Sema2Message {

  private final static Logger LOG = LoggerFactory.getLogger(Sema2Message.class);

  private Path filePath;

  public final Path getFilePath() {
    return filePath;
  }

  public final void setFilePath(final Path filePath) {
    this.filePath = filePath;
  }

  /**
   * Saves this Sema2 message to the specified file. If the file already exist, its contents is truncated. This is
   * similar to writing to a file opened with StandardOpenOption.CREATE and StandardOpenOption.TRUNCATE_EXISTING
   * options.
   *
   * @param sema2File     path of the file where to write the message to.
   * @param charset       charset to use for encoding the message. Use <tt>Charset.defaultCharset()</tt> if no other
   *                      charset is known.
   * @param formatOptions options for configuring the formatter.
   * @throws Sema2Exception if an IOException occurs while writing the file.
   */
  public final void store(final Path sema2File, final Charset charset, final Map<String, Object> formatOptions) {
    // The file is created or truncated as soon as the writer opens, before the text is built. A
    // failure in convertToString therefore leaves an empty file behind.
    try (BufferedWriter bufferedWriter = Files.newBufferedWriter(sema2File, charset);) {
      bufferedWriter.write(convertToString(formatOptions));
    } catch (final UnmappableCharacterException ex) {
      LOG.error("Check if settings for charset (Import/Export -> GDT/SEMA2) is supporting the current language.");
      throw new Sema2Exception("Error while writing Sema2 message: " + ex.getMessage(), ex);
    } catch (final IOException ex) {
      throw new Sema2Exception("Error while writing Sema2 message: " + ex.getMessage(), ex);
    }
  }

  public String convertToString(final Map<String, Object> formatOptions) {
    // Each call uses a new formatter, so repeated calls never accumulate text.
    final Sema2MessageFormatter msgFormatter = new Sema2MessageFormatter(formatOptions);
    formatMessage(msgFormatter);
    return msgFormatter.getMessageText();
  }

  protected abstract void formatMessage(final Sema2MessageFormatter formatter);

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 61 * hash + Objects.hashCode(this.filePath);
    return hash;
  }

  /**
   * Only filePath counts here, and the getClass check means different subclasses never compare
   * equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Sema2Message other = (Sema2Message) obj;
    return Objects.equals(this.filePath, other.filePath);
  }

}
