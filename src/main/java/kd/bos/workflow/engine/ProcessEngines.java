/*
 * Keeps a static registry of workflow process engines keyed by name and builds them on demand.
 * getProcessEngine checks isInitialized and, when no initialized engine is stored under the name,
 * calls the synchronized init. init checks again and then builds a multi-tenant engine whose
 * configuration holds fixed event listener maps, a model cache limit and switches read from
 * WfConfigurationUtil. The built engine is stored under the requested name, and its
 * ProcessEngineInfo is indexed by the engine's own name, by the requested name and in an ordered
 * list. destroy swaps in an empty engine map, closes each engine it held and clears the three info
 * indexes.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.ProcessEngineInfoImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.listener.JobFinishExecuteTestingPlanListener;
import kd.bos.workflow.engine.runtime.EnterBoundaryErrorListener;
import kd.bos.workflow.engine.task.center.EntityCreateListener;
import kd.bos.workflow.engine.task.center.EntityDeleteListener;
import kd.bos.workflow.engine.task.center.EntityUpdateListener;
import kd.bos.workflow.engine.task.center.ProcessCreateListener;
import kd.bos.workflow.engine.task.center.ProcessDeleteListener;
import kd.bos.workflow.engine.task.center.TaskAssignListener;
import kd.bos.workflow.engine.task.center.TaskCompleteListener;
import kd.bos.workflow.engine.task.center.TaskCoordinateListener;
import kd.bos.workflow.engine.task.center.TaskCreateListener;
import kd.bos.workflow.engine.task.center.TaskDelegateListener;
import kd.bos.workflow.engine.task.center.TaskDelegateResumeListener;
import kd.bos.workflow.engine.task.center.TaskDeleteListener;
import kd.bos.workflow.engine.task.center.TaskSkipListener;
import kd.bos.workflow.engine.task.center.TaskTransferListener;
import kd.bos.workflow.engine.task.center.TaskTransferWithdrawListener;
import kd.bos.workflow.engine.task.center.TaskWithdrawDeleteListener;
import kd.bos.workflow.engine.task.center.TaskWithdrawRestoreListener;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 负责管理和创建{@link ProcessEngine}，是引入工作流引擎需要使用的第一个类。
 * 
 */
public abstract class ProcessEngines {
  
  protected static Log log = LogFactory.getLog(ProcessEngines.class);
  
  /**
   * The same key is used by init(), getDefaultProcessEngine and isInitialized(), so all three
   * address one map entry.
   */
  public static final String NAME_DEFAULT = "default";
  
  /**
   * Holds engines under the name passed to init, or under getName() when added through
   * registerProcessEngine; a stored engine counts only once its initialized flag is set.
   */
  protected static Map<String, ProcessEngine> processEnginesMap = new HashMap(); // key:name
  /**
   * Keyed by the built engine's own getName(), which need not match the name requested from init.
   */
  protected static Map<String, ProcessEngineInfo> processEngineInfosByName = new HashMap();
  /**
   * Keyed by the engine name given to init; initProcessEngineFromDefault uses it to find and drop
   * an earlier info for that name.
   */
  protected static Map<String, ProcessEngineInfo> processEngineInfosByResourceUrl = new HashMap();
  /**
   * A re-init removes the old info and appends the new one at the end.
   */
  protected static List<ProcessEngineInfo> processEngineInfos = new ArrayList(); // for keeping the order

  /**
   * Holds the class lock, and the nested init re-enters the same monitor.
   */
  public static synchronized void init() {
    init(NAME_DEFAULT);
  }
  
  /**
   * 根据指定的资源URL初始化工作流引擎。
   * @param engineName 初始化时使用流程引擎名字
   */
	public static synchronized void init(String engineName) {
		// This check runs again under the class lock, so two threads racing through
		// getProcessEngine build the engine once; the second sees it initialized and only logs.
		if (!isInitialized(engineName)) {
			if (processEnginesMap == null) {
				processEnginesMap = new HashMap();
			}

			try {
				initProcessEngineFromDefault(engineName);
			} catch (Exception e) {
				// Any failure, including the WFException thrown after logging in
				// initProcessEngineFromDefault, reaches callers as KDBizException with the
				// engine-start error code and the cause's message.
				throw new KDBizException(e, WFErrorCode.engineStartErrored(), new Object[] { e.getMessage() });
			}

		} else {
			log.info("Process engines already initialized");
		}
	}

  /**
   * Keys by the engine's own name and leaves the info maps untouched; isInitialized still requires
   * the engine's initialized flag.
   */
  public static void registerProcessEngine(ProcessEngine processEngine) {
    processEnginesMap.put(processEngine.getName(), processEngine);
  }

  /**
   * Removes by getName(), so an engine that init stored under a different requested name stays in
   * the map.
   */
  public static void unregister(ProcessEngine processEngine) {
    processEnginesMap.remove(processEngine.getName());
  }

  private static ProcessEngineInfo initProcessEngineFromDefault(String engineName) {
    // An info already stored here means an earlier init succeeded but the engine is now absent or
    // not initialized; its entries are dropped before rebuilding, so the indexes hold one info per
    // name.
    ProcessEngineInfo processEngineInfo = processEngineInfosByResourceUrl.get(engineName);
    if (processEngineInfo != null) {
      processEngineInfos.remove(processEngineInfo);
      // Name-keyed entries are removed only for infos that carry no exception.
      if (processEngineInfo.getException() == null) {
        String processEngineName = processEngineInfo.getName();
        processEnginesMap.remove(engineName);
        processEngineInfosByName.remove(processEngineName);
      }
      processEngineInfosByResourceUrl.remove(processEngineInfo.getResourceUrl());
    }

    try {
      ProcessEngine processEngine = null;
      
      processEngine = buildProcessEngine();

      // The flag is set before the engine is put in the map, so an engine that isInitialized finds
      // there already reports initialized.
      processEngine.setInitialized(true);
      String processEngineName = processEngine.getName();
      log.info(String.format("initialised process engine %s", processEngineName));
      processEngineInfo = new ProcessEngineInfoImpl(processEngineName, engineName, null);
      // Stored under the requested name rather than getName(), which is the key getProcessEngine
      // reads back.
      processEnginesMap.put(engineName, processEngine);
      processEngineInfosByName.put(processEngineName, processEngineInfo);
    } catch (Exception e) {
      log.error(String.format("Exception while initializing process engine: %s", e.getMessage()), e);
      // The two puts after this try are skipped, so a failed build leaves no info for this name.
      throw new WFException(e.getMessage(), e);
    }

    processEngineInfosByResourceUrl.put(engineName, processEngineInfo);
    processEngineInfos.add(processEngineInfo);

    return processEngineInfo;
  }
  
	private static ProcessEngine buildProcessEngine() {

		ProcessEngineConfigurationImpl processEngineConfiguration = null;

		// multi-tenant
		processEngineConfiguration = ProcessEngineConfiguration
				.createMultiTenantProcessEngineConfiguration();

		processEngineConfiguration.setAsyncExecutorActivate(true); // 异步Activate
		processEngineConfiguration.setAsyncExecutorMessageQueueMode(true); // 是否启动mq

		processEngineConfiguration.setTypedEventListeners(getTypeListeners());// 事件监听器
		processEngineConfiguration.setTestingEventListeners(getTestingListeners());// 试运行事件
		// A configured limit above zero is used as is; zero or a negative value falls back to 300.
		// For example, 500 stays 500 while 0 becomes 300.
		int limit = WfConfigurationUtil.getProcessModelCacheLimit();
		if (limit > 0) {
			processEngineConfiguration.setProcessDefinitionCacheLimit(limit); // 缓存的流程模型的最大数量
		} else {
			processEngineConfiguration.setProcessDefinitionCacheLimit(300); // 缓存的流程模型的最大数量
		}
		processEngineConfiguration.setTestingPlanEventListeners(getTestingPlanListeners());// 试运行事件

		// WfConfigurationUtil reports disable switches, so each one is negated: a true disable
		// flag turns the feature off.
		processEngineConfiguration.setEnableEventDispatcher(!WfConfigurationUtil.disableInnerEvent()); // 是否开启事件派发器
		processEngineConfiguration.setEnableBecEventDispatcher(!WfConfigurationUtil.disableBecEventTrigger()); // 是否开启基础平台事件派发器
		processEngineConfiguration.setEnableDatabaseEventLogging(!WfConfigurationUtil.disableEventLog()); // 是否开启事件日志记录
		processEngineConfiguration.setEnableOperationLogging(!WfConfigurationUtil.disableOperationLog()); // 是否开启操作日志记录

		return processEngineConfiguration.buildProcessEngine();
	}
  
  /**
   * 获取事件监听类型。
   * 
   * @return 返回事件类型和对应监听器的Map
   */
	private static Map<String, List<ActivitiEventListener>> getTypeListeners() {
		// Each event type's name() string maps to its own single-listener list; a fresh ArrayList
		// per type keeps the lists independent, so adding to one type's list cannot affect
		// another.
		Map<String, List<ActivitiEventListener>> typedListeners = new HashMap<String, List<ActivitiEventListener>>(16);
		List<ActivitiEventListener> listeners = null;

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new EnterBoundaryErrorListener()); // 监听边界事件的报错进入触发事件
		typedListeners.put(ActivitiEventType.NODE_ENTERBOUNDARYERROR.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new EntityCreateListener()); // Entity创建事件
		typedListeners.put(ActivitiEventType.ENTITY_CREATED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new EntityDeleteListener()); // Entity删除事件
		typedListeners.put(ActivitiEventType.ENTITY_DELETED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new EntityUpdateListener()); // Entity更新事件
		typedListeners.put(ActivitiEventType.ENTITY_UPDATED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskTransferListener());//任务转办事件
		typedListeners.put(ActivitiEventType.TASK_TRANSFER.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskTransferWithdrawListener());//任务转办撤回事件
		typedListeners.put(ActivitiEventType.TASK_WITHDRAWTRANSFER.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskCoordinateListener());//任务协办事件
		typedListeners.put(ActivitiEventType.TASK_COORDINATE.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskDelegateListener());//任务委托事件
		typedListeners.put(ActivitiEventType.TASK_DELEGATE.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskDelegateResumeListener());//任务委托恢复事件
		typedListeners.put(ActivitiEventType.TASK_DELEGATERESUME.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskWithdrawDeleteListener());// 任务移除事件
		typedListeners.put(ActivitiEventType.TASKWITHDRAW_DELETE.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskWithdrawRestoreListener());// 任务复原事件
		typedListeners.put(ActivitiEventType.TASKWITHDRAW_RESTORE.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskCreateListener());// 任务创建事件
		typedListeners.put(ActivitiEventType.TASK_CREATED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskAssignListener());// 任务指派事件
		typedListeners.put(ActivitiEventType.TASK_ASSIGN.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskSkipListener());//任务跳过事件
		typedListeners.put(ActivitiEventType.TASK_SKIP.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskCompleteListener());// 任务完成事件
		typedListeners.put(ActivitiEventType.TASK_COMPLETED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new TaskDeleteListener());// 任务删除事件
		typedListeners.put(ActivitiEventType.TASK_DELETED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new ProcessCreateListener());// 流程实例创建事件
		typedListeners.put(ActivitiEventType.PROCESS_STARTED.name(), listeners);

		listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new ProcessDeleteListener());// 流程实例删除事件
		typedListeners.put(ActivitiEventType.PROCESS_DELETE.name(), listeners);
		return typedListeners;
	}
  
  /**
   * 获取试运行事件监听器，当前为空。
   */
	private static Map<String, List<ActivitiEventListener>> getTestingListeners() {
		// Returns an empty mutable map rather than null, so the configuration receives a map with
		// no testing listeners.
		return new HashMap<String, List<ActivitiEventListener>>();
	}
  
  /**
   * 获取试运行监听器
   */
	private static Map<String, List<ActivitiEventListener>> getTestingPlanListeners() {
		// Only JOB_FINISH_DOTESTINGPLAN gets a listener here.
		Map<String, List<ActivitiEventListener>> testingPlanListeners = new HashMap<String, List<ActivitiEventListener>>();
		List<ActivitiEventListener> listeners = new ArrayList<ActivitiEventListener>();
		listeners.add(new JobFinishExecuteTestingPlanListener());
		testingPlanListeners.put(ActivitiEventType.JOB_FINISH_DOTESTINGPLAN.name(), listeners);
		return testingPlanListeners;
	}
  
  public static List<ProcessEngineInfo> getProcessEngineInfos() {
    // Returns the live list, so callers see later re-inits and the clearing done by destroy.
    return processEngineInfos;
  }
  
  public static ProcessEngineInfo getProcessEngineInfo(String processEngineName) {
    // Looks up by the engine's own getName(), not by the name passed to init; returns null for an
    // unknown name or after destroy.
    return processEngineInfosByName.get(processEngineName);
  }

  /**
   * 获取默认流程引擎，如果工作流引擎尚未初始化则会触发工作流引擎的初始化。
   *
   * @return 默认工作流引擎。
   */
  public static ProcessEngine getDefaultProcessEngine() {
    return getProcessEngine(NAME_DEFAULT);
  }

  /**
   * 获取工作流引擎。
   * 
   * @param processEngineName
   *              工作流名称。
   * @return 返回指定名称的工作流引擎。
   */
	public static ProcessEngine getProcessEngine(String processEngineName) {
		// This check runs without the lock; init repeats it under the lock, so concurrent first
		// calls build one engine.
		if (!isInitialized(processEngineName)) {
			init(processEngineName);
		}
		// init registers the built engine under the requested processEngineName.
		return processEnginesMap.get(processEngineName);
	}

  /**
   * 获取所有流程引擎，key为引擎名称
   * 
   * @return 返回引擎名称和引擎实例的映射
   */
  public static Map<String, ProcessEngine> getProcessEngines() {
    // Returns the live map; destroy replaces the field, so a map obtained earlier keeps the old
    // entries.
    return processEnginesMap;
  }

  public static synchronized void destroy() {

    // The copy is taken and the field replaced before closing, so lookups during the loop see an
    // empty map, and any init they start waits for this lock.
    Map<String, ProcessEngine> engines = new HashMap<String, ProcessEngine>(processEnginesMap);
    processEnginesMap = new HashMap<String, ProcessEngine>();

    for (Map.Entry<String, ProcessEngine> entry : engines.entrySet()) {

      String processEngineName = entry.getKey();
      ProcessEngine processEngine = entry.getValue();

      // Close process engine
      try {
        // A failure on one engine is logged and the loop continues, so each engine in the snapshot
        // gets a close attempt.
        processEngine.close();
      } catch (Exception e) {
    	// A null key, which HashMap accepts, is reported as the default engine.
    	log.error(String.format("exception while closing %s", (processEngineName == null ? "the default process engine" : "process engine " + processEngineName)), e);
      }

    }

    // After this, each name needs a full init again, and getProcessEngineInfo returns null for all
    // names.
    processEngineInfosByName.clear();
    processEngineInfosByResourceUrl.clear();
    processEngineInfos.clear();
  }

  /**
   * 是否已经初始化过了。
   *
   * @param engineName
   *            要判断的引擎名称
   * @return true：已经初始化过了；否则false。
   */
  public static boolean isInitialized(String engineName) {
    // An engine stored without its initialized flag, such as one added through
    // registerProcessEngine, counts as not initialized, and the next getProcessEngine rebuilds it
    // under this name.
    ProcessEngine processEngine = processEnginesMap.get(engineName);
    return processEngine != null && processEngine.isInitialized();
  }
  /**
   * 默认的工作流是否已经初始化过了。
   *
   * @return true：默认引擎已初始化；否则false。
   */
  public static boolean isInitialized() {
    // Performs the same test as isInitialized(NAME_DEFAULT).
    ProcessEngine processEngine = processEnginesMap.get(NAME_DEFAULT);
    return processEngine != null && processEngine.isInitialized();
  }
}
