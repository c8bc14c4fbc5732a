package ch.schiller.workstation.exercise;

import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.recording.exercise.acquire.EBikeModel;
import ch.schiller.recording.exercise.acquire.EMaxLoadType;
import ch.schiller.recording.exercise.acquire.ENibpDevice;
import ch.schiller.recording.exercise.acquire.ETargetHRCalculationFormula;
import ch.schiller.recording.exercise.acquire.ETargetLoadCalculationFormula;
import ch.schiller.recording.exercise.acquire.ETreadmillModel;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.exercise.report.EExerciseStageReport;
import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of the exercise ECG, kept as {@code settings/exercise.xml} in the data folder. Every field has its
 * default, so a missing file or element means the default. The ergometers are driven over the serial ports named
 * here; on Linux {@code /dev/ptmx} opens a serial line with nothing attached, which is all the stand-ins need. The
 * model {@code Unsupported} needs no port: its load is set by hand.
 */
@XmlRootElement(name = "exercise")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExerciseSettings implements IXMLSetting {

    /** The setting's name: the file {@code exercise.xml} in the settings folder. */
    public static final String NAME = "exercise";

    public EBikeModel bikeModel = EBikeModel.ErgoLine;
    public String bikePort = "/dev/ptmx";
    public ETreadmillModel treadmillModel = ETreadmillModel.Trackmaster428;
    public String treadmillPort = "/dev/ptmx";
    /** The unit the treadmill shows and is driven in. */
    public ESpeed speedUnit = ESpeed.kmh;
    /** The blood-pressure unit that measures by itself during the test; None: readings are entered by hand. */
    public ENibpDevice nibpDevice = ENibpDevice.ErgoDevice;
    /** The longest test in minutes, recovery included. */
    public int maxExerciseMinutes = 60;
    /** The last step of a protocol repeats until the test is ended. */
    public boolean infiniteLastStep;
    /** The built-in protocols start with a warm-up step, and their loads rise as a ramp instead of in steps. */
    public boolean warmup = true;
    public boolean ramp;
    public ETargetHRCalculationFormula targetHrFormula = ETargetHRCalculationFormula.WHO;
    public ETargetLoadCalculationFormula targetLoadFormula = ETargetLoadCalculationFormula.SchillerType;
    public EMaxLoadType maxLoadType = EMaxLoadType.MaxStepLoad;
    public EHRxBPUnit hrXbpUnit = EHRxBPUnit.DivideBy100;
    /** Where the ST level is measured after the J point. */
    public EJPoint jPoint = EJPoint.J60;
    /** The printout at the end of each step, written as a PDF into {@code printouts} of the data folder. */
    public EExerciseStageReport stepPrintout = EExerciseStageReport.LastStepRhythm2x6_25mm;
}
