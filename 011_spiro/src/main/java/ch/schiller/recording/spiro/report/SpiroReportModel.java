/*
 * Holds the data that spirometry report components read: the recording, the event list, reference
 * and lower-limit measurement sets, and up to six optional steps (FVC, SVC and MVV, each pre and
 * post). The fields are set once in the constructor and only read afterwards. Absent steps are
 * stored as empty Optionals, so callers test presence instead of checking for null.
 * isSimulationMode reads a state word from the first present step to tell whether the data came
 * from simulation.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.Recording;

import java.util.Optional;

public class SpiroReportModel implements ISpiroReportModel
{
	private final Recording	recording;
	private final IEventList eventList;
	private final IImmutableMeasurementSet referenceMeasurements;
	private final IImmutableMeasurementSet lowerLimitMeasurements;
	/**
	 * Each step field is empty when the matching step was not recorded or supplied; the six fields
	 * follow the same rule.
	 */
	private final Optional<SpirometryData.SpirometryStep> preFVC;
	private final Optional<SpirometryData.SpirometryStep> postFVC;
	private final Optional<SpirometryData.SpirometryStep> preSVC;
	private final Optional<SpirometryData.SpirometryStep> postSVC;
	private final Optional<SpirometryData.SpirometryStep> preMVV;
	private final Optional<SpirometryData.SpirometryStep> postMVV;

	/**
	 * The four leading references are stored as given, without null checks; only the step
	 * arguments may be null and are wrapped.
	 */
	public SpiroReportModel(Recording recording,
							IEventList eventList,
							IImmutableMeasurementSet referenceMeasurements,
							IImmutableMeasurementSet lowerLimitMeasurements,
							SpirometryData.SpirometryStep preFvc,
							SpirometryData.SpirometryStep postFvc,
							SpirometryData.SpirometryStep preSvc,
							SpirometryData.SpirometryStep postSvc,
							SpirometryData.SpirometryStep preMvv,
							SpirometryData.SpirometryStep postMvv)
	{
		this.recording = recording;
		this.eventList = eventList;
		this.referenceMeasurements = referenceMeasurements;
		this.lowerLimitMeasurements = lowerLimitMeasurements;
		this.preFVC = Optional.ofNullable(preFvc);
		this.postFVC = Optional.ofNullable(postFvc);
		this.preSVC = Optional.ofNullable(preSvc);
		this.postSVC = Optional.ofNullable(postSvc);
		this.preMVV = Optional.ofNullable(preMvv);
		this.postMVV = Optional.ofNullable(postMvv);
	}

	/**
	 * The recording is cloned, while the event list and measurement maps are passed by reference.
	 * A step type missing from the step map yields null from get, which becomes an empty Optional.
	 */
	public SpiroReportModel(SpirometryData data)
	{
		this(data.getRecording().clone(), data.getEventList(), data.getPredictedMap(), data.getLowerLimitMap(),
				data.getStepMap().get(ESpirometryStepType.Pre_FVC),
				data.getStepMap().get(ESpirometryStepType.Post_FVC),
				data.getStepMap().get(ESpirometryStepType.Pre_SVC),
				data.getStepMap().get(ESpirometryStepType.Post_SVC),
				data.getStepMap().get(ESpirometryStepType.Pre_MVV),
				data.getStepMap().get(ESpirometryStepType.Post_MVV));
	}

	@Override
	public IEventList getEventList()
	{
		return eventList;
	}

	@Override
	public IImmutableMeasurementSet getReferenceMeasurements()
	{
		return referenceMeasurements;
	}

	@Override
	public IImmutableMeasurementSet getLowerLimitMeasurements()
	{
		return lowerLimitMeasurements;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPreFVC()
	{
		return preFVC;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPostFVC()
	{
		return postFVC;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPreSVC()
	{
		return preSVC;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPostSVC()
	{
		return postSVC;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPreMVV()
	{
		return preMVV;
	}

	@Override
	public Optional<SpirometryData.SpirometryStep> getPostMVV()
	{
		return postMVV;
	}

	public Recording getRecording()
	{
		return recording;
	}

	@Override
	public ELeadConfiguration getLeadConfiguration()
	{
		// Spirometry data has no ECG leads, so a fixed UNDEFINED value is returned.
		return ELeadConfiguration.UNDEFINED;
	}

	@Override
	public boolean isSimulationMode()
	{
		// the first present step decides: state bits above the lowest 7 bits indicate simulation mode
		if (preFVC.isPresent()) {
			// Only the first sample list's state at (0, 0) is read; an empty sample list makes
			// get(0) throw. For example, state 0x7F masks to 0 and gives false, while 0x80
			// survives the mask and gives true.
			return (preFVC.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		if (postFVC.isPresent()) {
			return (postFVC.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		if (preSVC.isPresent()) {
			return (preSVC.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		if (postSVC.isPresent()) {
			return (postSVC.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		if (preMVV.isPresent()) {
			return (preMVV.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		if (postMVV.isPresent()) {
			return (postMVV.get().getSampleLists().get(0).getState(0, 0) & ~0x0000007F) != 0;
		}
		// With no step present there is no state to inspect, so normal mode is assumed.
		return false;
	}

}
