/*
 * Holds the signal averaged ECG data of one recording for report building, in final fields set
 * once by either constructor. The field-wise constructor takes its values as given. The SaEcgData
 * constructor clones the recording and passes the other values straight through. isSimulationMode
 * derives a flag from the first state word of the filtered samples.
 */
package ch.schiller.recording.saecg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

public class SaEcgReportModel implements ISaEcgReportModel {

   private final Recording recording;
   private final ELeadConfiguration leadConfig;
   private final ESaMasterlead masterlead;
   private final ESaPolarity polarity;
   private final IImmutableSampleList2D averageData;
   private final IImmutableSampleList2D filteredData;
   private final IImmutableMeasurementSet measurements;

   /**
    * No argument is checked, so any of them may be null and is then returned as is by its getter.
    */
   public SaEcgReportModel(
         Recording recording,
         ELeadConfiguration leadConfig,
         ESaMasterlead masterlead,
         ESaPolarity polarity,
         IImmutableSampleList2D averageData,
         IImmutableSampleList2D filteredData,
         IImmutableMeasurementSet measurements) {

      this.recording = recording;
      this.leadConfig = leadConfig;
      this.masterlead = masterlead;
      this.polarity = polarity;
      this.averageData = averageData;
      this.filteredData = filteredData;
      this.measurements = measurements;
   }

   public SaEcgReportModel(SaEcgData saEcgData) {
      // Only the recording is cloned; the other values are used exactly as saEcgData returns them.
      this(
            saEcgData.getRecording().clone(),
            saEcgData.getLeadConfig(),
            saEcgData.getMasterlead(),
            saEcgData.getPolarity(),
            saEcgData.getAverageSampleList(),
            saEcgData.getFilteredSampleList(),
            saEcgData.getMeasurementMap());
   }

   @Override
   public IImmutableSampleList2D getAverageSampleList() {
      return averageData;
   }

   @Override
   public IImmutableSampleList2D getFilteredSampleList() {
      return filteredData;
   }

   @Override
   public ESaMasterlead getMasterlead() {
      return masterlead;
   }

   @Override
   public ESaPolarity getPolarity() {
      return polarity;
   }

   @Override
   public IMeasurementSet getMeasurementSet() {
      return measurements;
   }

   @Override
   public Recording getRecording() {
      return recording;
   }

   @Override
   public ELeadConfiguration getLeadConfiguration() {
      return leadConfig;
   }

   /**
    * Returns false when no filtered data exists. For example, a first state of 0x85 leaves 0x80
    * after masking and gives true, while 0x7F masks to 0 and gives false.
    */
   @Override
   public boolean isSimulationMode() {
      // any state bit above the lowest seven of the first sample marks simulation
      return filteredData != null ? (filteredData.getState(0, 0) & ~0x7F) != 0 : false;
   }

}
