/* Stand-in for the host platform: the bill-flow links between bills, read from the tracker table t_botp_billtracker. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {

	private BFTrackerServiceHelper() {
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return findBills(entityNumber, billIds, false);
	}

	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return findBills(entityNumber, billIds, true);
	}

	public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
		Map<Long, BFRowLinkUpNode> nodes = new HashMap<>();
		Long tableId = mainTableId(entityNumber);
		if (tableId == null) {
			return nodes;
		}
		for (Long billId : billIds) {
			BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(tableId, billId));
			fillUp(node, onlyDirect, new HashSet<>());
			nodes.put(billId, node);
		}
		return nodes;
	}

	public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirect) {
		Map<Long, BFRowLinkDownNode> nodes = new HashMap<>();
		Long tableId = mainTableId(entityNumber);
		if (tableId == null) {
			return nodes;
		}
		for (Long billId : billIds) {
			BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(tableId, billId));
			fillDown(node, onlyDirect, new HashSet<>());
			nodes.put(billId, node);
		}
		return nodes;
	}

	/** The tracked rows of the bills, each with its direct source row (the tracker holds direct links only). */
	public static List<BFRow> loadSourceRowIds(String entityNumber, Long[] billIds, OperateOption option) {
		List<BFRow> rows = new ArrayList<>();
		Long tableId = mainTableId(entityNumber);
		if (tableId == null) {
			return rows;
		}
		for (Long billId : billIds) {
			BFRowId row = rowId(tableId, billId);
			for (BFRowId source : links(row, false)) {
				rows.add(new BFRow(row, source));
			}
		}
		return rows;
	}

	private static void fillDown(BFRowLinkDownNode node, boolean onlyDirect, Set<BFRowId> seen) {
		seen.add(node.getRowId());
		for (BFRowId target : links(node.getRowId(), true)) {
			BFRowLinkDownNode child = new BFRowLinkDownNode(target);
			node.getTNodes().put(target, child);
			if (!onlyDirect && !seen.contains(target)) {
				fillDown(child, false, seen);
			}
		}
	}

	private static void fillUp(BFRowLinkUpNode node, boolean onlyDirect, Set<BFRowId> seen) {
		seen.add(node.getRowId());
		for (BFRowId source : links(node.getRowId(), false)) {
			BFRowLinkUpNode parent = new BFRowLinkUpNode(source);
			node.getSNodes().put(source, parent);
			if (!onlyDirect && !seen.contains(source)) {
				fillUp(parent, false, seen);
			}
		}
	}

	/** The bills linked to the row: its targets when down, else its sources. */
	private static List<BFRowId> links(BFRowId row, boolean down) {
		String sql = down ? "SELECT fttableid, ftbillid FROM t_botp_billtracker WHERE fstableid = ? AND fsbillid = ? ORDER BY fid"
				: "SELECT fstableid, fsbillid FROM t_botp_billtracker WHERE fttableid = ? AND ftbillid = ? ORDER BY fid";
		return DB.query(DBRoute.base, sql, new Object[] { row.getMainTableId(), row.getBillId() }, rs -> {
			List<BFRowId> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(rowId(rs.getLong(1), rs.getLong(2)));
			}
			return rows;
		});
	}

	private static Map<String, HashSet<Long>> findBills(String entityNumber, Long[] billIds, boolean down) {
		Map<String, HashSet<Long>> bills = new HashMap<>();
		Long tableId = mainTableId(entityNumber);
		if (tableId == null) {
			return bills;
		}
		Set<BFRowId> seen = new HashSet<>();
		List<BFRowId> todo = new ArrayList<>();
		for (Long billId : billIds) {
			todo.add(rowId(tableId, billId));
		}
		while (!todo.isEmpty()) {
			BFRowId row = todo.remove(0);
			if (!seen.add(row)) {
				continue;
			}
			for (BFRowId linked : links(row, down)) {
				TableDefine table = ConvertMetaServiceHelper.loadTableDefine(linked.getMainTableId());
				if (table != null) {
					bills.computeIfAbsent(table.getEntityNumber(), k -> new HashSet<>()).add(linked.getBillId());
				}
				todo.add(linked);
			}
		}
		return bills;
	}

	/**
	 * Each bill stands as a single row here: the entry table and entry id repeat the main table
	 * and bill id, whereas the platform's tracker links the entry rows of bills.
	 */
	private static BFRowId rowId(Long tableId, Long billId) {
		return new BFRowId(tableId, billId, tableId, billId);
	}

	static Long mainTableId(String entityNumber) {
		return DB.query(DBRoute.base, "SELECT ftableid FROM t_botp_tabledefine WHERE fentitynumber = ? AND fentitykey = ?",
				new Object[] { entityNumber, entityNumber }, rs -> rs.next() ? rs.getLong(1) : null);
	}
}
