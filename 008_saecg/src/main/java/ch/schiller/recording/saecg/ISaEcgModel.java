package ch.schiller.recording.saecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.beans.property.ObjectProperty;

/**
 *
 * Diese Schnittstelle definiert die notwendigen Property-Methoden für ein
 * Abstraktionsobjekt, welches SA-ECG-Daten verarbeiten kann.
 *
 *
 */
public interface ISaEcgModel extends IPatientModel, IVisitModel, IRecordingModel, IInterpretationEditorModel, WorkflowDataModel, IDirtySupport {

	/**
	 * Lead configuration the recording was made with; SaEcgDataController.updateDataModel copies
	 * its own value here.
	 */
	public ObjectProperty<ELeadConfiguration> leadConfigProperty();

	/**
	 * Masterlead as reported by the signal processor; SaEcgDataProvider.getCorrelationAsString
	 * joins its translation with the polarity's.
	 */
	public ObjectProperty<ESaMasterlead> masterleadProperty();

	/**
	 * Polarity text is only appended to the correlation string when its translation is not empty.
	 */
	public ObjectProperty<ESaPolarity> polarityProperty();

	/**
	 * Reference, average and filtered lists are immutable snapshots taken over from the acquire
	 * model once recording has stopped.
	 */
	public ObjectProperty<IImmutableSampleList2D> referenceDataProperty();

	public ObjectProperty<IImmutableSampleList2D> averageDataProperty();

	public ObjectProperty<IImmutableSampleList2D> filteredDataProperty();

	/**
	 * Source of the numeric SA-ECG values (HR, QRS, LAS, RMS, noise) that SaEcgDataProvider
	 * converts and formats.
	 */
	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty();


	/**
	 *<p Description="de">
	 * Füllt das Abstraktionsobjekt mit Daten, welche in der übergebenen
	 * SA-ECG-Struktur enthalten sind.
	 *</p>
	 *
	 * @param data
	 */
	public void fillModelWithSaEcgData(SaEcgData data);

	/**
	 *<p Description="de">
	 * Befüllt ein übergebenes Objekt mit den Daten, welche in
	 * diesem Abstraktionsobjekt gehalten werden.
	 *</p>
	 *
	 * @param data
	 * @return
	 */
	public SaEcgData fillSaEcgDataWithModel(SaEcgData data);

	/**
	 * Rückgabe der Amplituden-Property für den Rhythmus Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetAmplitude>
	 */
	public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty();

	/**
	 * Rückgabe der Geschwindigkeits-Property für den Rhythmus Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetSpeed>
	 */
	public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty();

	/**
	 * Rückgabe der Amplituden-Property für den Averagebeat Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetAmplitude>
	 */
	public ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty();

	/**
	 * Rückgabe der Geschwindigkeits-Property für den Averagebeat Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetSpeed>
	 */
	public ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty();

	/**
	 * Rückgabe der Amplituden-Property für den Filteredbeat Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetAmplitude>
	 */
	public ObjectProperty<EWaveWidgetAmplitude> filteredAmplitudeProperty();

	/**
	 * Rückgabe der Geschwindigkeits-Property für den Filteredbeat Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetSpeed>
	 */
	public ObjectProperty<EWaveWidgetSpeed> filteredSpeedProperty();

	/**
	 * Rückgabe der Amplituden-Property für den Filteredbeat-Vector Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetAmplitude>
	 */
	public ObjectProperty<EWaveWidgetAmplitude> magnitudeAmplitudeProperty();

	/**
	 * Rückgabe der Geschwindigkeits-Property für den Filteredbeat-Vector Abschnitt der SAECG Turn Darstellung
	 * @return ObjectProperty<EWaveWidgetSpeed>
	 */
	public ObjectProperty<EWaveWidgetSpeed> magnitudeSpeedProperty();

	/**
	 * Löscht alle Aufbnahmedaten des SA-ECG's
	 */
	public void clearRecordingData();
}
