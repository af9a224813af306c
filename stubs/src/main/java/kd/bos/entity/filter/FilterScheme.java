/* Stand-in for the host platform: a saved filter scheme of a list form. */
package kd.bos.entity.filter;

public class FilterScheme {

	private String formId;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}
}
