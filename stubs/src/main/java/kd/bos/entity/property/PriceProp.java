/* Stand-in for the host platform: a price field. */
package kd.bos.entity.property;

public class PriceProp extends AmountProp {
}
