/* Stand-in for the host platform: an exchange rate field. */
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {
}
