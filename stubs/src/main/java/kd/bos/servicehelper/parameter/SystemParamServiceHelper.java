/* Stand-in for the host platform: app parameters read from t_bas_appparam (JSON values). */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	private SystemParamServiceHelper() {
	}

	/** The parameter's value, or null when it is not set; one value serves every app and org. */
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		String value = DB.query(DBRoute.base, "select fvalue from t_bas_appparam where fkey = ?", new Object[] {key},
				rs -> rs.next() ? rs.getString(1) : null);
		return value == null ? null : JSON.parse(value);
	}
}
