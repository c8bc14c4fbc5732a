/*
 * Grades chest recoil between compressions as Ok or Poor, or Undefined.
 */
package ch.schiller.ecg.pdms.model.event.rescue.enums;

/** Whether the chest was released fully between compressions. */
public enum ECCRecoil {
    Undefined, Ok, Poor
}
