/*
 * Builds runtime listeners from the listener definitions in the model. Task listeners of the class
 * type become a ClassDelegate. Execution listeners, and the external-interface task listeners, all
 * go through createExtItfListener, which picks a concrete listener class from a type string. Every
 * other factory method throws the exception that unsupported builds, and the message names the
 * definition's implementation type.
 */
package kd.bos.workflow.engine.impl.bpmn.parser.factory;

import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.EventListener;
import kd.bos.workflow.engine.delegate.CustomPropertiesResolver;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.TransactionDependentExecutionListener;
import kd.bos.workflow.engine.delegate.TransactionDependentTaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.bpmn.helper.ClassDelegate;
import kd.bos.workflow.engine.impl.bpmn.listener.AbstractExtItfExecutionListener;
import kd.bos.workflow.engine.impl.bpmn.listener.KScriptExecutionListener;
import kd.bos.workflow.engine.impl.bpmn.listener.OperationExecutionListener;
import kd.bos.workflow.engine.impl.bpmn.listener.PluginExecutionListener;
import kd.bos.workflow.engine.impl.el.FixedValue;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 默认的监听工厂。流程模型中的监听按实现类型建成：插件类（class）、脚本（script）、操作（operation）。
 * 表达式与事务相关的监听在流程模型中不配置，不支持。
 */
public class DefaultListenerFactory implements ListenerFactory {

	@Override
	public TaskListener createClassDelegateTaskListener(ActivitiListener activitiListener) {
		// The implementation class name goes to ClassDelegate with a null second argument. This
		// path differs from class execution listeners, which become PluginExecutionListener.
		return new ClassDelegate(activitiListener.getImplementation(), null);
	}

	@Override
	public TaskListener createExpressionTaskListener(ActivitiListener activitiListener) {
		// unsupported only builds the exception, so it is thrown here. Every unsupported variant
		// below follows the same pattern.
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public TaskListener createDelegateExpressionTaskListener(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	/**
	 * 插件类的执行监听：按插件方式调用实现类。
	 */
	@Override
	public ExecutionListener createClassDelegateExecutionListener(ActivitiListener activitiListener) {
		// "class" matches neither "script" nor "operation", so it ends in PluginExecutionListener.
		return createExtItfListener("class", activitiListener);
	}

	@Override
	public ExecutionListener createExpressionExecutionListener(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public ExecutionListener createDelegateExpressionExecutionListener(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public TransactionDependentExecutionListener createTransactionDependentDelegateExpressionExecutionListener(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public ActivitiEventListener createClassDelegateEventListener(EventListener eventListener) {
		// Event listeners take the type for the message from the EventListener, not from an
		// ActivitiListener.
		throw unsupported(eventListener.getImplementationType());
	}

	@Override
	public ActivitiEventListener createDelegateExpressionEventListener(EventListener eventListener) {
		throw unsupported(eventListener.getImplementationType());
	}

	@Override
	public ActivitiEventListener createEventThrowingEventListener(EventListener eventListener) {
		throw unsupported(eventListener.getImplementationType());
	}

	@Override
	public CustomPropertiesResolver createClassDelegateCustomPropertiesResolver(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public CustomPropertiesResolver createExpressionCustomPropertiesResolver(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public CustomPropertiesResolver createDelegateExpressionCustomPropertiesResolver(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public TransactionDependentTaskListener createTransactionDependentDelegateExpressionTaskListener(ActivitiListener activitiListener) {
		throw unsupported(activitiListener.getImplementationType());
	}

	@Override
	public ExecutionListener createExtItfExecutionListener(String str, ActivitiListener activitiListener) {
		// The caller's type string decides which listener is built, instead of a fixed "class".
		return createExtItfListener(str, activitiListener);
	}

	@Override
	public TaskListener createExtItfTaskListener(String str, ActivitiListener activitiListener) {
		// The same AbstractExtItfExecutionListener object is returned as a TaskListener, so that
		// class must implement both listener interfaces for this to compile.
		return createExtItfListener(str, activitiListener);
	}

	/**
	 * 按实现类型建外部接口监听，实现（类名或 JSON）作为固定值交给监听在调用时解析。
	 */
	protected AbstractExtItfExecutionListener createExtItfListener(String implementationType, ActivitiListener activitiListener) {
		AbstractExtItfExecutionListener listener;
		// equalsIgnoreCase is case-insensitive and handles null safely. "SCRIPT" selects the
		// script listener, while null, "class" or any unknown text falls through to
		// PluginExecutionListener.
		if ("script".equalsIgnoreCase(implementationType)) {
			listener = new KScriptExecutionListener();
		} else if ("operation".equalsIgnoreCase(implementationType)) {
			listener = new OperationExecutionListener();
		} else {
			listener = new PluginExecutionListener();
		}
		// The implementation, a class name or JSON text, is stored unchanged inside a FixedValue
		// on the listener.
		listener.setImplementation(new FixedValue(activitiListener.getImplementation()));
		return listener;
	}

	protected WFEngineException unsupported(String implementationType) {
		// It returns the exception instead of throwing it, so callers write throw
		// unsupported(...), which lets the compiler see that the method never completes normally.
		return new WFEngineException("listener implementation type not supported: " + implementationType);
	}

}
