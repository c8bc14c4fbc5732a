/*
 * Accepts directory entries whose full path text ends in "imp" in any letter case, with or without
 * a dot.
 */
package ch.schiller.recording.sema2.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

public class Sema2ImportFilenameFilter implements DirectoryStream.Filter<Path>
{
    @Override
    public boolean accept( Path entry ) throws IOException
    {
        return entry.toString().toLowerCase().endsWith( "imp" );
    }

}
