/*
 * Read-only view of the signed-in user: login name, display name, institute and department.
 */
package ch.schiller.security.simple;

/** The signed-in user. */
public interface ISecuritySubject {

    /** The user's login name. */
    String getPrincipal();

    /** The user's name to show and to sign with. */
    String getName();

    String getInstitute();

    String getDepartment();
}
