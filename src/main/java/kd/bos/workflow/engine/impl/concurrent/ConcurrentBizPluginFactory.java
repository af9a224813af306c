/*
 * Maps each concurrent business type's string key to the fully qualified name of its
 * implementation class. The map is filled once in a static block. A lookup resolves the name to a
 * container-registered singleton, which is cast to ConcurrentDataDealService.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * concurrentbizplugin Factory.<br>
 */
public class ConcurrentBizPluginFactory {

    private static Map<String, String> bizPlugins = new HashMap<>();
	
    static {
    	// The map is written only here, during class initialization, so later lookups only read
    	// it.
    	bizPlugins.put(ConcurrentBizType.MESSAGEQUANTITYSUMMARY.getType(), "kd.bos.workflow.engine.impl.concurrent.impl.MessageQSConsurrentDataDealServiceImpl");
    	
    	bizPlugins.put(ConcurrentBizType.MESSAGEARCHIVERESULTNOTIFY.getType(), "kd.bos.message.archive.service.impl.MessageArchiveResultNotifyServiceImpl");
    	bizPlugins.put(ConcurrentBizType.CORRECTLOGINUSERQSINFO.getType(), "kd.bos.workflow.engine.impl.concurrent.impl.CorrectLoginUserQSInfoServiceImpl");
    	bizPlugins.put(ConcurrentBizType.BECCONSUMERTRANSFORM.getType(), "kd.bos.workflow.engine.impl.concurrent.impl.BecDealConsumerServiceImpl");
    }
    
    /**
     *
     * @param concurrentBizType
     * @return plugin instance
     */
    public static ConcurrentDataDealService getPlugin(ConcurrentBizType concurrentBizType) {
        String bizType = concurrentBizType.getType();
        String className = bizPlugins.get(bizType);
        // MESSAGEQUANTITYSUMMARYPREHEAT has no entry, so asking for it reaches this point and
        // throws.
        if(className == null) {
            throw new RuntimeException(String.format("%s plugin not find", bizType));
        }
        // Classes are named as strings and resolved through the container, so repeated calls for
        // one type return the registered singleton.
        return (ConcurrentDataDealService)TypesContainer.getOrRegisterSingletonInstance(className);
    }
    
}
