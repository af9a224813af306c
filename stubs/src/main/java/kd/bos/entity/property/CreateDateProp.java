/* Stand-in for the host platform: the creation time field of an entity. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
