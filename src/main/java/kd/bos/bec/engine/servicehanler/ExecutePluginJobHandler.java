/*
 * Runs the subscriber plugin of a business event job and records how the run went. The plugin is
 * either a stored script or a Java class. execute rebuilds the dispatch context from the job
 * configuration and transfers the event line. It then builds an event log and reads the
 * subscription config JSON to pick the script path or the Java path. Progress and timing text
 * gather in one StringBuilder, which the finally block saves to the event log. A failure is
 * reported through sendEventErrorMsg and rethrown as KDException, or as EVTIgnoreRetryException
 * when an explicit app id is not registered.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * Job handler registered under TYPE that runs the plugin named in the event subscription.
 */
public class ExecutePluginJobHandler extends AbstractEventServiceJobHandler {

	private static final String HANDLE_EVENT = "handleEvent";
	private static final String INVOKE_EVENT_PLUGIN = "invokeEventPlugin";

	public static final String CFG_TYPE = "type", CFG_VALUE = "value";
	public static final String CLASS = "class";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute java plugin";
	}

	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
						CommandContext commandContext) {
		// Start time for the total elapsed time written in the finally block.
		long begin = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		String plugin = "";
		EventLogEntity evtLog = null;
		// 恢复eventContext
		EventDispatchContext edContext = restoreEventContext(configuration);
		// Set only when the plugin JSON names a non-empty appid; the catch block uses it to decide
		// whether retrying is pointless.
		String appIdInput = null;
		try {
			transferEvtLine(job, commandContext, sb, edContext);

			// 覆盖上一条链接配置中的事件上下文(contextProps有变动的场景)
			if (WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration, edContext);
			}
			sb.append(ResManager.loadKDString("开始执行调用执行插件服务：", "ExecutePluginJobHandler_2", "bos-wf-engine", new Object[0]));
			evtLog = buildEventLog(edContext, job);
			// 执行插件
			String serviceCfg = edContext.getSubscriptionConfig();
			Map<String, String> cfg = (Map<String, String>) SerializationUtils.fromJsonString(serviceCfg, Map.class);
			// Only an explicit "script" type takes the script path; a missing or other type falls
			// through to the Java path.
			if (TYPE_SCRIPT.equals(cfg.get(CFG_TYPE))) {
				plugin = cfg.get(CFG_VALUE);
				sb.append(String.format(ResManager.loadKDString("执行脚本插件：%s。", "ExecutePluginJobHandler_3", "bos-wf-engine", new Object[0]), plugin));
				String content = getScriptContent(plugin);
				ScriptExecutor executor =ScriptExecutor.getOrCreate();
				// The workflow script module must be loaded before begin and exec so the script
				// can use it.
				executor.init(ctx -> {
					ctx.require("/WorkflowScriptModule.conf");
				});
				try {
					executor.begin();
					executor.exec(content);
					try {
						// The script text must define plugin.handleEvent, which receives the
						// event; the timeout marker is set even when that call throws.
						executor.call("plugin.handleEvent", edContext.getEvent());
					} finally {
						TimeoutHandleFactory.get().doTimeoutMarker(true);
					}
				} catch (Exception e) {
					log.error(String.format("外部接口(脚本)执行出错！ %s %s",
							new Object[] { e.getMessage(), e.getStackTrace() }));
					throw e;
				} finally {
					// end runs on success and failure alike, closing the begin above.
					executor.end();
				}
			} else {
				// 调用java插件
				plugin = cfg.get(CFG_VALUE);
				Map<String, String> plugincfg = null;
				// Default target app when the plugin names none and the event is not an entity
				// event.
				String appId = "wf";
				long beginExecutePlugin = System.currentTimeMillis();
				// A value containing "appid" and ending in "}" is parsed as JSON; for example
				// {"appid":"fi","class":"a.B"} invokes class a.B in app "fi", while a bare "a.B"
				// is treated as the class name itself.
				if (plugin.contains("appid") && plugin.endsWith("}")) {
					plugincfg = (Map<String, String>) SerializationUtils.fromJsonString(plugin, Map.class);
					sb.append(String.format(ResManager.loadKDString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine", new Object[0]),
							plugincfg.get(CLASS)));
					if (!WfUtils.isEmpty(plugincfg.get("appid"))) {
						appId = plugincfg.get("appid");
						appIdInput = appId;
					}
					WfCommonUtil.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
							new Object[] { plugincfg.get(CLASS), HANDLE_EVENT,
									new Object[] { edContext.getEvent() } });
				} else {
					sb.append(String.format(ResManager.loadKDString("执行Java插件：%s。", "ExecutePluginJobHandler_4", "bos-wf-engine", new Object[0]), plugin));
					KDBizEvent event = edContext.getEvent();
					// For entity events the plugin runs in the app that owns the entity, taken
					// from its metadata.
					if (event instanceof EntityEvent) {
						String entityNumber = ((EntityEvent)event).getEntityNumber();
						MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
						appId = dt.getAppId();
					}
					WfCommonUtil.invokeBOSServiceByAppId(appId, IEventService.class.getSimpleName(), INVOKE_EVENT_PLUGIN,
							new Object[] { plugin, HANDLE_EVENT,
									new Object[] { edContext.getEvent() } });
				}
				long endExecutePlugin = System.currentTimeMillis();
				sb.append(String.format(ResManager.loadKDString("执行微服务调用插件耗时%d", "ExecutePluginJobHandler_8", "bos-wf-engine", new Object[0]), endExecutePlugin - beginExecutePlugin));
			}
			sb.append(ResManager.loadKDString("执行成功。", "ExecutePluginJobHandler_5", "bos-wf-engine", new Object[0]));
		} catch (Exception e) {
			// 生成事件异常记录
			String errorMsg = formatExecptionMsg(job, edContext, e);
			sb.append(String.format(ResManager.loadKDString("事件【执行插件[%1$s]（%2$d）】执行失败，原因：%3$s", "ExecutePluginJobHandler_0", "bos-wf-engine", new Object[0]), plugin,
					job.getId(), WfUtils.getExceptionStacktrace(e)));

			// A failure to send the error message is only logged, so the original failure is still
			// rethrown below.
			try {
				sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(String.format(ResManager.loadKDString("发送异常消息失败，原因：%s。", "ExecutePluginJobHandler_6", "bos-wf-engine", new Object[0]), WfUtils.getExceptionStacktrace(se)));
			}

			// Retry suppression applies only to app ids given explicitly in the plugin JSON.
			if(appIdInput != null){
				String registeredAppIds = System.getProperty("registedAppIds");
				if (StringUtils.isNotBlank(registeredAppIds)) {
		            List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
					// For example, registedAppIds "wf,fi" with appIdInput "hr" throws
					// EVTIgnoreRetryException and suspends the job; a blank property skips this
					// check.
					if(registeredAppIdArray != null && registeredAppIdArray.size() > 0 && !registeredAppIdArray.contains(appIdInput)){
						log.debug(String.format("appid-%s没有注册，不重试，直接挂起。", appIdInput));
						sb.append(String.format(ResManager.loadKDString("appid-%s没有注册，不重试，直接挂起。", "ExecutePluginJobHandler_10", "bos-wf-engine", new Object[0]), appIdInput));
						throw new EVTIgnoreRetryException(e, WFErrorCode.bizEventError(),
								String.format(ResManager.loadKDString("执行插件失败，原因：%s", "ExecutePluginJobHandler_7", "bos-wf-engine", new Object[0]), e.getMessage()));
					}
				}
			}

			// Every other failure becomes a KDException carrying the cause's message.
			throw new KDException(e, WFErrorCode.bizEventError(),
					new Object[] { String
							.format(ResManager.loadKDString("执行插件失败，原因：%s", "ExecutePluginJobHandler_7", "bos-wf-engine", new Object[0]), e.getMessage()) });
		} finally {
			long end = System.currentTimeMillis();
			sb.append(String.format(ResManager.loadKDString("ExecutePluginJobHandler耗时：%dms，执行队列：%s。", "ExecutePluginJobHandler_9", "bos-wf-engine", new Object[0]),
					end - begin, job.getQueueName()));
			// evtLog stays null if the failure came before buildEventLog, and then nothing is
			// saved.
			if (evtLog != null) {
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}

	/**
	 * Loads the ide_pluginscript record whose id is scriptId, reading only the script text field.
	 */
	private String getScriptContent(String scriptId) {
		DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(scriptId, "ide_pluginscript",
				"id,txt_scriptcontext_tag");
		return dynObj.getString("txt_scriptcontext_tag");
	}

	public static final String TYPE_SCRIPT = "script";
	/**
	 * Job type returned by getType.
	 */
	public static final String TYPE = "event-execute-plugin";
}
