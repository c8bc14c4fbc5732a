/*
 * Holds the data a rhythm ECG report reads: the recording, its lead configuration, the rhythm
 * samples, the trend sample lists and the event list. Both constructors store the given references
 * as they are. The second constructor takes every value from a RestingRhythmEcgData, and the
 * getters hand the references back unchanged.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.Recording;

import java.util.List;

public final class RhythmEcgReportModel implements IRhythmEcgReportModel {

  private final ELeadConfiguration leadConfig;
  private final IImmutableSampleList2D rhythms;
  private final List<IImmutableSampleList2D> trends;
  private final IEventList eventList;
  private final Recording recording;

  public RhythmEcgReportModel(final Recording recording, final ELeadConfiguration leadConfig, final IImmutableSampleList2D rhythms,
    final List<IImmutableSampleList2D> trends, final IEventList eventList) {
    this.recording = recording;
    this.eventList = eventList;
    this.leadConfig = leadConfig;
    this.rhythms = rhythms;
    this.trends = trends;
  }

  /**
   * Convenience constructor using filtered rhythm and trend data.
   */
  public RhythmEcgReportModel(final RestingRhythmEcgData filteredRestingRhythmData) {
    // The rhythm list taken here is what getFilteredRhythmSampleList later returns.
    this(filteredRestingRhythmData.getRecording(), filteredRestingRhythmData.getLeadConfig(), filteredRestingRhythmData.getRhythmSampleList(),
      filteredRestingRhythmData.getTrendSampleLists(), filteredRestingRhythmData.getLatestEventList());
  }

  @Override
  public IImmutableSampleList2D getFilteredRhythmSampleList() {
    return rhythms;
  }

  @Override
  public List<IImmutableSampleList2D> getTrendSampleLists() {
    return trends;
  }

  @Override
  public IEventList getEventList() {
    return eventList;
  }

  @Override
  public Recording getRecording() {
    return recording;
  }

  @Override
  public ELeadConfiguration getLeadConfiguration() {
    return leadConfig;
  }

  // Any state bit above the lower seven marks simulated data
  public boolean isSimulationMode() {
    // Only getState(0, 0) is checked, and a null rhythm list gives false. A state of 0x80 masks to
    // 0x80 and gives true, while 0x7F masks to 0 and gives false.
    return rhythms != null ?  (rhythms.getState(0, 0) & ~0x7F) != 0 : false;
  }

}
