package ch.schiller.recording.gdt;

/**
 * Chooses how an exported 6310 message gets its pdf reference; None leaves the message without
 * one.
 */
public enum EGDTPdfMode {
	None, // no reference for pdf
	Create, // create the pdf based on export directory and pattern
	Link; // link the sourcepath and pattern

}
