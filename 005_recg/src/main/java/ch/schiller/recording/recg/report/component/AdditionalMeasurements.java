/*
 * Prints a small table of derived ECG values in two side-by-side blocks: four corrected QT values
 * and the LVH voltage criteria. draw renders the QTc block and then the LVH block. Each block
 * opens one text element for the bold localized labels and a second for the plain right-aligned
 * values, both anchored at the component origin. The value rows line up with the label rows only
 * because both elements step down with the same leading and skip the same number of lines. getMeas
 * turns each measurement into a string, and a config flag decides whether the Romhilt row appears
 * in both elements of the LVH block.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Objects;

public final class AdditionalMeasurements extends AbstractReportComponent
{

   /**
    * "#" prints whole numbers for the QTc values; "#0.00" keeps a leading zero and two decimals
    * for the LVH criteria, so 0.5 prints as 0.50.
    */
   private final DecimalFormat decimalFormatInt   = new DecimalFormat("#");
   private final DecimalFormat decimalFormatFloat = new DecimalFormat("#0.00");

   private final IImmutableMeasurementSet measurementSet;

   public AdditionalMeasurements(final ReportConfig config, final IImmutableMeasurementSet measurementSet)
   {
      // Fixed placement values for the base component; every text element below starts from
      // getAbsX and getAbsY and moves only by relative offsets.
      super(config, 105, 118, 165, 30);
      this.measurementSet = measurementSet;
      // Replaces DecimalFormat's default half-even rounding, so 412.5 prints as 413 instead of
      // 412, and 0.125 prints as 0.13 instead of 0.12.
      this.decimalFormatInt.setRoundingMode(RoundingMode.HALF_UP);
      this.decimalFormatFloat.setRoundingMode(RoundingMode.HALF_UP);
   }

   @Override
   public void draw(final IGraphicsContext context, final ReportData reportData) throws IOException
   {
      drawQTC(context);
      drawLVHCriteria(context);
   }

   private void drawQTC(final IGraphicsContext context) throws IOException
   {
      // Looked up once because all four QTc values share this unit.
      final String unitQtc = I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.qtc.unit", getConfig().getLocale()); //$NON-NLS-1$
      // A text element for Formulas
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.BOLD, 8);
      // Labels start at the left edge, 27 units up from the origin. Each newLine below steps down
      // by the 9.6 leading, so the title, an empty line and four formula rows fill six line slots.
      context.newLineAtOffset(0, 27);
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.qtc.title", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.bazett.text", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.fridericia.text", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.hodges.text", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.framingham.text", getConfig().getLocale())); //$NON-NLS-1$
      context.endText();
      // A text element for Value
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
      // Values sit 35 units right of the labels at the same height. The two newLine calls skip the
      // title and the empty line, so the first value lands on the Bazett row.
      context.newLineAtOffset(35, 27);
      context.newLine();
      context.newLine();
      // Each QTc value is converted to MILLI resolution and printed as a whole number with the
      // shared unit; a missing measurement prints as a dash.
      context.showText(getMeas(this.measurementSet.get(ECalculatedSignal.QTC), EResolution.MILLI, this.decimalFormatInt, unitQtc), EReportAlign.RIGHT);
      context.newLine();
      context.showText(getMeas(this.measurementSet.get(ECalculatedSignal.QTC_FRIDERICIA), EResolution.MILLI, this.decimalFormatInt, unitQtc),
         EReportAlign.RIGHT);
      context.newLine();
      context.showText(getMeas(this.measurementSet.get(ECalculatedSignal.QTC_HODGES), EResolution.MILLI, this.decimalFormatInt, unitQtc),
         EReportAlign.RIGHT);
      context.newLine();
      context.showText(getMeas(this.measurementSet.get(ECalculatedSignal.QTC_FRAMINGHAM), EResolution.MILLI, this.decimalFormatInt, unitQtc),
         EReportAlign.RIGHT);
      context.endText();
   }

   private void drawLVHCriteria(final IGraphicsContext context) throws IOException
   {
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.BOLD, 8);
      // The LVH labels start 65 units right of the origin, beside the QTc value column.
      context.newLineAtOffset(65, 27);
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.lvh.title", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.sokolow.text", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.cornell.text", getConfig().getLocale())); //$NON-NLS-1$
      context.newLine();
      context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.lewis.text", getConfig().getLocale())); //$NON-NLS-1$
      // This check must match the one in the value element below. If only one of them changed, the
      // label and value rows would count differently and the Romhilt label would lack its value,
      // or the reverse.
      if (getConfig().isShowRomhiltEstes())
      {
         context.newLine();
         context.showText(I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.romhilt.text", getConfig().getLocale())); //$NON-NLS-1$
      }
      context.endText();
      // A text element for Value
      context.beginText();
      context.setNonstrokingColor(Color.BLACK);
      context.setTextMatrix(getAbsX(), getAbsY());
      context.setLeading(9.6f);
      context.setFont(IGraphicsContext.EFontType.PLAIN, 8);
      // Values are placed 100 units right of the origin and again skip two lines to align with the
      // Sokolow row.
      context.newLineAtOffset(100, 27);
      context.newLine();
      context.newLine();
      context.showText(
         getMeas(this.measurementSet.get(ECalculatedSignal.SOKOLOW_LYON_IDX), EResolution.MILLI, this.decimalFormatFloat,
            I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.sokolow.unit", getConfig().getLocale())), //$NON-NLS-1$
         EReportAlign.RIGHT);
      context.newLine();
      context.showText(
         getMeas(this.measurementSet.get(ECalculatedSignal.CORNELL_VOLTAGE), EResolution.MILLI, this.decimalFormatFloat,
            I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.cornell.unit", getConfig().getLocale())), //$NON-NLS-1$
         EReportAlign.RIGHT);
      context.newLine();
      context.showText(
         getMeas(this.measurementSet.get(ECalculatedSignal.LEWIS_IDX), EResolution.MILLI, this.decimalFormatFloat,
            I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.lewis.unit", getConfig().getLocale())), //$NON-NLS-1$
         EReportAlign.RIGHT);
      if (getConfig().isShowRomhiltEstes())
      {
         context.newLine();
         context.showText(
            getMeas(this.measurementSet.get(ECalculatedSignal.ROMHILT_SCORE), EResolution.NONE, this.decimalFormatFloat,
               I18N.translate(AdditionalMeasurements.class, "additionalmeasurements.romhilt.unit", getConfig().getLocale())), //$NON-NLS-1$
            EReportAlign.RIGHT);
      }
      context.endText();
   }

   /**
    * Converts the value to the requested resolution through the measurement's own factor, formats
    * it, and appends a space and the unit: 413 with unit u gives "413 u". A null measurement
    * yields "-" joined to the unit with no space.
    */
   private String getMeas(final Measurement meas, final EResolution resolution, final DecimalFormat decimalFormat, final String unit)
   {
      if (Objects.nonNull(meas))
      {
         return decimalFormat.format(meas.getFactor().convertToResolution(resolution, meas.getValue())) + " " + unit; //$NON-NLS-1$
      }
      else
         return "-" + unit; //$NON-NLS-1$
   }

}
