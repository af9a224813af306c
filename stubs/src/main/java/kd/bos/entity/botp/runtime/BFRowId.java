/* Stand-in for the host platform: the id of a row in the business-flow tracker: bill table and id, row table and id. */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class BFRowId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long mainTableId;
	private final Long billId;
	private final Long tableId;
	private final Long entryId;

	public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.tableId = tableId;
		this.entryId = entryId;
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

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId) || o.getClass() != getClass()) {
			return false;
		}
		BFRowId r = (BFRowId) o;
		return Objects.equals(mainTableId, r.mainTableId) && Objects.equals(billId, r.billId)
				&& Objects.equals(tableId, r.tableId) && Objects.equals(entryId, r.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mainTableId, billId, tableId, entryId);
	}
}
