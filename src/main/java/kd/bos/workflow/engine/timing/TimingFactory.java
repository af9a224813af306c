/*
 * Maps timing type names to processor classes and creates a new processor instance for each
 * request. Only "waitTask" is registered, so any other type returns null.
 */
package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 定时操作工厂类
 * 
 *
 */
public class TimingFactory {

    private static Map<String, Class<?>> types;

    static {
        types = new HashMap<>();
        types.put("waitTask", WaitTaskTimingProcessor.class);
    }

    public static ITimingProcessor getTimingOperateProcessor(String type) {
        Class<?> clazz = types.get(type);
        if (clazz != null) {
            return (ITimingProcessor)TypesContainer.createInstance(clazz);
        }
        return null;
    }

}
