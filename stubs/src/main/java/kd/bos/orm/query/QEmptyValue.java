/* Stand-in for the host platform: the value of a QFilter that compares with nothing (is null / is not null). */
package kd.bos.orm.query;

public final class QEmptyValue {

	public static final QEmptyValue value = new QEmptyValue();

	private QEmptyValue() {
	}

	@Override
	public String toString() {
		return "";
	}
}
