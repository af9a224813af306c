package kd.bos.workflow.util.concurrent;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A handler that computes a value for a cache entry and later persists it. calculateValue's string
 * is what insertToDB receives.
 */
public interface IConcurrentInfoHandler {

    /**
     * 计算cacheInfo对应的值
     * @param commandContext
     */
    String calculateValue(CommandContext commandContext);

    /**
     * 将计算值持久化到DB
     * @param value
     * @param commandContext
     */
    void insertToDB(String value, CommandContext commandContext);
}
