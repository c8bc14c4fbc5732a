/*
 * Read-only view of a spirometry recording used by the report formats. It exposes the recording's
 * events, its reference and lower-limit measurements, and the pre and post FVC, SVC and MVV steps.
 * The FVC formats call isPresent on these Optionals to decide whether they apply to the data.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.reporting.IReportDataModel;

import java.util.Optional;

public interface ISpiroReportModel extends IReportDataModel {

    public IEventList getEventList();

    public IImmutableMeasurementSet getReferenceMeasurements();

    public IImmutableMeasurementSet getLowerLimitMeasurements();

    public Optional<SpirometryData.SpirometryStep> getPreFVC();

    public Optional<SpirometryData.SpirometryStep> getPostFVC();

    public Optional<SpirometryData.SpirometryStep> getPreSVC();

    public Optional<SpirometryData.SpirometryStep> getPostSVC();

    public Optional<SpirometryData.SpirometryStep> getPreMVV();

    public Optional<SpirometryData.SpirometryStep> getPostMVV();

}
