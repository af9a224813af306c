/*
 * Resolves bill URLs for business keys by calling an event plugin remotely through the target
 * app's IEventService. The plugin class and app id come from pluginMap, and the app id falls back
 * to "wf". buildBillUrl is tried first and should return a key-to-URL map. If it returns null or
 * throws a RuntimeException, buildUrl is called instead, and its single URL is assigned to every
 * business key. Other failures are wrapped in a KDException with a localized message.
 */
package kd.bos.bec.engine.utils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class BecUtils {
    private static Log logger = LogFactory.getLog(BecUtils.class);
    public static final String APPIDFORBEC = "0P2FWW95+QU6";

    public static Map<String, String> pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext, List<String> businesskeys) {
        Map<String, String> urlMap = Maps.newHashMap();
        String plugin = (String)pluginMap.get("class");
        String appId = (String)pluginMap.get("appid");
        if (WfUtils.isEmpty(appId)) {
            appId = "wf";
        }

        try {
			// Passes the plugin class name, the plugin method name and the event wrapped in an
			// argument array.
			Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[]{plugin, "buildBillUrl", new Object[]{edContext.getEvent()}});
            // A result that is neither a Map nor null, such as a String, leaves urlMap empty, and
            // that empty map is returned.
            if (url instanceof Map) {
                urlMap = (Map) url;
            } else if (null == url) {
                // 插件未实现buildBillUrl时，改用旧接口buildUrl
                return callTheOldInterface(edContext, businesskeys, urlMap, plugin, appId);
            }
        } catch (RuntimeException runtime) {
            // Runtime failures of the new interface fall back to buildUrl; only checked exceptions
            // reach the next catch.
            return callTheOldInterface(edContext, businesskeys, urlMap, plugin, appId);
        } catch (Exception e) {
            throw new KDException(e, WFErrorCode.bizEventError(), new Object[]{String.format(ResManager.loadKDString("通过插件解析单据链接失败：%s", "EventMicroServiceJobHandler_23", "bos-wf-engine"), e.getMessage())});
        }

        return urlMap;
    }

    /**
     * In both fallback paths urlMap is still the empty map created by the caller, so the result
     * holds only what buildUrl provides.
     */
    private static Map<String, String> callTheOldInterface(EventDispatchContext edContext, List<String> businesskeys, Map<String, String> urlMap, String plugin, String appId) {
        logger.debug("通过插件计算单据链接时,插件中没实现IEventService接口的buildBillUrl方法。");

        try {
            Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[]{plugin, "buildUrl", new Object[]{edContext.getEvent()}});
            // One URL is shared by all keys: keys "1001" and "1002" with result "u" give {1001=u,
            // 1002=u}. A non-String result returns the map empty.
            if (url instanceof String) {
                for (String businesskey : businesskeys) {
					urlMap.put(businesskey, (String) url);
                }
            }

            return urlMap;
        } catch (Exception e) {
            throw new KDException(e, WFErrorCode.bizEventError(), new Object[]{String.format(ResManager.loadKDString("通过插件解析单据链接失败：%s", "EventMicroServiceJobHandler_23", "bos-wf-engine"), e.getMessage())});
        }
    }

    @Deprecated
    public static String pluginCalculator(Map<String, Object> pluginMap, EventDispatchContext edContext) {
        String plugin = (String)pluginMap.get("class");
        String appId = (String)pluginMap.get("appid");
        if (WfUtils.isEmpty(appId)) {
            appId = "wf";
        }

        Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), "invokeEventPlugin", new Object[]{plugin, "buildUrl", new Object[]{edContext.getEvent()}});
        // Calls buildUrl directly with no fallback and returns the plugin's result as text.
        return url.toString();
    }
}
