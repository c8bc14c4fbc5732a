/*
 * Defines the resting ECG measurement placeholders that interpretation texts can contain. Each
 * constant's id is its enum name, and its display name is translated through EnumTranslator.
 * fromId maps an id string back to a constant.
 */
package ch.schiller.recording.recg.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

/**
 * The available placeholders for interpretation texts of resting ECG exams.
 *
 */
enum ERestingEcgPlaceholder implements IPlaceholder {
  HeartRate,
  RRInterval,
  PDuration,
  PQInterval,
  QRSInterval,
  QTInterval,
  QTcBazettInterval,
  QTcFraminghamInterval,
  QTcFredericiaInterval,
  QTcHodgesInterval,
  PAxis,
  QRSAxis,
  TAxis,
  SokolowLyonIdx,
  CornellVoltage,
  LewisIdx,
  RomhiltScore;    

  @Override
  public String getId() {
    return name();
  }

  @Override
  public String getDisplayName() {
    return EnumTranslator.translate(this);
  }

  /**
   * Scans every constant and compares ids. An unknown id returns null, and so does a null id,
   * because equals(null) is false. RestingEcgPlaceholderSupport relies on that null to fall back
   * to the generic placeholders.
   */
  public static ERestingEcgPlaceholder fromId(String id) {
    for (ERestingEcgPlaceholder placeholder : ERestingEcgPlaceholder.values()) {
      if (placeholder.getId().equals(id)) {
        return placeholder;
      }
    }

    return null;
  }
}
