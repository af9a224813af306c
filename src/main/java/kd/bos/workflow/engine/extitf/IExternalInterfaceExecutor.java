package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;

/**
 * 扩展点执行器接口
 *
 */
public interface IExternalInterfaceExecutor {
	/**
	 * value describes the plugin and its form depends on the executor. args are passed through to
	 * the plugin method.
	 */
	public Object execute(ExtItfCallerType type,Object value, Object... args) 
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
	/**
	 * 通过微服务调用插件
	 * @param type
	 * @param value
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public default Object executeByMicroService(ExtItfCallerType type,Object value, Object... args) 
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException{
	    // Executors without a remote path run in-process, so callers can use executeByMicroService
	    // for every executor.
	    return execute(type, value, args);
	}

}
