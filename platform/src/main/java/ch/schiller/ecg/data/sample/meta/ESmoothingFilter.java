/*
 * The single constant is stored among SignalMetaData2D's additional info objects and found there
 * with lookupAdditionalInfo or containsAdditionalInfo.
 */
package ch.schiller.ecg.data.sample.meta;

/** Additional info of sample meta data: the samples went through a smoothing filter. */
public enum ESmoothingFilter {
    SMOOTHING_FILTER
}
