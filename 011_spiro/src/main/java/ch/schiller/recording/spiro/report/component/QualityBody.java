/*
 * Draws one line of session quality grades after a bold title, one grade for a pre step and one
 * for a post step, each looked up with SpirometryUtils in the report's event list. A grade is
 * shown only if dataType includes its phase (PrePost covers both) and the grade is not Undefined.
 * If neither qualifies, draw returns without writing anything. Pre and post grades use SpiroBody's
 * pre and post colours.
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;

/*
 * ATS/ERS Quality Grade Component
 */
public final class QualityBody extends AbstractReportComponent {

	/**
	 * Step types passed to SpirometryUtils.getQualityGrade to pick which grade to read.
	 */
	private final ESpirometryStepType preStepType;
	private final ESpirometryStepType postStepType;
	private final ESpirometryDataType dataType;


	public QualityBody(final ReportConfig config,
			final ESpirometryDataType dataType,
			final ESpirometryStepType preStepType,
			final ESpirometryStepType postStepType) {
		super(config, 0, 0, 270, 150);
		this.preStepType = preStepType;
		this.postStepType = postStepType;
		this.dataType = dataType;
	}

	@Override
	public void draw(final IGraphicsContext context,
			final ReportData reportData) throws IOException {

		// The report's recording data must implement ISpiroReportModel, or this cast fails.
		final ISpiroReportModel recordingData = (ISpiroReportModel) reportData.getRecordingData();

		final ESpirometryQualityGrade preQualityGrade = SpirometryUtils
				.getQualityGrade(recordingData.getEventList(), preStepType);
		final ESpirometryQualityGrade postQualityGrade = SpirometryUtils
				.getQualityGrade(recordingData.getEventList(), postStepType);

		boolean showPreQuality = (dataType == ESpirometryDataType.PrePost || dataType == ESpirometryDataType.Pre) 
				&& preQualityGrade != ESpirometryQualityGrade.Undefined;
		final boolean showPostQuality = (dataType == ESpirometryDataType.PrePost || dataType == ESpirometryDataType.Post) 
				&& postQualityGrade != ESpirometryQualityGrade.Undefined;
		
		// Returning before beginText means no title is drawn when there is no grade to show.
		if (!showPreQuality && !showPostQuality) {
			return;
		}

		
		context.beginText();
		context.setNonstrokingColor(SpiroBody.COLOR_OTHER);
		context.setTextMatrix(getAbsX()+105, getAbsY()+5);
		context.setLeading(12.8f);
		context.setFont(EFontType.BOLD, 8);
		context.showText(I18N.translate(QualityBody.class,
				"sessionquality.text", getConfig().getLocale()), 29);
		// Plain font for the grades; the title above is bold.
		context.setFont(EFontType.PLAIN, 8);
		
		// offset of the first grade from the title
		int offsetStart = 30; 

		
		if (showPreQuality) {
			context.newLineAtOffset(offsetStart, 0);
			context.setNonstrokingColor(SpiroBody.COLOR_PRE);
			context.showText("PRE: " + preQualityGrade);
			// a following POST grade is placed after the PRE grade
			offsetStart = 15;
		}
		if (showPostQuality) {
			context.newLineAtOffset(offsetStart, 0);
			context.setNonstrokingColor(SpiroBody.COLOR_POST);
			context.showText("POST: " + postQualityGrade);
		}

		context.endText();
	}
}
