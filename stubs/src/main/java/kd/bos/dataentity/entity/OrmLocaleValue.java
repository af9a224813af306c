/* Stand-in for the host platform: the multilingual value a data entity holds for a multilingual property. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}
}
