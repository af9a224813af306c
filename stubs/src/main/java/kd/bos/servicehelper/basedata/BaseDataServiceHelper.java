/* Stand-in for the host platform: base data: the work calendar; the stand-in host has none. */
package kd.bos.servicehelper.basedata;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

	public DynamicObject getWorkCalendar(long orgId) {
		return null;
	}

	public DynamicObject getWorkCalendar(long orgId, Date begin, Date end) {
		return null;
	}
}
