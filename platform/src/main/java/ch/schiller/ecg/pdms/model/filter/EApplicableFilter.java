package ch.schiller.ecg.pdms.model.filter;

public enum EApplicableFilter {
    OFF
}
