package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.vcg.VcgParameter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

/**
 * Grid for the vector loop information.
 */
public final class VectorLoopGrid extends GridPane
{
    /** Style class for the title labels. */
    private static final String TITLE_LABEL_STYLECLASS = "title-label";
    /** Default value for labels, if there is no value available. */
    private static final String NO_VALUE = "-";

    /** Samples to get the data for. */
    private final ObjectProperty<IImmutableSampleList2D> sampleList = new SimpleObjectProperty<>();
    /** Value for the P-loop area. */
    private final Label pArea = new Label(NO_VALUE);
    /** Value for the P-loop elevation. */
    private final Label pElevation = new Label(NO_VALUE);
    /** Value for the P-loop azimuth. */
    private final Label pAzimuth = new Label(NO_VALUE);
    /** Value for the P-loop max vector. */
    private final Label pMaxVector = new Label(NO_VALUE);
    /** Value for the QRS-loop area. */
    private final Label qrsArea = new Label(NO_VALUE);
    /** Value for the QRS-loop elevation. */
    private final Label qrsElevation = new Label(NO_VALUE);
    /** Value for the QRS-loop azimuth. */
    private final Label qrsAzimuth = new Label(NO_VALUE);
    /** Value for the QRS-loop max vector. */
    private final Label qrsMaxVector = new Label(NO_VALUE);
    /** Value for the T-loop area. */
    private final Label tArea = new Label(NO_VALUE);
    /** Value for the T-loop elevation. */
    private final Label tElevation = new Label(NO_VALUE);
    /** Value for the T-loop azimuth. */
    private final Label tAzimuth = new Label(NO_VALUE);
    /** Value for the T-loop max vector. */
    private final Label tMaxVector = new Label(NO_VALUE);
    /** Value for max vector amplitude. */
    private final Label maxVector = new Label(NO_VALUE);
    /** Value for max vector elevation. */
    private final Label maxElevation = new Label(NO_VALUE);
    /** Value for max vector azimuth. */
    private final Label maxAzimuth = new Label(NO_VALUE);
    /** Value for the TI index. */
    private final Label tiIndex = new Label(NO_VALUE);

    /**
     * Constructor.
     */
    public VectorLoopGrid()
    {
        setId("VectorLoopGrid");
        getStyleClass().add("vector-loop-grid");

        // The cast selects the ChangeListener overload of addListener. It fires only when the new
        // list is not equal to the old one, so setting the same list again does not recompute. The
        // labels are changed on the thread that sets the property, which must be the JavaFX
        // application thread once the grid is shown.
        this.sampleList.addListener((ChangeListener<IImmutableSampleList2D>) (observable, oldValue, newValue) -> {
            updateLabels();
        });

        // The text for the description labels
        String areaLabel = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Area.Text");
        String elevationLabel = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Elevation.Text");
        String azimuthLabel = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Azimuth.Text");
        String maxVectorLabel = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.MaxVector.Text");
        // The text for the unit labels
        String squareMillivoltUnit = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.MillivoltSquare.Unit");
        String microvoltUnit = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Microvolt.Unit");
        String millisecondsUnit = I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Milliseconds.Unit");
        // The degree sign is fixed and not translated.
        String degreeUnit = "\u00b0";

        // The description labels
        Label pLoopTitleLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.PLoop.Title"));
        pLoopTitleLabel.getStyleClass().add(TITLE_LABEL_STYLECLASS);
        Label qrsLoopTitleLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.QRSLoop.Title"));
        qrsLoopTitleLabel.getStyleClass().add(TITLE_LABEL_STYLECLASS);
        Label tLoopTitleLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.TLoop.Title"));
        tLoopTitleLabel.getStyleClass().add(TITLE_LABEL_STYLECLASS);
        Label maxVectorTitleLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.MaxVector.Title"));
        maxVectorTitleLabel.getStyleClass().add(TITLE_LABEL_STYLECLASS);
        Label vecotrLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.Vector.Text"));
        Label tiIndexLabel = new Label(I18N.translate(VectorLoopGrid.class, "VectorLoopGrid.TIIndex.Text"));

        pArea.setId("PAreaLabel");
        pElevation.setId("PElevationLabel");
        pAzimuth.setId("PAzimuthLabel");
        pMaxVector.setId("PMaxVectorLabel");

        qrsArea.setId("QrsAreaLabel");
        qrsElevation.setId("QrsElevationLabel");
        qrsAzimuth.setId("QrsAzimuthLabel");
        qrsMaxVector.setId("QrsMaxVectorLabel");

        tArea.setId("TAreaLabel");
        tElevation.setId("TElevationLabel");
        tAzimuth.setId("TAzimuthLabel");
        tMaxVector.setId("TMaxVectorLabel");

        maxVector.setId("MaxVectorLabel");
        maxElevation.setId("MaxElevationLabel");
        maxAzimuth.setId("MaxAzimuthLabel");
        tiIndex.setId("TiIndexLabel");

        // The layout has seven columns: 0-2 hold description, value and unit for P and T, column 3
        // is a gap, and 4-6 hold the same for QRS and max vector. The last add of each header row
        // post-increments rowIdx.
        int rowIdx = 0;
        add(pLoopTitleLabel, 0, rowIdx);
        add(createCanvasWithLine(VectorLayout.EVector.P.getColor()), 1, rowIdx);
        add(qrsLoopTitleLabel, 4, rowIdx);
        add(createCanvasWithLine(VectorLayout.EVector.QRS.getColor()), 5, rowIdx++);
        // Each cell gets its own Label, because a node can have only one parent. The " " label is
        // the only text in column 3 and gives the gap its width; the other rows leave it empty.
        addRow(rowIdx++, new Label(areaLabel), pArea, new Label(squareMillivoltUnit), new Label(" "), new Label(areaLabel), qrsArea, new Label(squareMillivoltUnit));
        addRow(rowIdx++, new Label(elevationLabel), pElevation, new Label(degreeUnit), new Label(), new Label(elevationLabel), qrsElevation, new Label(degreeUnit));
        addRow(rowIdx++, new Label(azimuthLabel), pAzimuth, new Label(degreeUnit), new Label(), new Label(azimuthLabel), qrsAzimuth, new Label(degreeUnit));
        addRow(rowIdx++, new Label(maxVectorLabel), pMaxVector, new Label(microvoltUnit), new Label(), new Label(maxVectorLabel), qrsMaxVector,
                new Label(microvoltUnit));
        // An empty row separates the upper and lower blocks.
        addRow(rowIdx++, new Label());
        add(tLoopTitleLabel, 0, rowIdx);
        add(createCanvasWithLine(VectorLayout.EVector.T.getColor()), 1, rowIdx);
        // The max vector title spans columns 4-6 and has no colour line beside it.
        add(maxVectorTitleLabel, 4, rowIdx++, 3, 1);

        // vecotrLabel and tiIndexLabel are placed once only, for the same single-parent reason.
        addRow(rowIdx++, new Label(areaLabel), tArea, new Label(squareMillivoltUnit), new Label(), vecotrLabel, maxVector, new Label(microvoltUnit));
        addRow(rowIdx++, new Label(elevationLabel), tElevation, new Label(degreeUnit), new Label(), new Label(elevationLabel), maxElevation,
                new Label(degreeUnit));
        addRow(rowIdx++, new Label(azimuthLabel), tAzimuth, new Label(degreeUnit), new Label(), new Label(azimuthLabel), maxAzimuth, new Label(degreeUnit));
        addRow(rowIdx++, new Label(maxVectorLabel), tMaxVector, new Label(microvoltUnit), new Label(), tiIndexLabel, tiIndex, new Label(millisecondsUnit));

        // Constraints are applied to columns in list order, so col1 is column 0. The value columns
        // (col2, col6) are right-aligned, and the unit and gap columns never grow.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        col2.setHalignment(HPos.RIGHT);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setHgrow(Priority.NEVER);
        ColumnConstraints col4 = new ColumnConstraints();
        col4.setHgrow(Priority.NEVER);
        ColumnConstraints col5 = new ColumnConstraints();
        col5.setHgrow(Priority.ALWAYS);
        ColumnConstraints col6 = new ColumnConstraints();
        col6.setHgrow(Priority.ALWAYS);
        col6.setHalignment(HPos.RIGHT);
        ColumnConstraints col7 = new ColumnConstraints();
        col7.setHgrow(Priority.NEVER);
        getColumnConstraints().addAll(col1, col2, col3, col4, col5, col6, col7);
    }

    /**
     * Get the property containing the sample list.
     * 
     * @return sample list property
     */
    public ObjectProperty<IImmutableSampleList2D> sampleListProperty()
    {
        return this.sampleList;
    }

    /**
     * Create a canvas with a line of the given color.
     * 
     * @param lineColor color for the line
     * @return canvas with line
     */
    private Canvas createCanvasWithLine(Color lineColor)
    {
        // The line is drawn at y = 5, the vertical middle of the 10-pixel canvas. With a width of
        // 3 it covers y 3.5 to 6.5 across the full 30 pixels.
        Canvas canvas = new Canvas(30, 10);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setStroke(lineColor);
        gc.setLineWidth(3);
        gc.strokeLine(0, 5, 30, 5);
        return canvas;
    }

    /** Update the labels from the sample list. */
    private void updateLabels()
    {
        IImmutableSampleList2D samples = this.sampleList.get();

        // A null list resets every value to "-" instead of computing.
        if (samples == null)
        {
            clear();
            return;
        }

        // A new parameter object is built on every change of the list.
        VcgParameter parameter = new VcgParameter();
        parameter.setSamples(samples);

        // Areas are divided by 1,000,000 before display in the square-millivolt unit, e.g. a raw
        // area of 2,500,000 is shown as "2.500".
        this.pArea.setText(doubleToString(parameter.getPLoop().getArea() / 1000000.0));
        this.pElevation.setText(intToString(parameter.getPLoop().getMaxElevation()));
        this.pAzimuth.setText(intToString(parameter.getPLoop().getMaxAzimuth()));
        this.pMaxVector.setText(intToString(parameter.getPLoop().getMaxAmplitude()));

        this.qrsArea.setText(doubleToString(parameter.getQRSLoop().getArea() / 1000000.0));
        this.qrsElevation.setText(intToString(parameter.getQRSLoop().getMaxElevation()));
        this.qrsAzimuth.setText(intToString(parameter.getQRSLoop().getMaxAzimuth()));
        this.qrsMaxVector.setText(intToString(parameter.getQRSLoop().getMaxAmplitude()));

        this.tArea.setText(doubleToString(parameter.getTLoop().getArea() / 1000000.0));
        this.tElevation.setText(intToString(parameter.getTLoop().getMaxElevation()));
        this.tAzimuth.setText(intToString(parameter.getTLoop().getMaxAzimuth()));
        this.tMaxVector.setText(intToString(parameter.getTLoop().getMaxAmplitude()));

        this.maxVector.setText(intToString(parameter.getMaxVector().getMaxAmplitude()));
        this.maxElevation.setText(intToString(parameter.getMaxVector().getMaxElevation()));
        this.maxAzimuth.setText(intToString(parameter.getMaxVector().getMaxAzimuth()));
        this.tiIndex.setText(intToString(parameter.getTiIndex()));
    }

    /**
     * Convert the given integer number to a string.
     * If number is 0, then the NO_VALUE string is returned.
     * 
     * @param value value to convert.
     * @return converted string
     */
    private String intToString(int value)
    {
        // Zero stands for "not available", so a real reading of 0 (for example an azimuth of 0°)
        // is shown as "-" too.
        return value == 0 ? NO_VALUE : String.valueOf(value);
    }

    /**
     * Convert the given double number to a string.
     * If number is 0.0, then the NO_VALUE string is returned.
     * 
     * @param value value to convert.
     * @return converted string
     */
    private String doubleToString(double value)
    {
        // Double.compare treats -0.0 as less than 0, so only +0.0 gives "-"; -0.0 prints "-0.000",
        // as does any nonzero value that rounds to zero. String.format uses the default locale, so
        // the decimal separator follows it.
        return Double.compare(value, 0) == 0 ? NO_VALUE : String.format("%.3f", value);
    }

    /** Clear the values. */
    private void clear()
    {
        this.pArea.setText(NO_VALUE);
        this.pElevation.setText(NO_VALUE);
        this.pAzimuth.setText(NO_VALUE);
        this.pMaxVector.setText(NO_VALUE);

        this.qrsArea.setText(NO_VALUE);
        this.qrsElevation.setText(NO_VALUE);
        this.qrsAzimuth.setText(NO_VALUE);
        this.qrsMaxVector.setText(NO_VALUE);

        this.tArea.setText(NO_VALUE);
        this.tElevation.setText(NO_VALUE);
        this.tAzimuth.setText(NO_VALUE);
        this.tMaxVector.setText(NO_VALUE);

        this.maxVector.setText(NO_VALUE);
        this.maxElevation.setText(NO_VALUE);
        this.maxAzimuth.setText(NO_VALUE);
        this.tiIndex.setText(NO_VALUE);
    }
}
