/* Stand-in for the host platform: an organisation reference field. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

	private String orgFunc;

	/** The organisation function (view) the field filters by. */
	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}
}
