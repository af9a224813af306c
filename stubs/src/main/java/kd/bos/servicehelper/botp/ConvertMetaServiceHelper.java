/* Stand-in for the host platform: the bill conversion rules (the stand-in host defines none) and the tracker's table definitions (t_botp_tabledefine). */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		return new ArrayList<>();
	}

	public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
		return new ArrayList<>();
	}
}
