/* Stand-in for the host platform: the business apps (entity bos_devportal_bizapp through the ORM stand-in); a form's app comes from its entity metadata. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

	private static final String ENTITY = "bos_devportal_bizapp";

	private BizAppServiceHelp() {
	}

	/** The app of that id or number, or null. */
	public static DynamicObject getBizAppByID(String appId) {
		if (appId == null) {
			return null;
		}
		DynamicObject app = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("id", "=", appId)});
		return app != null ? app : BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("number", "=", appId)});
	}

	public static String getAppNumByAppId(String appId) {
		DynamicObject app = getBizAppByID(appId);
		return app == null ? null : app.getString("number");
	}

	public static String getAppIdByAppNumber(String appNumber) {
		DynamicObject app = getBizAppByID(appNumber);
		return app == null ? null : app.getString("id");
	}

	public static String getAppIdByFormNum(String formNumber) {
		return EntityMetadataCache.getDataEntityType(formNumber).getAppId();
	}

	public static DynamicObject getBizAppByFormID(String formNumber) {
		return getBizAppByID(getAppIdByFormNum(formNumber));
	}
}
