package ch.schiller.recording.gdt.util;

import ch.schiller.commons.Strings;
import ch.schiller.commons.io.IOUtils;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.recording.gdt.exception.GDTException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * <p>GDTUtils class.</p>
 * GDTUtils provides functionality for GDT import and export.
 */
@ParametersAreNonnullByDefault
public final class GDTUtils {
	/**
	 * Day first, eight digits without separators. Parsing fails on any other length or order.
	 */
	public final static DateTimeFormatter DATEFORMAT = DateTimeFormatter.ofPattern("ddMMyyyy");
	/**
	 * 24-hour clock, six digits. Parsing throws on malformed input instead of returning null.
	 */
	public final static DateTimeFormatter TIMEFORMAT = DateTimeFormatter.ofPattern("HHmmss");
	public final static int OPTIMIZED_DATA_LENGTH = 73;
	
	private GDTUtils() {}

	/**
	 * Converts an GDT date row to a local date object.
	 *
	 * @param gdtDateString The Date String from an gdt data row.
	 * @return A LocalDate object parsed from the input date string.
	 */
	@Nullable
	public static LocalDate stringToLocalDate(@Nullable final String gdtDateString) {
		if(gdtDateString == null) return null;
		return LocalDate.parse(gdtDateString, DATEFORMAT);
	}

	/**
	 * Converts gdt date and time to a zoned date time object.
	 *
	 * @param gdtDateString The date of an gdt data row.
	 * @param gdtTimeString The time of an gdt data row.
	 * @return A ZonedDateTime object with the system time zone that represents the date and time.
	 */
	@Nullable
	public static ZonedDateTime stringToDateTime(final String gdtDateString, final String gdtTimeString) {
		// Both parts are required. If either is null, no partial result is built.
		if(gdtDateString == null || gdtTimeString == null) return null;
		final LocalDate date = LocalDate.parse(gdtDateString, DATEFORMAT);
		final LocalTime time = LocalTime.parse(gdtTimeString, TIMEFORMAT);
		// The zone is the system default, not one carried by the file. A local time in a
		// daylight-saving gap is shifted forward, and an overlap takes the earlier offset.
		return LocalDateTime.of(date, time).atZone(ZoneId.systemDefault());
	}

	/**
	 * Converts a zoned date time object into gdt date string in the system time zone.
	 *
	 * @param dateTime A zoned date time object.
	 * @return The formatted gdt date String in the system time zone.
	 */
	public static String dateToString(final ZonedDateTime dateTime) {
		// The instant is first moved to the system zone, so the date written can differ from the
		// date of the input's own zone near midnight. timeToString does the same, so the pair
		// stays consistent.
		return DATEFORMAT.format(dateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
	}

	/**
	 * Converts a zoned date time object into gdt time string in the system time zone.
	 *
	 * @param dateTime A zoned date time object.
	 * @return The formatted gdt time String in the system time zone.
	 */
	public static String timeToString(final ZonedDateTime dateTime) {
		return TIMEFORMAT.format(dateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
	}

	/**
	 * Converts a height object into a formatted string.
	 *
	 * @param height A height object.
	 * @return The height as formatted string
	 */
	public static String heightToString(final Integer height) {
		if(height == null) return null;
		// Up to two decimals, with trailing zeros and grouping omitted. A value of 1.5 times the
		// cm factor is written as "1.5".
		return new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((float)height/EHeight.cm.getFactor());
	}

	/**
	 * Converts a formatted string back to a height object.
	 *
	 * @param height A heigth as formatted string
	 * @return The parsed height object..
	 */
	public static Integer stringToHeight(final String height) {
		if(height == null) return null;
		try{
			final float h = Float.parseFloat(height);
			// Math.round on a float rounds halves up and returns an int. Unparsable text yields
			// null rather than an exception.
			return Math.round(h * EHeight.cm.getFactor());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Converts a weight object into a formatted string.
	 *
	 * @param weight A weight object.
	 * @return The weight as formatted string
	 */
	public static String weightToString(final Integer weight) {
		if(weight == null) return null;
		return new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format((float)weight/EWeight.kg.getFactor());
	}

	/**
	 * Converts a formatted string back to a weight object.
	 *
	 * @param weight A weight as formatted string
	 * @return The parsed weight object..
	 */
	public static Integer stringToWeight(final String weight) {
		if(weight == null) return null;
		try{
			final float kilograms = Float.parseFloat(weight);
			return Math.round(kilograms * EWeight.kg.getFactor());
		} catch (NumberFormatException ex) {
			return null;
		}
	}    
    
    /**
     * Reads the target directory content and determines the highest available file
     * suffix number.
     */
    public static String createFileSuffix(final Path targetDir) throws IOException {
    	final int nextFileSuffix = getNextAvailableFileSuffixNumber(targetDir);
    	
        // The suffix is limited to three digits. A directory already holding extension 999 makes
        // every further request fail.
        if (nextFileSuffix > 999) {
            throw new GDTException(
                    "Request-Error: Writing of File-Suffix. (File-Suffix > 999)");
        }
        // Zero-padded to three digits, for example 7 becomes "007".
        return Strings.padLeft(String.valueOf(nextFileSuffix), 3, '0');		
    }
    
    /**
     * Returns the next available and highest file suffix number that can be used
     * for file operations.
     *
     * @return The highest file suffix number.
     * @throws IOException	Thrown if an I/O error occurs.
     */
    private static int getNextAvailableFileSuffixNumber(final Path targetDir) throws IOException {
        // An empty directory, or one without numeric extensions, gives suffix 0.
        int nextSuffix = 0;
        
        try(final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(targetDir)) {
        	for (Path file : directoryStream) {
        		try {
        			final String extension = IOUtils.getExtension(file);
        			// Every file in the directory counts, whatever its receiver or sender.
        			// Extensions "003" and "010" give 11.
        			nextSuffix = Math.max(Integer.parseInt(extension) + 1, nextSuffix);
        		} catch (NumberFormatException numberFormatEx) {
        			// files without a numeric extension are ignored
        		}
        	}        	
        }
        return nextSuffix;
    }	    

    /**
     * Builds file name for GDT files with a dynamic suffix from the associated parameters.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
	public static String createFileNameDynamicSuffix(final String receiverId, final String senderId, final Path targetDir) throws IOException {
    	// Done first, so a full directory throws before any name is built.
    	final String dynamicSuffix = createFileSuffix(targetDir);
        final StringBuilder filename = new StringBuilder();
        filename.append(replaceInvalidChars(receiverId));
        filename.append(replaceInvalidChars(senderId));
        filename.append('.');
        filename.append(dynamicSuffix);
        return filename.toString();
    }    
    
    /**
     * Builds file name for GDT files with a static suffix from the associated file format and parameters.
     */
    public static String createFileNameStaticSuffix(final String receiverId, final String senderId, final String extension) {
        // The length is checked on the raw id. The replacement keeps the length unchanged, so the
        // 1–4 character limit still holds in the name.
        if (Strings.isEmpty(receiverId) || receiverId.length() > 4) {
            throw new GDTException(String.format("Invalid receiver Id: %s", receiverId));
        }

        if (Strings.isEmpty(senderId) || senderId.length() > 4) {
            throw new GDTException(String.format("Invalid sender Id: %s", senderId));
        }

        // The extension is only sanitised, with no length or format check.
        return replaceInvalidChars(receiverId) + replaceInvalidChars(senderId) +
                '.' + replaceInvalidChars(extension);

    }    

    /**
     * Replaces characters other than letters, digits, '-', '_' and '.' with underscores.
     */
    private static String replaceInvalidChars(String input) {
        return input.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }    
}
