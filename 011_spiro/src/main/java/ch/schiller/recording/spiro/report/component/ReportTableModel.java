package ch.schiller.recording.spiro.report.component;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.recording.spiro.ESpirometryColumnType;
import ch.schiller.recording.spiro.SpirometryDataProvider;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 
 * Abstraction of rendered / displayed report page: contains an ordered Set of
 * ECG Signals and a HashMap of ResultColumn/Value pairs which are rendered into
 * the PDF Page.
 * 
 * 
 */
public final class ReportTableModel {

	// Ordered Set of ECG Signals to be rendered
	private final Map<ENumericSignal, EUnit> signals;
	// backing data store: ResultColumn/Signal/Value
	private final Map<ESpirometryColumnType, Map<ENumericSignal, Float>> model;
	// Data Provider where to get Pre / Post trial data from
	private final SpirometryDataProvider dataProvider;

	public ReportTableModel(
			final Map<ENumericSignal, EUnit> signals,
			final SpirometryDataProvider dataProvider) {
		// This copy keeps the caller's signal order and is not affected by later changes to the
		// caller's map.
		this.signals = new LinkedHashMap<>(signals);

		this.dataProvider = dataProvider;

		// init the model, element count is determined by number of
		// ResultColumns
		model = new HashMap<>(ESpirometryColumnType.values().length);

		// init all values for every result column to null
		for (final ESpirometryColumnType columnType : EnumSet
				.of(ESpirometryColumnType.Ref, ESpirometryColumnType.Pre,
						ESpirometryColumnType.LLN,
						ESpirometryColumnType.PrePercent,
						ESpirometryColumnType.Post,
						ESpirometryColumnType.PostPercent,
						ESpirometryColumnType.Pre, ESpirometryColumnType.Diff,
						ESpirometryColumnType.PreZScore,
						ESpirometryColumnType.PostZScore)) {
			// Each column gets a map holding every signal with a null value. getAllValues
			// therefore lists all signals in order, with null where no finite value was filled.
			model.put(columnType, initValueMap(signals));
		}
	}

	/**
	 * fill the pre-measurements in the calc model
	 */
	public void fillPreTrials() {
		final List<ESpirometryColumnType> trials = Arrays.asList(
				ESpirometryColumnType.PreTrial1,
				ESpirometryColumnType.PreTrial2,
				ESpirometryColumnType.PreTrial3,
				ESpirometryColumnType.PreTrial4,
				ESpirometryColumnType.PreTrial5);
		for (final ENumericSignal signal : getSignals().keySet()) {
			// At most five trials are read even if the provider reports more. For example, with a
			// count of 7, trials 6 and 7 are ignored.
			for (int trialIdx = 0; trialIdx < dataProvider.getPreTrialCount()
					&& trialIdx < trials.size(); trialIdx++) {
				// Trial columns get a map only when a trial with that index exists. Until then,
				// getAllValues for that column returns null instead of a map.
				if (Objects.isNull(model.get(trials.get(trialIdx)))) {
					// init PreTrialx map if needed
					model.put(trials.get(trialIdx), initValueMap(signals));
				}
				final float trialValue = dataProvider.getPreTrialValue(signal,
						trialIdx);
				// NaN and infinite values are skipped, so the cell keeps its null.
				if (Float.isFinite(trialValue)) {
					addValue(trials.get(trialIdx), signal, trialValue);
				}
			}
		}
	}

	/**
	 * fill the post-measurements in the calc model
	 */
	public void fillPostTrials() {
		final List<ESpirometryColumnType> trials = Arrays.asList(
				ESpirometryColumnType.PostTrial1,
				ESpirometryColumnType.PostTrial2,
				ESpirometryColumnType.PostTrial3,
				ESpirometryColumnType.PostTrial4,
				ESpirometryColumnType.PostTrial5);
		for (final ENumericSignal signal : getSignals().keySet()) {
			for (int trialIdx = 0; trialIdx < dataProvider.getPostTrialCount()
					&& trialIdx < trials.size(); trialIdx++) {
				// Same limits as for the pre trials: at most five columns, created only on demand.
				if (Objects.isNull(model.get(trials.get(trialIdx)))) {
					// init PostTrialx map if needed
					model.put(trials.get(trialIdx), initValueMap(signals));
				}
				final float trialValue = dataProvider.getPostTrialValue(signal,
						trialIdx);
				if (Float.isFinite(trialValue)) {
					addValue(trials.get(trialIdx), signal, trialValue);
				}
			}
		}
	}

	public void fillReferenceValues() {
		for (final ENumericSignal signal : getSignals().keySet()) {
			final float reference = dataProvider.getReference(signal);
			if (Float.isFinite(reference)) {
				addValue(ESpirometryColumnType.Ref, signal, reference);
			}
		}
	}

	public void fillLLNValues() {
		for (final ENumericSignal signal : getSignals().keySet()) {
			final float reference = dataProvider.getLowerLimit(signal);
			if (Float.isFinite(reference)) {
				addValue(ESpirometryColumnType.LLN, signal, reference);
			}
		}
	}

	/**
	 * fill best pre / post values
	 */
	public void fillBestValues() {
		// fill BEST_PRE / POST values
		for (final ENumericSignal signal : getSignals().keySet()) {
			// fill best pre values
			final float bestPre = dataProvider.getBestPre(signal);
			if (Float.isFinite(bestPre)) {
				addValue(ESpirometryColumnType.Pre, signal, bestPre);
				// calculate and fill best_pre_percent value
				final float bestToRefRatio = dataProvider
						.getBestPreToRefRatio(signal);
				// A percentage is stored only when the best value itself is finite. Otherwise
				// PrePercent stays null even if the provider has a ratio.
				if (Float.isFinite(bestToRefRatio)) {
					addValue(ESpirometryColumnType.PrePercent, signal,
							bestToRefRatio);
				}
			}
			// fill best post values
			final float bestPost = dataProvider.getBestPost(signal);
			if (Float.isFinite(bestPost)) {
				addValue(ESpirometryColumnType.Post, signal, bestPost);
				// calculate and fill best_post_percent value
				final float bestPostRatio = dataProvider
						.getBestPostToRefRatio(signal);
				// PostPercent follows the same rule as PrePercent: it is filled only when the best
				// post value is finite.
				if (Float.isFinite(bestPostRatio)) {
					addValue(ESpirometryColumnType.PostPercent, signal,
							bestPostRatio);
				}
			}
		}
	}

	/**
	 * fill diff column
	 */
	public void fillDiffValues() {
		// fill diff percent values
		for (final ENumericSignal signal : getSignals().keySet()) {
			final float ratio = dataProvider.calcPrePostRatio(signal);
			if (Float.isFinite(ratio)) {
				addValue(ESpirometryColumnType.Diff, signal, ratio);
			}
		}
	}

	/**
	 * fill Z-Score column
	 */
	public void fillPreZScoreValues() {
		// fill pre z-score values
		for (final ENumericSignal signal : getSignals().keySet()) {
			final float ratio = dataProvider.getBestPreZScore(signal);
			if (Float.isFinite(ratio)) {
				addValue(ESpirometryColumnType.PreZScore, signal, ratio);
			}
		}
	}

	/**
	 * fill Z-Score column
	 */
	public void fillPostZScoreValues() {
		// fill post z-score values
		for (final ENumericSignal signal : getSignals().keySet()) {
			final float ratio = dataProvider.getBestPostZScore(signal);
			if (Float.isFinite(ratio)) {
				addValue(ESpirometryColumnType.PostZScore, signal, ratio);
			}
		}
	}

	/**
	 * set a value in the table model
	 * 
	 * @param spirometryColumnType
	 *            a spirometry measurement type
	 * @param signal
	 *            an ECG signal
	 * @param value
	 *            a number value
	 */

	public void addValue(final ESpirometryColumnType spirometryColumnType,
			final ENumericSignal signal, final Float value) {
		// The column must already have a map: one of those set up in the constructor, or a trial
		// column after its fill call created it. The value replaces any earlier value for that
		// signal.
		model.get(spirometryColumnType).put(signal, value);
	}

	/**
	 * get all values which belong to a measurement column (pre, post,
	 * post_percent...)
	 */
	public Map<ENumericSignal, Float> getAllValues(
			final ESpirometryColumnType spirometryColumnType) {
		// The returned map is the stored map itself, so values added later show up in it.
		return model.get(spirometryColumnType);
	}

	/**
	 * get all signals present in the model
	 */
	public Map<ENumericSignal, EUnit> getSignals() {
		return signals;
	}

	/**
	 * initialize a signal value map
	 */
	private Map<ENumericSignal, Float> initValueMap(
			final Map<ENumericSignal, EUnit> signals) {
		final Map<ENumericSignal, Float> valueMap = new LinkedHashMap<>(
				signals.size());
		for (final ENumericSignal signal : signals.keySet()) {
			valueMap.put(signal, null);
		}
		return valueMap;
	}

}
