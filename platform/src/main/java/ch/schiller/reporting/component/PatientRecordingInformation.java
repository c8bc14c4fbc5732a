/*
 * Draws the patient's name and two label/value columns from the recording, its visit and the
 * visit's patient, any of which may be missing. draw collects rows through row, which translates
 * the label and turns a missing or blank value into "-". drawRows then prints each column in two
 * text passes, labels in bold and then values in plain, stepping by the same leading so that each
 * value stays level with its label. The right column always has the recording time and, only with
 * showRecordingDetails and a recording present, five more rows.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The patient in the upper left corner of the page: name, id, birth date and age, gender, height and
 * weight; with the recording details also the pacemaker, medication and referring physician.
 */
public class PatientRecordingInformation extends AbstractReportComponent {

    private static final float LEADING = 9.6f;
    /**
     * A value starts 17 to the right of its label, and the second column starts 50 from the box's
     * left edge.
     */
    private static final float VALUE_OFFSET = 17f;
    private static final float SECOND_COLUMN = 50f;

    private final boolean showRecordingDetails;

    public PatientRecordingInformation(ReportConfig config) {
        this(config, true);
    }

    public PatientRecordingInformation(ReportConfig config, boolean showRecordingDetails) {
        super(config, 0f, 150f, 100f, 34f);
        this.showRecordingDetails = showRecordingDetails;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // reportData must not be null, because it is dereferenced directly.
        Recording recording = reportData.getRecording();
        Visit visit = recording == null ? null : recording.getVisit();
        Patient patient = visit == null ? null : visit.getPatient();
        float top = getAbsY() + getHeight();
        graphics.beginText();
        graphics.setNonstrokingColor(Color.BLACK);
        graphics.setFont(EFontType.BOLD, 10);
        graphics.setTextMatrix(getAbsX(), top - 3.5f);
        // The name line is bold 10 pt, 3.5 below the top and limited to the box width, and it is
        // empty without a patient.
        graphics.showText(patient == null ? "" : name(patient), getWidth());
        graphics.endText();

        List<String[]> left = new ArrayList<>();
        left.add(row("Id", patient == null ? null : patient.getPatientId()));
        left.add(row("Birthdate", patient == null || patient.getBirthdate() == null ? null
                : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(getLocale()).format(patient.getBirthdate())));
        left.add(row("Age", age(recording)));
        left.add(row("Gender", patient == null ? null : text(patient.getGender())));
        // The recording's own height is preferred, and the patient's is used only when the
        // recording has none; weight below follows the same rule.
        left.add(row("Height", unit(recording == null || recording.getHeight() == null ? patient == null ? null : patient.getHeight() : recording.getHeight(), EHeight.cm.getFactor(), "cm")));
        left.add(row("Weight", unit(recording == null || recording.getWeight() == null ? patient == null ? null : patient.getWeight() : recording.getWeight(), EWeight.kg.getFactor(), "kg")));
        List<String[]> right = new ArrayList<>();
        right.add(row("Recorded", recording == null ? null : getConfig().formatDateTime(recording.getStartTime())));
        if (showRecordingDetails && recording != null) {
            right.add(row("Pacemaker", text(recording.getPacemaker())));
            // Medicines are joined with ", ". An empty list gives an empty string, which row shows
            // as "-".
            right.add(row("Medication", recording.getMedications().stream().map(Medication::getMedicine).collect(Collectors.joining(", "))));
            right.add(row("Physician", visit == null || visit.getReferringPhysician() == null ? null : visit.getReferringPhysician().getName()));
            right.add(row("Technician", recording.getAcquiringTechnician() == null ? null : recording.getAcquiringTechnician().getName()));
            right.add(row("Room", recording.getRoom()));
        }
        drawRows(graphics, left, 0f, top);
        drawRows(graphics, right, SECOND_COLUMN, top);
    }

    private void drawRows(IGraphicsContext graphics, List<String[]> rows, float x, float top) throws IOException {
        // A value may be 50 − 17 − 1 = 32 wide, so it stops 1 before the next column, and a label
        // gets 16.
        float valueWidth = SECOND_COLUMN - VALUE_OFFSET - 1f;
        for (int i = 0; i < 2; i++) {
            graphics.beginText();
            graphics.setFont(i == 0 ? EFontType.BOLD : EFontType.PLAIN, 8);
            graphics.setLeading(LEADING);
            // Pass 0 starts the labels at the column's x and pass 1 starts the values 17 further
            // right. Both begin 8 below the top, under the name line.
            graphics.setTextMatrix(getAbsX() + x + i * VALUE_OFFSET, top - 8f);
            for (String[] row : rows) {
                // row[i] is never null, because row replaces missing values with "-".
                graphics.showText(row[i], i == 0 ? VALUE_OFFSET - 1f : valueWidth);
                graphics.newLine();
            }
            graphics.endText();
        }
    }

    private String[] row(String label, String value) {
        return new String[] {I18N.translate(PatientRecordingInformation.class, "PatientRecordingInformation." + label, getLocale()),
            value == null || value.isBlank() ? "-" : value};
    }

    /** The translated constant; none for an unknown value, the constant's name without a translation. */
    private String text(Enum<?> value) {
        // Constants named Undefined or Unknown, in any letter case, count as missing and end up as
        // "-".
        if (value == null || value.name().equalsIgnoreCase("Undefined") || value.name().equalsIgnoreCase("Unknown")) {
            return null;
        }
        String text = EnumTranslator.translate(value, getLocale());
        // When the translator's result equals "SimpleName.NAME", the bare constant name is shown
        // instead.
        return text.equals(value.getDeclaringClass().getSimpleName() + "." + value.name()) ? value.name() : text;
    }

    private static String name(Patient patient) {
        String last = patient.getLastname() == null ? "" : patient.getLastname();
        String first = patient.getFirstname() == null ? "" : patient.getFirstname();
        // Last name "A" and first name "B" give "A, B". With only one of them present, that one is
        // shown without a comma, and with neither the result is empty.
        return last.isEmpty() || first.isEmpty() ? last + first : last + ", " + first;
    }

    private static String age(Recording recording) {
        Period age = recording == null ? null : recording.getAge();
        // Shows whole years only, so an age of 45 years 11 months prints "45".
        return age == null ? null : String.valueOf(age.getYears());
    }

    /** The stored value in the display unit that the factor converts to. */
    private static String unit(Integer value, int factor, String unit) {
        // A zero, negative or null value counts as missing. Otherwise the value divided by the
        // factor is kept to one decimal, so 1755 with a factor of 10 gives "175.5 cm" and 1750
        // gives "175 cm".
        return value == null || value <= 0 ? null : new DecimalFormat("0.#").format((double) value / factor) + " " + unit;
    }
}
