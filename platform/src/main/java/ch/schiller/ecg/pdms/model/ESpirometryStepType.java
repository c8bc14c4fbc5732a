/*
 * Names the spirometry manoeuvres and sorts them by phase and kind through three predicates.
 */
package ch.schiller.ecg.pdms.model;

/**
 * The steps of a spirometry: the forced (FVC), slow (SVC) and maximum voluntary ventilation (MVV) manoeuvres, each
 * before (Pre) and after (Post) a bronchodilator.
 */
public enum ESpirometryStepType {
    /**
     * InvalidStepType answers false to all three predicates; the MVV steps are neither FVC nor
     * SVC, so Post_MVV passes only isPost.
     */
    InvalidStepType, Pre_FVC, Pre_SVC, Pre_MVV, Post_FVC, Post_SVC, Post_MVV;

    /** True for the steps after the bronchodilator. */
    public boolean isPost() {
        return this == Post_FVC || this == Post_SVC || this == Post_MVV;
    }

    /** True for the forced vital capacity steps. */
    public boolean isFvc() {
        return this == Pre_FVC || this == Post_FVC;
    }

    /** True for the slow vital capacity steps. */
    public boolean isSvc() {
        return this == Pre_SVC || this == Post_SVC;
    }
}
