/* Stand-in for the host platform: a user reference field. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
