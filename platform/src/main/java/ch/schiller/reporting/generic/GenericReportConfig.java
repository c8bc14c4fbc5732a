/*
 * Holds the report settings as a JAXB root element named reportSettings. With the default
 * public-member access, each getter/setter pair is a mapped property. JAXB builds the object with
 * the no-argument constructor, so field initializers act as defaults for any element missing from
 * the file. Most properties are plain values and enums. The event type list and the two string
 * maps are mutable collections shared by reference with callers.
 */
package ch.schiller.reporting.generic;

import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.ETemperature;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.reporting.ELineWidth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The report settings, as the settings file keeps them (JAXB): language, lead order and the rhythm leads,
 * what the reports show, units, the header text, the parameters of the report formats and the default
 * format of each recording type. Every field has a default, so a new instance prints a usable report.
 */
@XmlRootElement(name = "reportSettings")
public class GenericReportConfig {

    /**
     * Starts null; only setLanguage changes it.
     */
    private String language;
    private ELeadOrder leadOrder = ELeadOrder.STANDARD;
    private boolean thermalPrintout;
    /**
     * The rhythm leads are fixed constants and do not follow leadOrder, so changing the lead order
     * leaves them as they are.
     */
    private EECGSignal selectedRhythm1 = EECGSignal.ECG_II;
    private EECGSignal selectedRhythm2 = EECGSignal.ECG_V1;
    private EECGSignal selectedRhythm3 = EECGSignal.ECG_V5;
    private EECGSignal exerciseDefaultLead = EECGSignal.ECG_V5;
    private ECalculatedSignal qtcSignal = ECalculatedSignal.QTC;
    /**
     * Booleans without an initializer start false: absolute exercise time, thermal printout and
     * Romhilt-Estes are off by default, while the other show flags start on.
     */
    private boolean showExerciseAbsoluteTime;
    private boolean showVES = true;
    private boolean showLactate = true;
    private boolean showSpO2 = true;
    private boolean showAbortReason = true;
    private boolean showSpirometryLastCalibration = true;
    private boolean showRomhiltEstes;
    private boolean showExerciseReferenceCurve = true;
    /**
     * 0x808080 has red, green and blue each 0x80, a grey.
     */
    private int exerciseReferenceColor = 0x808080;
    /**
     * values()[0] makes the first declared constant the default, so reordering an enum's constants
     * changes the default unit or format.
     */
    private ETemperature temperatureUnit = ETemperature.values()[0];
    private EAltitude altitudeUnit = EAltitude.values()[0];
    private ESpeed speedUnit = ESpeed.values()[0];
    private ETimeFormat timeFormat = ETimeFormat.values()[0];
    private ELineWidth lineWidth = ELineWidth.NORMAL;
    /**
     * Empty rather than null by default, so callers can append or measure it without a null check
     * unless a setter stored null.
     */
    private String headerText = "";
    /**
     * The getters below hand out these collections themselves, so callers edit the settings by
     * changing them in place. A setter replaces the collection outright.
     */
    private List<EEventType> selectedEventTypes = new ArrayList<>();
    private Map<String, String> parameters = new HashMap<>();
    private Map<String, String> defaultFormats = new HashMap<>();

    /** Language tag of the reports, for example "de-CH"; none means the language of the program. */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ELeadOrder getLeadOrder() {
        return leadOrder;
    }

    public void setLeadOrder(ELeadOrder leadOrder) {
        // Stores null as given; STANDARD comes only from the initializer.
        this.leadOrder = leadOrder;
    }

    /** Printing on the thermal printer: no grid and no frames, thicker lines. */
    public boolean isThermalPrintout() {
        return thermalPrintout;
    }

    public void setThermalPrintout(boolean thermalPrintout) {
        this.thermalPrintout = thermalPrintout;
    }

    public EECGSignal getSelectedRhythm1() {
        return selectedRhythm1;
    }

    public void setSelectedRhythm1(EECGSignal selectedRhythm1) {
        this.selectedRhythm1 = selectedRhythm1;
    }

    public EECGSignal getSelectedRhythm2() {
        return selectedRhythm2;
    }

    public void setSelectedRhythm2(EECGSignal selectedRhythm2) {
        this.selectedRhythm2 = selectedRhythm2;
    }

    public EECGSignal getSelectedRhythm3() {
        return selectedRhythm3;
    }

    public void setSelectedRhythm3(EECGSignal selectedRhythm3) {
        this.selectedRhythm3 = selectedRhythm3;
    }

    public EECGSignal getExerciseDefaultLead() {
        return exerciseDefaultLead;
    }

    public void setExerciseDefaultLead(EECGSignal exerciseDefaultLead) {
        this.exerciseDefaultLead = exerciseDefaultLead;
    }

    public ECalculatedSignal getQtcSignal() {
        return qtcSignal;
    }

    public void setQtcSignal(ECalculatedSignal qtcSignal) {
        this.qtcSignal = qtcSignal;
    }

    public boolean isShowExerciseAbsoluteTime() {
        return showExerciseAbsoluteTime;
    }

    public void setShowExerciseAbsoluteTime(boolean showExerciseAbsoluteTime) {
        this.showExerciseAbsoluteTime = showExerciseAbsoluteTime;
    }

    public boolean isShowVES() {
        return showVES;
    }

    public void setShowVES(boolean showVES) {
        this.showVES = showVES;
    }

    public boolean isShowLactate() {
        return showLactate;
    }

    public void setShowLactate(boolean showLactate) {
        this.showLactate = showLactate;
    }

    public boolean isShowSpO2() {
        return showSpO2;
    }

    public void setShowSpO2(boolean showSpO2) {
        this.showSpO2 = showSpO2;
    }

    public boolean isShowAbortReason() {
        return showAbortReason;
    }

    public void setShowAbortReason(boolean showAbortReason) {
        this.showAbortReason = showAbortReason;
    }

    public boolean isShowSpirometryLastCalibration() {
        return showSpirometryLastCalibration;
    }

    public void setShowSpirometryLastCalibration(boolean showSpirometryLastCalibration) {
        this.showSpirometryLastCalibration = showSpirometryLastCalibration;
    }

    public boolean isShowRomhiltEstes() {
        return showRomhiltEstes;
    }

    public void setShowRomhiltEstes(boolean showRomhiltEstes) {
        this.showRomhiltEstes = showRomhiltEstes;
    }

    public boolean isShowExerciseReferenceCurve() {
        return showExerciseReferenceCurve;
    }

    public void setShowExerciseReferenceCurve(boolean showExerciseReferenceCurve) {
        this.showExerciseReferenceCurve = showExerciseReferenceCurve;
    }

    /** Colour of the exercise reference curve as 0xRRGGBB. */
    public int getExerciseReferenceColor() {
        return exerciseReferenceColor;
    }

    public void setExerciseReferenceColor(int exerciseReferenceColor) {
        this.exerciseReferenceColor = exerciseReferenceColor;
    }

    public ETemperature getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(ETemperature temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public EAltitude getAltitudeUnit() {
        return altitudeUnit;
    }

    public void setAltitudeUnit(EAltitude altitudeUnit) {
        this.altitudeUnit = altitudeUnit;
    }

    public ESpeed getSpeedUnit() {
        return speedUnit;
    }

    public void setSpeedUnit(ESpeed speedUnit) {
        this.speedUnit = speedUnit;
    }

    public ETimeFormat getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(ETimeFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public ELineWidth getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(ELineWidth lineWidth) {
        // Stores null as given; NORMAL comes only from the initializer.
        this.lineWidth = lineWidth;
    }

    /** The institution printed at the right of every page header. */
    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /** The event types the event reports print; none means every event that is not bookkeeping. */
    public List<EEventType> getSelectedEventTypes() {
        return selectedEventTypes;
    }

    public void setSelectedEventTypes(List<EEventType> selectedEventTypes) {
        // Keeps the caller's list itself, not a copy, so later changes to it show in the settings;
        // null is stored as given.
        this.selectedEventTypes = selectedEventTypes;
    }

    /** The values of the report format parameters by parameter key. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        // Keeps the caller's map itself; null is stored as given and returned by getParameters.
        this.parameters = parameters;
    }

    /** The key of the default report format by recording type name, optionally "type.algorithm". */
    public Map<String, String> getDefaultFormats() {
        return defaultFormats;
    }

    public void setDefaultFormats(Map<String, String> defaultFormats) {
        // Keeps the caller's map itself; null is stored as given and returned by
        // getDefaultFormats.
        this.defaultFormats = defaultFormats;
    }
}
