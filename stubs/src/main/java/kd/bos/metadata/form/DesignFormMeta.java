/* Stand-in for the host platform: the stored design of a form (its XML). */
package kd.bos.metadata.form;

public class DesignFormMeta {

	private String dataXml;

	public String getDataXml() {
		return dataXml;
	}

	public void setDataXml(String dataXml) {
		this.dataXml = dataXml;
	}
}
