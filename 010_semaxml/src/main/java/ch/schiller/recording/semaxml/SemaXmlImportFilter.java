/*
 * Serves as a DirectoryStream filter for listing the import folder; a directory whose name ends in
 * ".xml" is skipped because isRegularFile is false for it.
 */
package ch.schiller.recording.semaxml;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Accepts the regular files of the import folder whose name ends in ".xml", in any case. */
public class SemaXmlImportFilter implements DirectoryStream.Filter<Path> {

    @Override
    public boolean accept(Path entry) throws IOException {
        // Lower-casing the name accepts "A.XML" as well as "a.xml".
        return Files.isRegularFile(entry) && entry.getFileName().toString().toLowerCase().endsWith(".xml");
    }
}
