/*
 * Lists the privileges that user management can grant, from editing and validating interpretations
 * to handling recordings, settings and service functions.
 */
package ch.schiller.usermanagement.model;

/** What a user may do. */
public enum EPrivilege {
    EditInterpretation,
    ValidateInterpretation,
    RevalidateInterpretation,
    EditRecording,
    DeleteRecording,
    ExportRecording,
    EditSettings,
    ServiceFunctions
}
