/*
 * Runs a script plugin stored in the database: the id in the value map selects the script text,
 * which is executed before the plugin object's method named after the caller type is called. As
 * with remote plugin calls, the execution first gets a fresh variables key. Variables are merged
 * only after a successful call, and the key is cleared in every case. A script error is rethrown
 * as a business exception with the "Error:" prefix and script location removed.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

import org.mozilla.javascript.JavaScriptException;

public class ExtItfScriptExecutor extends AbstractExtItfExecutor {

	@SuppressWarnings("unchecked")
	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
		Map<String,Object> data = (Map<String,Object>)value;
		String id = (String)data.get("id");
		
		String content = getScriptContent(id);
		ScriptExecutor executor = ScriptExecutor.getOrCreate();
		// Each run loads the workflow script module before the plugin script is executed.
		executor.init(ctx ->{
			ScriptContext context = ctx;
			context.require(new String[]{"/WorkflowScriptModule.conf"});
		});
		
		Object result = null;
		DelegateExecution execution = (DelegateExecution) getAgentExecution(args);
		if (execution!= null) {
			execution.setVariable(VariableConstants.MICROSERVICE_VARIABLESKEY, Long.valueOf(ORM.create().genLongId("wf_confcenter")));
		}
		try{
			executor.begin();
			// The script text must define a plugin object, because the call below targets
			// "plugin." followed by the method name.
			executor.exec(new String[]{content});

			try {
				result = executor.call("plugin."+ExternalInterfaceUtil.getMethodName(type), getMicroServiceInvokeParams(args));
			} finally {
				TimeoutHandleFactory.get().doTimeoutMarker(true);
			}
			
			mergeMicroVariable(execution);
		}catch (Exception e){
			log.warn(String.format("外部接口(脚本)执行出错！ %s ",WfUtils.getExceptionStacktrace(e)));
			Throwable t = e;
			// An InvocationTargetException wrapped in an UndeclaredThrowableException is unwrapped
			// to the exception the script raised, so a JavaScriptException is recognised below.
			if (t instanceof UndeclaredThrowableException){
				UndeclaredThrowableException ute = (UndeclaredThrowableException)t;
				if (ute.getUndeclaredThrowable() instanceof InvocationTargetException){
					InvocationTargetException ite = (InvocationTargetException)ute.getUndeclaredThrowable();
					t = ite.getTargetException();
				}
			}
			if (t instanceof JavaScriptException){
				// 去掉脚本错误信息中的"Error:"前缀和脚本位置
				String message = t.getMessage();
				if (message!=null) {
					// Worked example: "Error: amount missing (script#12)" becomes "amount missing
					// " with the trailing space kept; a message without this shape is left
					// unchanged.
					message = message.replaceFirst("Error:\\s*(.+)\\(script.+?\\)","$1");
				}
				throw new KDBizException(message);
			}
			throw e;
		}finally {
			// end pairs with begin and runs whether or not the script fails, and the micro-service
			// key is cleared each time.
			executor.end();

            clearOperationOfMicroVariable(execution);
        }
		
		return result;
	}
	
	/**
	 * 从数据库中获取插件脚本
	 * @param scriptId
	 * @return
	 */
	private String getScriptContent(String scriptId) {
		QFilter[] filters = new QFilter[]{
			new QFilter("id","=",scriptId)
		};
		
		// Only the script text column of the row whose id matches is read.
		DynamicObject dynObj = QueryServiceHelper.queryOne("ide_pluginscript","id,txt_scriptcontext_tag",filters);
		return dynObj.getString("txt_scriptcontext_tag");
	}
}
