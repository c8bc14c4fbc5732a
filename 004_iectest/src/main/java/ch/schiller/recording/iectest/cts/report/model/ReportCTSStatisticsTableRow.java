package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;

import java.util.HashMap;
import java.util.Map;

/**
 * Data container for the waveform type and it's corresponding values for all leads / measurement
 * types of a statistics table.
 */
public final class ReportCTSStatisticsTableRow {

    /**
     * State of the signal
     *   - success: all tests succeeded
     *   - warning: more than half of the tests succeeded
     *   - failed: half or fewer of the tests succeeded
     */
    public enum EState {
        SUCCESS,
        WARNING,
        FAILED
    }

    private static final class Entry {
        private final int succeeded;
        private final int overall;

        public Entry(int succeeded, int overall) {
            this.succeeded = succeeded;
            this.overall = overall;
        }

        public int getSucceeded() {
            return succeeded;
        }

        public int getOverall() {
            return overall;
        }
    }

    private final ECTSNormData ctsWaveType;
    private final Map<ISignal, Entry> successStatistics = new HashMap<>();


    public ReportCTSStatisticsTableRow(ECTSNormData ctsWaveType) {
        this.ctsWaveType = ctsWaveType;
    }


    public ECTSNormData getCtsWaveType() {
        return ctsWaveType;
    }


    /**
     * Adding the same lead again replaces its earlier counts.
     */
    public void addColumn(ISignal lead, int succeeded, int overall) {
        successStatistics.put(lead, new Entry(succeeded, overall));
    }

    /**
     * Shows "succeeded / overall", for example "3 / 5". A lead that was never added shows "N/A".
     */
    public String getFormattedValue(ISignal signal) {

        Entry entry = successStatistics.get(signal);
        if (entry != null) {
            return String.format("%d / %d", entry.getSucceeded(), entry.getOverall());
        } else {
            return "N/A";
        }
    }

    /**
     * SUCCESS only when every test succeeded, which includes 0 of 0. WARNING needs at least
     * overall / 2 + 1 with integer division: for 5 tests that is 3, and for 4 tests it is also 3,
     * so 2 of 4 is FAILED. A lead that was never added is FAILED.
     */
    public EState getState(ISignal signal) {

        Entry entry = successStatistics.get(signal);
        if (entry != null) {
            if (entry.getSucceeded() == entry.getOverall()) {
                return EState.SUCCESS;
            } else if (entry.getSucceeded() >= ((entry.getOverall() / 2) + 1)) {
                return EState.WARNING;
            } else {
                return EState.FAILED;
            }
        } else {
            return EState.FAILED;
        }
    }
}
