/*
 * Declares creation methods that turn listener definitions from the BPMN model into runtime
 * listener objects. ActivitiListener definitions produce task listeners, execution listeners,
 * transaction-dependent listeners or custom-properties resolvers, and EventListener definitions
 * produce ActivitiEventListener instances.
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

public interface ListenerFactory {

  /**
   * The first three methods share the ActivitiListener input and the TaskListener return type, and
   * differ only in which factory method the caller selects.
   */
  TaskListener createClassDelegateTaskListener(ActivitiListener activitiListener);
  
  TaskListener createExpressionTaskListener(ActivitiListener activitiListener);
  
  TaskListener createDelegateExpressionTaskListener(ActivitiListener activiListener);

  ExecutionListener createClassDelegateExecutionListener(ActivitiListener activitiListener);

  ExecutionListener createExpressionExecutionListener(ActivitiListener activitiListener);

  ExecutionListener createDelegateExpressionExecutionListener(ActivitiListener activitiListener);

  /**
   * Only the delegate-expression form has a transaction-dependent variant, for execution listeners
   * here and for task listeners at the end.
   */
  TransactionDependentExecutionListener createTransactionDependentDelegateExpressionExecutionListener(ActivitiListener activitiListener);
  
  ActivitiEventListener createClassDelegateEventListener(EventListener eventListener);

  ActivitiEventListener createDelegateExpressionEventListener(EventListener eventListener);

  ActivitiEventListener createEventThrowingEventListener(EventListener eventListener);
  
  CustomPropertiesResolver createClassDelegateCustomPropertiesResolver(ActivitiListener activitiListener);

  CustomPropertiesResolver createExpressionCustomPropertiesResolver(ActivitiListener activitiListener);

  CustomPropertiesResolver createDelegateExpressionCustomPropertiesResolver(ActivitiListener activitiListener);
  
  TransactionDependentTaskListener createTransactionDependentDelegateExpressionTaskListener(ActivitiListener activitiListener);

  /**
   * Unlike the other methods, the ExtItf variants take an extra String argument before the
   * listener definition.
   */
  ExecutionListener createExtItfExecutionListener(String str, ActivitiListener activitiListener);
  
  TaskListener createExtItfTaskListener(String str, ActivitiListener activitiListener);
}
