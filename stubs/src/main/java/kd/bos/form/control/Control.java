/* Stand-in for the host platform: a control on a form. */
package kd.bos.form.control;

public class Control {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
