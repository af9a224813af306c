/*
 * Runs user-configured extension classes when process instances are suspended or activated. A
 * class name for each call type is read from the suspend configuration, keyed by the
 * ExtItfCallerType name. When a name is set, it is wrapped in a JSON descriptor and run through
 * ExternalInterfaceUtil together with a SuspendInfo. After a job suspends a process, a configured
 * AFTERSUSPENDPROCESS class replaces the default administrator message rather than running
 * alongside it.
 */
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.SuspendInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToStartUser;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;

public class WfSuspendUtil {
	private WfSuspendUtil() {

	}

	/**
	 * 挂起或者激活流程实例,同时增加用户自定义执行方法
	 * 
	 * @param suspendInfo 挂起信息
	 * @param type        流程操作类型,挂起或者激活流程
	 */
	public static void invokeSuspendOrActiveProcess(SuspendInfo suspendInfo,ExtItfCallerType type) {
		// 获取配置文件信息
		String className = getSuspendConfigInfo(type);
		// 执行自定义方法
		if (WfUtils.isNotEmpty(className)) {
			invokeExtItfMethod(suspendInfo, type, className);
		}
	}

	/**
	 * 获取挂起参数配置信息
	 * 
	 * @param type 挂起类型
	 * @return
	 */
	public static String getSuspendConfigInfo(ExtItfCallerType type) {
		// 获取配置文件
		Map<String, String> suspendConfigInfo = WfConfigurationUtil.getSuspendConfigInfo();
		// 获取配置信息
		return suspendConfigInfo.get(type.name());
	}

	/**
	 * 调用自定义方法
	 * 
	 * @param suspendInfo 挂起信息
	 * @param type        自定义类型
	 * @param className   自定义方法类路径
	 */
	public static void invokeExtItfMethod(SuspendInfo suspendInfo, ExtItfCallerType type, String className) {
		// The descriptor marks the value as a class name. For example, className a.B becomes
		// {"type":"class","value":"a.B"}, with key order not fixed because the map is a HashMap.
		Map<String, String> map = new HashMap<>(2);
		map.put("type", "class");
		map.put("value", className);
		// 执行方法
		ExternalInterfaceUtil.executeExtItf(type, SerializationUtils.toJsonString(map),suspendInfo);
	}

	/**
	 * 发送消息给管理员
	 * 
	 * @param commandContext
	 * @param job
	 * @param engineException
	 */
	public static void sendMessageToAdmin(CommandContext commandContext, JobEntity job,
			WFEngineException engineException) {
		// A null or empty class name means no extension is configured for this type.
		String className = getSuspendConfigInfo(ExtItfCallerType.AFTERSUSPENDPROCESS);

		// Exactly one of the two branches runs: either the custom class or SendMessageToAdminsCmd,
		// never both.
		if (WfUtils.isNotEmpty(className)) {
			invokeAfterSuspendProcess(job,engineException,className);
		} else {
			new SendMessageToAdminsCmd(job, true, engineException).execute(commandContext);
		}
	}

	/**
	 * 发送消息给提单人
	 * 
	 * @param commandContext
	 * @param job
	 */
	public static void sendMessageToStartUser(CommandContext commandContext, JobEntity job) {
		new SendMessageToStartUser(job).execute(commandContext);
	}

	/**
	 * 增加用户自定义处理逻辑信息
	 * @param job
	 * @param engineException
	 * @param className
	 */
	private static void invokeAfterSuspendProcess(JobEntity job,WFEngineException engineException,String className) {
		// Builds the extension's input from the job: its business key, entity, element, process
		// instance and definition ids, with the engine exception message as the error text.
		SuspendInfo suspendInfo=new SuspendInfo();
		suspendInfo.setBusinessKey(job.getBusinessKey());
		suspendInfo.setEntityNumber(job.getEntityNumber());
		suspendInfo.setElementId(job.getElementId());
		suspendInfo.setProcessInstanceId(job.getProcessInstanceId());
		suspendInfo.setProcessDefinitionId(job.getProcessDefinitionId());
		suspendInfo.setErrMsg(engineException.getMessage()); 
		suspendInfo.setUserId(WfConstanst.ADMIN);// 用户传递管理员
		invokeExtItfMethod(suspendInfo, ExtItfCallerType.AFTERSUSPENDPROCESS,className);
		
	}

}
