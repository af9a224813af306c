package kd.bos.workflow.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * Reads the workflow's system parameters from the configuration centre (wf_confcenter: key,
 * value).
 */
public class WfComConfigurationUtil {

    private static final Log logger = LogFactory.getLog(WfComConfigurationUtil.class);

    private static final String CONFCENTER = "wf_confcenter";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String MAXENTRYCOUNT = "maxEntryCount";
    private static final int ALLENTRIES = -1;

    private WfComConfigurationUtil() {
    }

    /** The value of the parameter, or null when it is not set or can't be read. */
    public static Object getConfigCenterVal(String key) {
        try {
            // Loads only the value field of the row whose key matches, through the cache.
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(CONFCENTER, VALUE,
                    new QFilter[] { new QFilter(KEY, "=", key) });
            return obj == null ? null : obj.get(VALUE);
        } catch (Exception e) {
            logger.warn(String.format("there is error on getting configcenter value: %s", WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }

    /**
     * How many entry rows of the bills of the entity the engine loads: the parameter
     * "maxEntryCount.&lt;entity&gt;", else "maxEntryCount", else -1 (all rows).
     */
    public static int getMaxEntryCount(String entityNumber) {
        Object value = getConfigCenterVal(MAXENTRYCOUNT + "." + entityNumber);
        // The entity's own parameter wins. E.g. "maxEntryCount.bos_user" = "50" gives 50; if it is
        // unset and "maxEntryCount" = "20", the result is 20.
        if (WfUtils.isEmptyString(value)) {
            value = getConfigCenterVal(MAXENTRYCOUNT);
        }
        try {
            // Trimmed, so " 50 " gives 50. Text that is not a number, such as "abc", gives -1 (all
            // rows) instead of failing.
            return WfUtils.isEmptyString(value) ? ALLENTRIES : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return ALLENTRIES;
        }
    }
}
