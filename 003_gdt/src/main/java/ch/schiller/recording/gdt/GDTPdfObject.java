/*
 * Carries the configured PDF handling mode and file-name pattern, plus an optional source path
 * read back through a getter.
 */
package ch.schiller.recording.gdt;

import java.nio.file.Path;

public final class GDTPdfObject {

  private final EGDTPdfMode mode;

  private final String pattern;

  /**
   * Stays null when the two-argument constructor is used; Link-mode export then skips copying a
   * PDF.
   */
  private Path path;

  public GDTPdfObject(EGDTPdfMode mode, String pattern) {
    super();
    this.mode = mode;
    this.pattern = pattern;
  }

  public GDTPdfObject(EGDTPdfMode mode, String pattern, Path path) {
    super();
    this.mode = mode;
    this.pattern = pattern;
    this.path = path;
  }

  public EGDTPdfMode getMode() {
    return mode;
  }

  public String getPattern() {
    return pattern;
  }

  public Path getPath() {
    return path;
  }

}
