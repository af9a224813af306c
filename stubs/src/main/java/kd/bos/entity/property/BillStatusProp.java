/* Stand-in for the host platform: the bill status drop-down field. */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
