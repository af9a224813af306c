/* Stand-in for the host platform: the registration of an entity table in the business-flow tracker. */
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private Long tableId;
	private String entityNumber;
	private String entityKey;

	public Long getTableId() {
		return tableId;
	}

	public void setTableId(Long tableId) {
		this.tableId = tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}
}
