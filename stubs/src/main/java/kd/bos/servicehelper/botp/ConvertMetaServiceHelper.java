/* Stand-in for the host platform: the bill conversion rules (t_botp_convertrule) and the tracker's table definitions (t_botp_tabledefine). */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

	private ConvertMetaServiceHelper() {
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return DB.query(DBRoute.base, "SELECT ftableid, fentitynumber, fentitykey FROM t_botp_tabledefine WHERE ftableid = ?",
				new Object[] { tableId }, rs -> {
					if (!rs.next()) {
						return null;
					}
					TableDefine table = new TableDefine();
					table.setTableId(rs.getLong(1));
					table.setEntityNumber(rs.getString(2));
					table.setEntityKey(rs.getString(3));
					return table;
				});
	}

	/** The rules from the source bill to the target bill, disabled ones too. */
	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		// Only the id, the name and the two flags are filled here, whereas the platform's rules
		// also carry their field mappings and other settings.
		return DB.query(DBRoute.base, "SELECT fid, fname, fenabled, fvisibled FROM t_botp_convertrule"
				+ " WHERE fsourceentitynumber = ? AND ftargetentitynumber = ? ORDER BY fid",
				new Object[] { sourceEntityNumber, targetEntityNumber }, rs -> {
					List<ConvertRuleElement> rules = new ArrayList<>();
					while (rs.next()) {
						ConvertRuleElement rule = new ConvertRuleElement();
						rule.setId(rs.getString(1));
						rule.setName(new LocaleString(rs.getString(2)));
						rule.setEnabled("1".equals(rs.getString(3)));
						rule.setVisibled("1".equals(rs.getString(4)));
						rules.add(rule);
					}
					return rules;
				});
	}

	/** The bills that have a rule with the bill: its targets for a push, its sources for a draw (without their rules). */
	public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
		boolean push = opType == ConvertOpType.Push;
		return DB.query(DBRoute.base, push
				? "SELECT DISTINCT ftargetentitynumber FROM t_botp_convertrule WHERE fsourceentitynumber = ? ORDER BY 1"
				: "SELECT DISTINCT fsourceentitynumber FROM t_botp_convertrule WHERE ftargetentitynumber = ? ORDER BY 1",
				new Object[] { entityNumber }, rs -> {
					List<ConvertBill> bills = new ArrayList<>();
					while (rs.next()) {
						ConvertBill bill = new ConvertBill();
						bill.setEntityNumber(rs.getString(1));
						MainEntityType type = EntityMetadataCache.getDataEntityType(bill.getEntityNumber());
						bill.setEntityName(type == null ? bill.getEntityNumber() : type.getDisplayName().getLocaleValue());
						bills.add(bill);
					}
					return bills;
				});
	}
}
