/* Stand-in for the host platform: a reference field whose referenced entity is chosen by another field. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
