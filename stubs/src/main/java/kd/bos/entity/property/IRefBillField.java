/* Stand-in for the host platform: a field that refers to a bill. */
package kd.bos.entity.property;

public interface IRefBillField {

	String getBillEntityId();
}
