/* Stand-in for the host platform: a big integer (long) field. */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
