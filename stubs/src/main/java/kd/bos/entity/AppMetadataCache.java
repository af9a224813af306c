/* Stand-in for the host platform: applications by id, read from the host's application entity (bos_devportal_bizapp). */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

	private AppMetadataCache() {
	}

	/** The application with that id (or number); null when there is none. */
	public static AppInfo getAppInfo(String appId) {
		if (appId == null) {
			return null;
		}
		QFilter filter = new QFilter("id", "=", appId).or(new QFilter("number", "=", appId));
		DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,bizcloud", new QFilter[] {filter});
		return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"), app.getString("bizcloud"));
	}
}
