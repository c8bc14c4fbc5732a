/*
 * Two-valued setting, Static or Autoincrement, with no data or behavior.
 */
package ch.schiller.recording.gdt.model;

public enum EGDTFileExtensionMode {
    Static,
    Autoincrement
}
