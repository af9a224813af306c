/* Stand-in for the host platform: the business clouds (entity bos_devportal_bizcloud through the ORM stand-in). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {

	private static final String ENTITY = "bos_devportal_bizcloud";

	private BizCloudServiceHelp() {
	}

	/** The cloud of that id or number, or null. */
	public static DynamicObject getBizCloudByID(String cloudId) {
		if (cloudId == null) {
			return null;
		}
		DynamicObject cloud = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("id", "=", cloudId)});
		return cloud != null ? cloud : BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("number", "=", cloudId)});
	}

	/** The cloud the app belongs to. */
	public static DynamicObject getBizCloudByAppID(String appId) {
		DynamicObject app = BizAppServiceHelp.getBizAppByID(appId);
		return app == null ? null : app.getDynamicObject("bizcloud");
	}
}
