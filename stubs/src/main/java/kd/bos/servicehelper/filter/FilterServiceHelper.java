/* Stand-in for the host platform: saved list filter schemes; the stand-in host keeps none. */
package kd.bos.servicehelper.filter;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {

	private FilterServiceHelper() {
	}

	public static FilterScheme getFilterSchemeById(String schemeId) {
		return null;
	}

	public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Object extParam) {
		return null;
	}
}
