/*
 * Supplies, per index, a filtered 10 second rhythm and its average beats. The rhythm10s components
 * cast the report model to this type and draw nothing for a null result.
 */
package ch.schiller.reporting.component.rhythm10s;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IReportDataModel;

/** A report model with 10 second rhythms and their average beats, by index (for example the exercise step). */
public interface IRhythm10sReportModel extends IReportDataModel {

    IImmutableSampleList2D getFilteredRhythm10sSampleList(Integer index);

    IImmutableSampleList2D getAverage10sSampleList(Integer index);
}
