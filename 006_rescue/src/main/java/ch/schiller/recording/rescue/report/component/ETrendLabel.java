package ch.schiller.recording.rescue.report.component;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.rescue.analyze.ETrendGroup;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Enumeration mapping the trend group into labels.
 * 
 */
public enum ETrendLabel {
  /**
   * absX is the offset of the label within its trend group, so labels sharing a group need
   * distinct values.
   */
  HR(ETrendGroup._0_200, 0, new Color(57, 148, 57), ENumericSignal.HR),
  PP(ETrendGroup._0_200, 10, new Color(51, 176, 216), ENumericSignal.PP_1),
  /**
   * NIBP has no signals, so fromSignal never returns it.
   */
  NIBP(ETrendGroup._0_200, 20, new Color(106, 124, 142)),
  IBP1(ETrendGroup._0_200, 35, new Color(190, 35, 35), ENumericSignal.P1S, ENumericSignal.P1M, ENumericSignal.P1D),
  IBP2(ETrendGroup._0_200, 50, new Color(127, 23, 23), ENumericSignal.P2S, ENumericSignal.P2M, ENumericSignal.P2D),

  SpCO(ETrendGroup._0_15, 0, new Color(0, 88, 253), ENumericSignal.SPO2_CO),
  SpMet(ETrendGroup._0_15, 10, new Color(0, 58, 169), ENumericSignal.SPO2_MET),
  EtCO2(ETrendGroup._0_15, 20, new Color(200, 151, 0), ENumericSignal.EtCO2),

  T1(ETrendGroup._32_42, 0, new Color(0, 58, 169), ENumericSignal.T1),
  T2(ETrendGroup._32_42, 10, new Color(0, 88, 253), ENumericSignal.T2),

  SpO2(ETrendGroup._85_100, 0, new Color(51, 176, 216), ENumericSignal.SPO2_1),

  RRc(ETrendGroup._0_30, 0, new Color(200, 151, 0), ENumericSignal.RR_C),

  SpHb(ETrendGroup._0_100, 0, new Color(0, 88, 253), ENumericSignal.SPO2_HB),
  PVI(ETrendGroup._0_100, 10, new Color(0, 58, 169), ENumericSignal.SPO2_PVI),
  PI(ETrendGroup._0_100, 20, new Color(200, 151, 0), ENumericSignal.SPO2_PI);

  private final ETrendGroup group;
  private final float absX;
  private final Color color;
  private final List<ISignal> signals;

  ETrendLabel(ETrendGroup group, float absX, Color color, ISignal... signals) {
    this.group = group;
    this.absX = absX;
    this.color = color;
    // The list is fixed-size and reflects the varargs array.
    this.signals = Arrays.asList(signals);
  }

  /**
   * @return the absolute x position of the label
   */
  public float getAbsX() {
    return absX;
  }

  /**
   * @return the color of the label
   */
  public Color getColor() {
    return color;
  }

  /**
   * Get all labels by trend group.
   * 
   * @param trendGroup the trend group
   * @return all labels where trendGroup is the parent group
   */
  public static List<ETrendLabel> fromTrendGroup(ETrendGroup trendGroup) {
    // Labels are returned in declaration order. The list is empty if no label uses the group.
    List<ETrendLabel> labels = new ArrayList<ETrendLabel>();
    for (ETrendLabel label : ETrendLabel.values()) {
      if (label.group == trendGroup) {
        labels.add(label);
      }
    }
    return labels;
  }

  /**
   * Get the label for a signal
   * 
   * @param signal signal
   * @return the label for given signal
   * @throws IllegalStateException if no label is found for the signal
   */
  public static ETrendLabel fromSignal(ISignal signal) {
    // The first label in declaration order that lists the signal wins.
    for (ETrendLabel label : ETrendLabel.values()) {
      if (label.signals.contains(signal)) {
        return label;
      }
    }
    throw new IllegalStateException("No trend label found for signal: " + signal);
  }

}
