/* Stand-in for the host platform: the id of a business-flow row of another tenant/account. */
package kd.bos.entity.ctbotp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class CtBFRowId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tenantId;
	private final String accountId;
	private final Long mainTableId;
	private final Long billId;
	private final Long tableId;
	private final Long entryId;
	private String mainEntityKey;
	private String mainEntityName;
	private String syncModel;

	public CtBFRowId(String tenantId, String accountId, Long mainTableId, Long billId, Long tableId, Long entryId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.tableId = tableId;
		this.entryId = entryId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public String getMainEntityKey() {
		return mainEntityKey;
	}

	public void setMainEntityKey(String mainEntityKey) {
		this.mainEntityKey = mainEntityKey;
	}

	public String getMainEntityName() {
		return mainEntityName;
	}

	public void setMainEntityName(String mainEntityName) {
		this.mainEntityName = mainEntityName;
	}

	/** How the row is kept in step with its counterpart (SyncModelEnum value). */
	public String getSyncModel() {
		return syncModel;
	}

	public void setSyncModel(String syncModel) {
		this.syncModel = syncModel;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CtBFRowId)) {
			return false;
		}
		CtBFRowId r = (CtBFRowId) o;
		return Objects.equals(tenantId, r.tenantId) && Objects.equals(accountId, r.accountId)
				&& Objects.equals(mainTableId, r.mainTableId) && Objects.equals(billId, r.billId)
				&& Objects.equals(tableId, r.tableId) && Objects.equals(entryId, r.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, accountId, mainTableId, billId, tableId, entryId);
	}
}
