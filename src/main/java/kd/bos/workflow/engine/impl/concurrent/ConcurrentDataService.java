package kd.bos.workflow.engine.impl.concurrent;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * ConcurrentDataService.<br>
 */
public interface ConcurrentDataService {
	
	/**
	 * Entity "wf_concurrentdata".
	 */
	final static String ENTITY_CONCURRENTDATA = "wf_concurrentdata";

	/**
	 * key-ID.
	 */
	final static String ID = "id";
	
	/**
	 * key-DATA.
	 */
	final static String DATA = "data";
	
	/**
	 * key-TYPE.
	 */
	final static String TYPE = "type";
	
	/**
	 * key-STATE.
	 */
	final static String STATE = "state";
	
	/**
	 * key-CREATER.
	 */
	final static String CREATER = "creater";
	
	/**
	 * key-PARAM.
	 */
	final static String PARAM = "param";
	
	/**
	 * key-CREATEDATE.
	 */
	final static String CREATEDATE = "createdate";
	
	/**
	 * key-MODIFYDATE.
	 */
	final static String MODIFYDATE = "modifydate";
	
	/**
	 * 是否立即处理.
	 */
	final static String ISIMMEDIATELYHANDLE = "isImmediatelyhandle";
	
	/**
	 * 创建对象.
	 * @return ConcurrentDataService
	 */
	static ConcurrentDataService create() {
		// 获得package对应类的路径
		String className = "kd.bos.workflow.engine.impl.concurrent.impl.ConcurrentDataServiceImpl";
		// Returns the shared singleton, so callers must not hold per-call state on it.
		Object classInstance = TypesContainer.getOrRegisterSingletonInstance(className);
		return (ConcurrentDataService)classInstance;
	}
	
	/**
	 * 异步保存并发数据.
	 * @param data
	 * @param type
	 * @param param
	 */
	void gatherConcurrentData(String data, ConcurrentBizType type, Map<String, Object> param);
	
	/**
	 * 异步保存并发数据.
	 * @param creator
	 * @param data
	 * @param type
	 * @param param
	 */
	void gatherConcurrentData(Long creator, String data, ConcurrentBizType type, Map<String, Object> param);
	
}
