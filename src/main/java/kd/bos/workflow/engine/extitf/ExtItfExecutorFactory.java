/*
 * Hands out one executor per extension type string, creating it on the first request and caching
 * it in a static map, so later calls return the same instance.
 */
package kd.bos.workflow.engine.extitf;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展点执行工厂
 * 
 */
public class ExtItfExecutorFactory
{
    private static Map<String, IExternalInterfaceExecutor> executorMap = new HashMap<>();

    /**
     * 获取扩展点执行类
     * 
     * @param type 扩展点类型
     * @return 扩展点执行
     */
    public static IExternalInterfaceExecutor getExecutor(String type)
    {
        IExternalInterfaceExecutor executor = executorMap.get(type);
        if (executor != null)
        {
            return executor;
        }
        // Any unrecognized type gets a default executor, which is also cached under that type. A
        // null type passes the map lookup but throws at this switch.
        switch (type)
        {
        case ExtItfConstants.PLUGIN:
            executor = new ExtItfPluginExecutor();
            break;
        case ExtItfConstants.SCRIPT:
            executor = new ExtItfScriptExecutor();
            break;
        case ExtItfConstants.OPERATION:
            executor = new ExtItfOperationExecutor();
            break;
        default:
            executor = new DefaultExtItfExecutor();
            break;
        }
        executorMap.put(type, executor);
        return executor;
    }
}
