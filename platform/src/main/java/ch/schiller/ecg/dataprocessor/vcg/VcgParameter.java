/*
 * Derives vectorcardiographic loop values from an XYZ average beat. setSamples locates the wave
 * markers, builds one Loop per wave and derives the time to the largest QRS vector. The getters
 * only return the results of the last setSamples call, and before any call every loop is empty
 * with all values 0.
 */
package ch.schiller.ecg.dataprocessor.vcg;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;

/**
 * Loop values of an average beat in X, Y, Z (columns 0, 1, 2) whose markers give the P, QRS and T
 * waves: the P loop runs from P onset to P offset, the QRS loop from QRS onset to offset, the T loop
 * from QRS offset to T offset. A loop whose markers are missing has all values 0.
 */
public final class VcgParameter {

    /**
     * Replaced wholesale by setSamples, so the getters never return null.
     */
    private Loop pLoop = new Loop();
    private Loop qrsLoop = new Loop();
    private Loop tLoop = new Loop();
    private Loop maxVector = new Loop();
    private int tiIndex;

    public void setSamples(IImmutableSampleList2D xyz) {
        int pOn = xyz.findMarker(EMarker.P_ONSET, 0);
        int qrsOn = xyz.findMarker(EMarker.QRS_ONSET, 0);
        // Each offset is searched from its onset, or from 0 when the onset is negative, so an
        // offset before the onset is not taken. The T loop starts where the QRS loop ends.
        int qrsOff = xyz.findMarker(EMarker.QRS_OFFSET, Math.max(qrsOn, 0));
        pLoop = new Loop(xyz, pOn, xyz.findMarker(EMarker.P_OFFSET, Math.max(pOn, 0)));
        qrsLoop = new Loop(xyz, qrsOn, qrsOff);
        tLoop = new Loop(xyz, qrsOff, xyz.findMarker(EMarker.T_OFFSET, Math.max(qrsOff, 0)));
        // The same object as the QRS loop, since the largest vector of the beat lies there.
        maxVector = qrsLoop;
        // An empty QRS loop gives 0. Otherwise the sample distance from QRS onset to the largest
        // vector is converted to ms by the sampling frequency.
        tiIndex = qrsLoop.maxIdx < 0 ? 0
                : (int) xyz.getMetaData().getSamplingFrequency().getMillisecondsForSamples(qrsLoop.maxIdx - qrsOn);
    }

    public Loop getPLoop() {
        return pLoop;
    }

    public Loop getQRSLoop() {
        return qrsLoop;
    }

    public Loop getTLoop() {
        return tLoop;
    }

    /** The largest spatial vector of the beat, which lies in the QRS loop. */
    public Loop getMaxVector() {
        return maxVector;
    }

    /** Time in ms from QRS onset to the largest vector. */
    public int getTiIndex() {
        return tiIndex;
    }

    /**
     * One loop: its largest vector (amplitude in µV, elevation towards Y and azimuth in the X-Z
     * plane, in degrees) and the area it encloses in µV², summed as triangles from the origin.
     */
    public static final class Loop {
        private final long area;
        private final int maxAmplitude;
        private final int maxElevation;
        private final int maxAzimuth;
        private final int maxIdx;

        Loop() {
            this.area = 0;
            this.maxAmplitude = 0;
            this.maxElevation = 0;
            this.maxAzimuth = 0;
            this.maxIdx = -1;
        }

        Loop(IImmutableSampleList2D xyz, int from, int to) {
            double sumArea = 0;
            double best = -1;
            double[] bestVector = new double[3];
            int bestIdx = -1;
            double[] previous = null;
            // Runs from..to inclusive, but only when from is non-negative and to lies after it;
            // otherwise the body never runs and the Loop stays all zero.
            for (int n = Math.max(from, 0); from >= 0 && to > from && n <= to; n++) {
                double[] v = vector(xyz, n);
                double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
                // The strict comparison keeps the first sample on a tie.
                if (length > best) {
                    best = length;
                    bestVector = v;
                    bestIdx = n;
                }
                if (previous != null) {
                    // Half the length of the cross product is the area of the triangle
                    // origin-previous-current. For example, (100,0,0) followed by (0,100,0) µV
                    // adds 5000 µV².
                    double cx = previous[1] * v[2] - previous[2] * v[1];
                    double cy = previous[2] * v[0] - previous[0] * v[2];
                    double cz = previous[0] * v[1] - previous[1] * v[0];
                    sumArea += Math.sqrt(cx * cx + cy * cy + cz * cz) / 2;
                }
                previous = v;
            }
            this.area = Math.round(sumArea);
            this.maxAmplitude = (int) Math.round(Math.max(best, 0));
            // Elevation atan2(y, hypot(x, z)) lies in -90..90 and azimuth atan2(z, x) in
            // -180..180; (0,0,100) gives elevation 0 and azimuth 90. With no samples both are
            // atan2(0, 0) = 0, and the amplitude is clamped from -1 to 0.
            this.maxElevation = (int) Math.round(Math.toDegrees(Math.atan2(bestVector[1], Math.hypot(bestVector[0], bestVector[2]))));
            this.maxAzimuth = (int) Math.round(Math.toDegrees(Math.atan2(bestVector[2], bestVector[0])));
            this.maxIdx = bestIdx;
        }

        private static double[] vector(IImmutableSampleList2D xyz, int n) {
            Resolution resolution = xyz.getMetaData().getResolution();
            double[] v = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                // Each axis is rescaled from the list's resolution to Resolution.ONE_MICRO, so
                // amplitude and area come out in µV and µV².
                v[axis] = resolution.convertDoubleToResolution(xyz.getValue(n, axis), Resolution.ONE_MICRO);
            }
            return v;
        }

        public long getArea() {
            return area;
        }

        public int getMaxAmplitude() {
            return maxAmplitude;
        }

        public int getMaxElevation() {
            return maxElevation;
        }

        public int getMaxAzimuth() {
            return maxAzimuth;
        }
    }
}
