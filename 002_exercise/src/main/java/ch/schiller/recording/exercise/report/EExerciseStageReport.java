/*
 * Lists the rhythm-strip report choices for exercise stages. Each enabled constant maps to a
 * report format that is created on first request and then kept in the constant; Disabled has no
 * key and so no format.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.reporting.IReportFormat;

import java.util.Locale;

/**
 * This enum lists all valid report formats for rhythm-strips captured during the exercise
 * 
 */
public enum EExerciseStageReport {
	
	Disabled(null), //maps to null for disabled
	LastStepRhythm2x6_25mm("LAST_STEP_RHYTHM_5S_25MMS_1PAGE"),
	LastStepRhythm1x6_50mm_2p("LAST_STEP_RHYTHM_5S_50MMS_2PAGE"),
	LastStepRhythm1x12_25mm("LAST_STEP_RHYTHM_10S_25MMS_1PAGE"),
	;
	
	private final String reportKey;
	private IReportFormat reportFormat;
	
	EExerciseStageReport(String reportKey){
		this.reportKey = reportKey;
	}

	public IReportFormat getReportFormat(){
		// Disabled keeps returning null here; every other constant builds its format once and
		// reuses it afterwards.
		if(reportFormat==null && reportKey!=null){
			switch(reportKey){
			case "LAST_STEP_RHYTHM_5S_25MMS_1PAGE":
				reportFormat = new Report_LAST_STEP_RHYTHM_5S_25MMS_1PAGE();
				break;
			case "LAST_STEP_RHYTHM_5S_50MMS_2PAGE":
				reportFormat = new Report_LAST_STEP_RHYTHM_5S_50MMS_2PAGE();
				break;
			case "LAST_STEP_RHYTHM_10S_25MMS_1PAGE":
				reportFormat = new Report_LAST_STEP_RHYTHM_10S_25MMS_1PAGE();
				break;
			// A new constant whose key has no case here fails with this exception on its first
			// use.
			default: 
				throw new IllegalStateException(String.format("No report format for key [%s] found", reportKey));
			}
		}
		
		return reportFormat;
	}

	public String getDisplayName() {
		// Handled before getReportFormat because Disabled has no format to ask for a name.
		if (this == Disabled)
			return I18N.translate(EExerciseStageReport.class, "EExerciseStageReport.Disabled");
		return getReportFormat().getDisplayName(Locale.getDefault());
	}

}
