/*
 * Builds the statistics for one measurement type. For every norm waveform and each of the twelve
 * standard leads, it counts how many of the given tests produced a valid result, and it stores
 * that count beside the total test count in one row per waveform. fillData walks waveforms, then
 * leads, and asks getSuccessCount for each count. Each call appends rows, so calling it twice
 * duplicates them.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Data container for a single statistics table.
 */
public final class ReportCTSStatisticsTable {

    private final ECTSMeasurement measurementType;
    /**
     * Rows follow ECTSNormData.values() order. The getter hands out this same list.
     */
    private final List<ReportCTSStatisticsTableRow> tableRows = new ArrayList<>();

    /**
     * Constructor with required data.
     * @param tableType which 'table' to display?
     */
    public ReportCTSStatisticsTable(ECTSMeasurement tableType) {
        measurementType = tableType;
    }

    public List<ReportCTSStatisticsTableRow> getTableRows() {
        return tableRows;
    }

    public ECTSMeasurement getTableType() {
        return measurementType;
    }

    public void fillData(List<CTSTestResults> tests) {

        for (ECTSNormData normData : ECTSNormData.values()) {

            ReportCTSStatisticsTableRow row = new ReportCTSStatisticsTableRow(normData);

            for (ISignal signal : new ISignal[] {EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
                EECGSignal. ECG_aVR, EECGSignal. ECG_aVL, EECGSignal. ECG_aVF, EECGSignal. ECG_V1, EECGSignal. ECG_V2,
                EECGSignal. ECG_V3, EECGSignal. ECG_V4, EECGSignal. ECG_V5, EECGSignal. ECG_V6}) {
                    int resultsValid = getSuccessCount(tests, normData, signal);
                    // The total is always tests.size(), so a test without data for this waveform
                    // counts as not succeeded. For example, with three tests where one lacks data
                    // and two are valid, the row shows 2 / 3.
                    row.addColumn(signal, resultsValid, tests.size());

            }

            tableRows.add(row);


        }
    }

    private int getSuccessCount(List<CTSTestResults> tests, ECTSNormData normData, ISignal signal) {

        int success = 0;
        for (int testIdx = 0; testIdx < tests.size(); testIdx++) {
            CTSTestResults test = tests.get(testIdx);

            // get waveform for current data type
            CTSRecordingResult dataForWaveForm = test.getDataForWaveForm(normData);
            // get the measurement set for the current measurement
            if (dataForWaveForm != null) {
                // The table's fixed measurement type chooses which lead measurement set is
                // checked.
                NormTestMeasurementSet measValue = dataForWaveForm.getNormLeadMeasurementMap(measurementType);

                // get the norm measurement for the current signal type
                if (measValue.getNormMeasurement(signal).isResultValid()) {
                    success++;
                }

            }
        }
        // An empty test list yields zero.
        return success;
    }

}
