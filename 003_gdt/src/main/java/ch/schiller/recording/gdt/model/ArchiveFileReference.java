/*
 * Holds an archive file's identifier, format, description and path, all set once in the
 * constructor and read through getters. getFilePathAsString renders the path either as an absolute
 * path or as its bare file name.
 */
package ch.schiller.recording.gdt.model;

import java.nio.file.Path;

public final class ArchiveFileReference {

    private final String identifier;
    private final String format;
    private final String description;
    private final Path filePath;

    public ArchiveFileReference(String identifier, String format, String description,
                           Path filePath) {
        this.identifier = identifier;
        this.format = format;
        this.description = description;
        this.filePath = filePath;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFormat() {
        return format;
    }

    public String getDescription() {
        return description;
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * With absolutePath true, a relative path is resolved against the working directory, e.g.
     * out/a.pdf run from /work gives /work/out/a.pdf; with false only the last path element is
     * kept, giving a.pdf.
     */
    public String getFilePathAsString(boolean absolutePath) {
        String pdfFilePathAsString;
        if (absolutePath) {
            pdfFilePathAsString = filePath.toAbsolutePath().toString();
        } else {
            pdfFilePathAsString = filePath.getFileName().toString();
        }
        return pdfFilePathAsString;
    }
}
