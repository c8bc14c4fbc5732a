package ch.schiller.recording.exercise.report.component.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for chart data classes. Stores the background sections for the curves.
 */
public abstract class AbstractChartData {

   /**
    * Sections are kept in the order they were added.
    */
   private final List<ChartStepBackground> backgroundSections;

   public AbstractChartData() {
      backgroundSections = new ArrayList<>();
   }

   /**
    * Add a background section for a chart step.
    * 
    * @param chartStepBackground the background section
    */
   public final void addBackgroundSection(ChartStepBackground chartStepBackground) {
      // Null and duplicate sections are not rejected.
      backgroundSections.add(chartStepBackground);
   }

   /**
    * Gets the background sections with start and end time and color for each step.
    * 
    * @return a list of background sections. Could be empty
    */
   public final List<ChartStepBackground> getBackgroundSections() {
      // The live list is returned, so changes made by callers affect this data object.
      return backgroundSections;
   }
}
