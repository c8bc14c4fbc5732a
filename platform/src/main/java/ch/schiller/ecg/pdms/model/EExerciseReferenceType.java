/*
 * Names the stored exercise reference beats, links each maximum-ST reference to its J point, and
 * finds a reference type from a J point.
 */
package ch.schiller.ecg.pdms.model;

/**
 * The reference beats stored with an exercise ECG: the one taken before the load, and the one at the maximum ST
 * depression for each J point.
 */
public enum EExerciseReferenceType {
    /**
     * The only constant with no J point, so fromJPoint never returns it.
     */
    PreStressReference(null),
    StMaxJ0(EJPoint.J0),
    StMaxJ10(EJPoint.J10),
    StMaxJ20(EJPoint.J20),
    StMaxJ30(EJPoint.J30),
    StMaxJ40(EJPoint.J40),
    StMaxJ50(EJPoint.J50),
    StMaxJ60(EJPoint.J60),
    StMaxJ70(EJPoint.J70),
    StMaxJ80(EJPoint.J80),
    StMaxJ90(EJPoint.J90),
    StMaxJ100(EJPoint.J100),
    /** A maximum-ST reference for an invalid J point. */
    StMaxInvalid(EJPoint.InvalidJPoint);

    private final EJPoint jPoint;

    EExerciseReferenceType(EJPoint jPoint) {
        this.jPoint = jPoint;
    }

    /** The J point of a maximum-ST reference; null for the pre-stress reference. */
    public EJPoint getJPoint() {
        return jPoint;
    }

    /** The maximum-ST reference type of the J point. */
    public static EExerciseReferenceType fromJPoint(EJPoint jPoint) {
        for (EExerciseReferenceType type : values()) {
            // The null check skips PreStressReference. fromJPoint(J20) gives StMaxJ20,
            // InvalidJPoint matches StMaxInvalid directly, and null or any unmatched value falls
            // back to StMaxInvalid.
            if (type.jPoint != null && type.jPoint == jPoint) {
                return type;
            }
        }
        return StMaxInvalid;
    }
}
