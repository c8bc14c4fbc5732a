/*
 * Command-line converter that turns per-waveform CSV reference and tolerance tables into two CTS
 * norm data XML files. For each ECTSNormData constant, parseData reads the same-named .csv from
 * the reference directory and from a tolerance directory. It extracts four global interval values
 * and nine lead-specific measurement rows, each with twelve lead columns, and wraps them in a
 * CTSRecordingResult. The results are collected into CTSTestResults and passed to
 * CTSReferenceDataWriter. The DC and AC outputs share the reference tables and differ only in the
 * tolerance directory used. Output goes to a fresh temporary directory whose path is printed.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class ConvertReferenceFiles {

	private static final String REF_DIRECTORY = "refcsv";
	private static final String TOLERANCE_DIRECTORY = "tolcsv";
	private static final String TOLERANCE_AC_DIRECTORY = "tolcsv_ac";
	private static final String FILE_SUFFIX = ".csv";
	
	/**
	 * The trailing colon keeps "P:" from also matching a line that starts with "PQ:" under the
	 * startsWith lookup.
	 */
	private static final String GLOBMEAS_PQ = "PQ:";
	private static final String GLOBMEAS_P_DUR = "P:";
	private static final String GLOBMEAS_QT = "QT:";
	private static final String GLOBMEAS_QRS = "QRS:";
	
	/**
	 * Row labels for lead measurements. Matching is by prefix, so "R-Dur" does not match an
	 * "R'-Dur" row and "S-Ampl" does not match "S'-Ampl". The R', S' and J-Ampl-independent primed
	 * labels declared here are not read by the parse methods.
	 */
	private static final String LEADMEAS_PPOS_AMPL = "PPos-Ampl";
	private static final String LEADMEAS_PNEG_AMPL = "PNeg-Ampl";
	private static final String LEADMEAS_Q_DUR = "Q-Dur";
	private static final String LEADMEAS_Q_AMPL = "Q-Ampl";
	private static final String LEADMEAS_R_DUR = "R-Dur";
	private static final String LEADMEAS_R_AMPL = "R-Ampl";
	private static final String LEADMEAS_S_DUR = "S-Dur";
	private static final String LEADMEAS_S_AMPL = "S-Ampl";
	private static final String LEADMEAS_RX_DUR = "R'-Dur";
	private static final String LEADMEAS_RX_AMPL = "R'-Ampl";
	private static final String LEADMEAS_SX_DUR = "S'-Dur";
	private static final String LEADMEAS_SX_AMPL = "S'-Ampl";
	private static final String LEADMEAS_J_AMPL = "J-Ampl";
	private static final String LEADMEAS_TPOS_AMPL = "TPos-Ampl";
	private static final String LEADMEAS_TNEG_AMPL = "TNeg-Ampl";
	
	/**
	 * Column order of the lead values after a row label. Value index idx is stored under
	 * LEAD_ORDER[idx].
	 */
	private static final ISignal[] LEAD_ORDER = new ISignal[] {
			EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
			EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF,
			EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V3,
			EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6
	};
	
	/**
	 * Exactly one argument, the input directory, is required. Anything else prints usage and exits
	 * with status 1.
	 */
	public static void main(String ... args) throws IOException {
		if(args.length != 1) {
			System.out.println("Usage:");
			System.out.println("java -cp %CP% ch.schiller.recording.iectest.cts.ConvertReferenceFiles <input-dir>");
			System.exit(1);
		}
		new ConvertReferenceFiles(args[0]).convert();
	}
	
	private final Path inputPath;
	private final Path outputPath;
	
	private ConvertReferenceFiles(String inputDirectory) throws IOException {
		this.inputPath = Paths.get(inputDirectory);
		// The temporary output directory is created before the input path is checked, so it exists
		// even when the check below throws.
		this.outputPath = Files.createTempDirectory("cts_normdata");
		
		if(Files.notExists(inputPath)) {
			throw new IllegalArgumentException(String.format("Input directory %s does not exist", inputDirectory));
		}
	}

	private void convert() throws IOException {
		System.out.printf("Write CTS norm data xml files to %s%n", outputPath);
		// Both runs read the same refcsv tables. DC pairs them with tolcsv and AC pairs them with
		// tolcsv_ac.
		convert(EAmplifierType.DC, inputPath.resolve(REF_DIRECTORY), inputPath.resolve(TOLERANCE_DIRECTORY), outputPath.resolve("cts_normdata_dc.xml"));
		convert(EAmplifierType.AC, inputPath.resolve(REF_DIRECTORY), inputPath.resolve(TOLERANCE_AC_DIRECTORY), outputPath.resolve("cts_normdata_ac.xml"));
	}
	
	private void convert(EAmplifierType amplifierType, Path refInput, Path tolInput, Path outputFile) throws IOException {
		// One result is built per waveform constant, so every waveform needs a CSV file in both
		// directories or readAllLines throws.
		List<CTSRecordingResult> testData = new ArrayList<>(ECTSNormData.values().length);
		for(ECTSNormData type:ECTSNormData.values()) {
			testData.add(parseData(amplifierType, type, refInput, tolInput));
		}
		new CTSReferenceDataWriter().writeRefData(new CTSTestResults(testData), outputFile);
	}
	
	private CTSRecordingResult parseData(EAmplifierType amplifierType, ECTSNormData type, Path refInputDir, Path tolInputDir) throws IOException {
		List<String> referenceContent = Files.readAllLines(refInputDir.resolve(type.name() + FILE_SUFFIX));
		List<String> toleranceContent = Files.readAllLines(tolInputDir.resolve(type.name() + FILE_SUFFIX));
		
		// The reference and tolerance files are parsed with the same prefixes, so both must
		// contain every labelled row.
		Set<NormTestMeasurement> globalMeasurements = parseGlobalMeasurements(referenceContent, toleranceContent);
		Set<NormTestMeasurementSet> leadMeasurements = parseLeadMeasurements(referenceContent, toleranceContent);
		
		return new CTSRecordingResult(type, globalMeasurements, leadMeasurements, amplifierType);
	}
	
	/**
	 * All four globals are parsed as whole numbers and stored without scaling.
	 */
	private Set<NormTestMeasurement> parseGlobalMeasurements(List<String> referenceContent, List<String> toleranceContent) {
		Set<NormTestMeasurement> globalMeasurements = new HashSet<>();
		
		int qtReference = getGlobalMeasurementValue(referenceContent, GLOBMEAS_QT);
		int qtTolerance = getGlobalMeasurementValue(toleranceContent, GLOBMEAS_QT);
		globalMeasurements.add(new NormTestMeasurement(ECalculatedSignal.QT, qtReference, qtTolerance));
		
		int pDurReference = getGlobalMeasurementValue(referenceContent, GLOBMEAS_P_DUR);
		int pDurTolerance = getGlobalMeasurementValue(toleranceContent, GLOBMEAS_P_DUR);
		globalMeasurements.add(new NormTestMeasurement(ECalculatedSignal.P_DUR, pDurReference, pDurTolerance));
		
		int pqReference = getGlobalMeasurementValue(referenceContent, GLOBMEAS_PQ);
		int pqTolerance = getGlobalMeasurementValue(toleranceContent, GLOBMEAS_PQ);
		globalMeasurements.add(new NormTestMeasurement(ECalculatedSignal.PQ, pqReference, pqTolerance));
		
		int qrsReference = getGlobalMeasurementValue(referenceContent, GLOBMEAS_QRS);
		int qrsTolerance = getGlobalMeasurementValue(toleranceContent, GLOBMEAS_QRS);
		globalMeasurements.add(new NormTestMeasurement(ECalculatedSignal.QRS, qrsReference, qrsTolerance));
		
		return globalMeasurements;
	}
	
	/**
	 * The first line starting with the prefix is used, and its last ';'-separated field is parsed
	 * as an int. For example, "QT:;;412" gives 412. Because String.split drops trailing empty
	 * fields, a line ending in ';' still yields its last non-empty field. A non-integer there
	 * throws NumberFormatException.
	 */
	private int getGlobalMeasurementValue(List<String> lines, String prefix) {
		String value = getLine(lines, prefix);
		String[] values = value.split(";");
		return Integer.parseInt(values[values.length - 1]);
	}
	
	/**
	 * Amplitude rows are multiplied by 1000 and duration rows are not. ST_Amplitude is filled from
	 * the J-Ampl row. P and T each merge a positive and a negative row into one signed value per
	 * lead.
	 */
	private Set<NormTestMeasurementSet> parseLeadMeasurements(List<String> referenceContent, List<String> toleranceContent) {
		Set<NormTestMeasurementSet> leadMeasurements = new HashSet<>();
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.P_Amplitude, 
				getLeadMeasurementValuesNonNull(referenceContent, LEADMEAS_PPOS_AMPL, LEADMEAS_PNEG_AMPL, true),
				getLeadMeasurementValuesNonNull(toleranceContent, LEADMEAS_PPOS_AMPL, LEADMEAS_PNEG_AMPL, true)
			)
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.Q_Duration, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_Q_DUR, false),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_Q_DUR, false)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.Q_Amplitude, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_Q_AMPL, true),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_Q_AMPL, true)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.R_Duration, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_R_DUR, false),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_R_DUR, false)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.R_Amplitude, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_R_AMPL, true),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_R_AMPL, true)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.S_Duration, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_S_DUR, false),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_S_DUR, false)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.S_Amplitude, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_S_AMPL, true),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_S_AMPL, true)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.ST_Amplitude, 
				getLeadMeasurementValues(referenceContent, LEADMEAS_J_AMPL, true),
				getLeadMeasurementValues(toleranceContent, LEADMEAS_J_AMPL, true)
			)			
		);
		leadMeasurements.add(
			buildMeasurementSet(ECTSMeasurement.T_Amplitude, 
				getLeadMeasurementValuesNonNull(referenceContent, LEADMEAS_TPOS_AMPL, LEADMEAS_TNEG_AMPL, true),
				getLeadMeasurementValuesNonNull(toleranceContent, LEADMEAS_TPOS_AMPL, LEADMEAS_TNEG_AMPL, true)
			)			
		);
		
		return leadMeasurements;
	}
	
	/**
	 * Each value array needs at least twelve entries, or indexing past its end throws. Entries
	 * beyond twelve are ignored.
	 */
	private NormTestMeasurementSet buildMeasurementSet(ECTSMeasurement type, double[] referenceValues, double[] toleranceValues) {
		Set<NormTestMeasurement> measurements = new HashSet<>();
		for(int idx = 0; idx < LEAD_ORDER.length; idx++) {
			measurements.add(
					new NormTestMeasurement(LEAD_ORDER[idx], referenceValues[idx], toleranceValues[idx])
			);
		}
		return new NormTestMeasurementSet(type, measurements);
	}
	
	/**
	 * For each lead, the value with the larger magnitude is kept. For example, PPos 150.0 and PNeg
	 * -200.0 give -200.0. On equal magnitudes the second prefix's value wins. The second row must
	 * have at least as many values as the first.
	 */
	private double[] getLeadMeasurementValuesNonNull(List<String> lines, String prefix1, String prefix2, boolean scale) {
		double[] values1 = getLeadMeasurementValues(lines, prefix1, scale);
		double[] values2 = getLeadMeasurementValues(lines, prefix2, scale);
		double[] result = new double[values1.length];
		for(int idx = 0; idx < values1.length; idx++) {
			result[idx] = Math.abs(values1[idx]) > Math.abs(values2[idx]) ? values1[idx] : values2[idx];
		}
		return result;
	}
	
	/**
	 * The first field is the row label and is skipped. Every following field is parsed as a
	 * double, and scaled when scale is set. For example, "R-Ampl;1.2;0.5" becomes 1200.0 and
	 * 500.0. An empty field between separators fails to parse.
	 */
	private double[] getLeadMeasurementValues(List<String> lines, String prefix, boolean scale) {
		String value = getLine(lines, prefix);
		String[] parts = value.split(";");
		double[] values = new double[parts.length - 1];
		for(int idx = 0; idx < values.length; idx++) {
			values[idx] = Double.parseDouble(parts[idx+1]) * (scale ? 1000 : 1);
		}
		return values;
	}
	
	/**
	 * Returns the first matching line in file order. A missing label throws NoSuchElementException
	 * naming the prefix.
	 */
	private String getLine(List<String> lines, String prefix) {
		for(String line:lines) {
			if(line.startsWith(prefix)) {
				return line;
			}
		}
		throw new NoSuchElementException(String.format("No content line with prefix '%s' found", prefix));
	}
	
}
