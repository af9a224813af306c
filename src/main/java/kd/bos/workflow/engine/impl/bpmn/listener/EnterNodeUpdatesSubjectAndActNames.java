/*
 * Sets the subject on a node's execution, its process-instance execution and the historic process
 * instance when a user task or qualifying call activity is entered. During a withdraw the subject
 * is copied from the withdrawn historic task. Otherwise the current task's subject is reused if it
 * has one; if not, the subject is computed from the user task's subject models. For audit flows
 * the bill number and process name can also be brought in line with the current task. The root
 * execution and historic record are overwritten only for audit flows or when their subject is
 * empty, while the node's execution is always updated.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * @Description:  节点进入时更新主题
 *
 */
public class EnterNodeUpdatesSubjectAndActNames implements ExecutionListener {

	private static final long serialVersionUID = -1401676817648855234L;
	
	@Override
	public void notify(AgentExecution execution) {
		
		WorkflowElement element = execution.getCurrentFlowElement();
		// A user task always qualifies. A call activity qualifies only for an ExecutionEntity of a
		// BizFlow process whose subject is still empty.
		if(element instanceof UserTask
				|| (element instanceof CallActivity && execution instanceof ExecutionEntity
						&& WfUtils.isEmpty(((ExecutionEntity)execution).getSubject())
						&& ModelType.BizFlow.name().equalsIgnoreCase(((ExecutionEntity)execution).getProcessType()))) {
			updateSubject(execution);
		}
	}
	
	
	protected void updateSubject( AgentExecution execution ) {
		
		CommandContext commandContext = Context.getCommandContext();
		
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
		
		// Withdraw path: the withdrawn task's subject is written to the root process instance's
		// execution, the current execution and the historic process instance, with no process-type
		// check, and the method returns.
		if(commandContext.getWithdrawHitask() != null) {			
			HistoricTaskInstanceEntity hiTask = commandContext.getWithdrawHitask();
			ILocaleString subject = hiTask.getSubject();
			
			ExecutionEntity executionEntity = (ExecutionEntity) execution;			 
			
			Long rootProInstId = executionEntity.getRootProcessInstanceId();
			ExecutionEntity rootExecutionEntity = executionMgr.findById(rootProInstId);
			// The current execution is fetched again by id through the manager, and that fetched
			// instance is the one updated.
			executionEntity = executionMgr.findById(executionEntity.getId());
			
			HistoricProcessInstanceEntity hisEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(rootProInstId);
	        
			rootExecutionEntity.setSubject(subject);
			executionEntity.setSubject(subject);
			hisEntity.setSubject(subject);
			
			executionMgr.update(rootExecutionEntity);
			executionMgr.update(executionEntity);
			
			commandContext.getHistoricProcessInstanceEntityManager().update(hisEntity);	
			
			return;
		}
		
		/*  处理主题  */
		BillSubjectCalculator calculator=
	            commandContext.getProcessEngineConfiguration().getBillSubjectCalculator();
				
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		
		// On this path the process instance id, not the root process instance id, selects the
		// execution treated as root and the historic record.
		Long rootProInstId = executionEntity.getProcessInstanceId();
		ExecutionEntity rootExecutionEntity = executionMgr.findById(rootProInstId);			 
		
		WorkflowElement f = execution.getCurrentFlowElement();
		List<BillSubjectModel> subjectModels = new ArrayList<>();
		// Non-user-task elements leave the model list empty for the calculator.
		if (f instanceof UserTask)
			subjectModels = ((UserTask) f).getSubject();
		// Subject expressions are evaluated against the current task's variables when a task
		// exists, otherwise against the execution's.
		VariableScope scope = executionEntity.getCurrentTask() == null ? executionEntity : executionEntity.getCurrentTask();

		 //当前任务已有主题时直接使用, 否则按主题模型计算
		ILocaleString subject = null;
		if(executionEntity.getCurrentTask() != null 
				&& WfUtils.isNotEmpty(executionEntity.getCurrentTask().getSubject())) {
			
			subject = executionEntity.getCurrentTask().getSubject();
			
			// When the bill number changes, the process name is rebuilt from the definition,
			// scheme and new bill number, and the root is saved at once.
			if(needUpdateBillNo(rootExecutionEntity, executionEntity)) {
				String billNo = executionEntity.getCurrentTask().getBillNo();
				rootExecutionEntity.setBillNo(billNo);
				executionEntity.setBillNo(billNo);
				
				ILocaleString name = commandContext.getExecutionEntityManager()
						.getProcessName(rootExecutionEntity.getProcessDefinitionId(), 
								rootExecutionEntity.getSchemeId(), billNo);
				 rootExecutionEntity.setName(name );
				 
				executionMgr.update(rootExecutionEntity);
			}
		}else {
			//流程发起时  节点不一定有任务，计算主题名称
			subject = calculator.getSubjectByBillSubjectModel(subjectModels, execution.getBusinessKey(),
					execution.getEntityNumber(), scope);
		}
		
		// Audit flows always overwrite the root subject. Other types write it only when it is
		// empty, so a BizFlow root that already has a subject keeps it.
		boolean canUpdateProcInst = rootExecutionEntity != null
				&& (ModelType.AuditFlow.name().equalsIgnoreCase(rootExecutionEntity.getProcessType())
						|| WfUtils.isEmpty(rootExecutionEntity.getSubject()));
		if (canUpdateProcInst) {
			rootExecutionEntity.setSubject(subject);
			executionMgr.update(rootExecutionEntity);
		}

		// Fetched again so the subject is set on the instance the manager returns by id.
		executionEntity = executionMgr.findById(executionEntity.getId());
		executionEntity.setSubject(subject);
		executionMgr.update(executionEntity);

		HistoricProcessInstanceEntity hisEntity = commandContext.getHistoricProcessInstanceEntityManager()
				.findById(rootProInstId);
		// The historic process instance follows the same condition as the root execution, so the
		// two stay consistent.
		if (hisEntity != null && canUpdateProcInst) {
			hisEntity.setSubject(subject);
			commandContext.getHistoricProcessInstanceEntityManager().update(hisEntity);
		}
	}
	
	/**
	 * 是否更新流程单据编号
	 *  业务流程不修改流程单据编号
	 */
	private boolean needUpdateBillNo(ExecutionEntity rootExecutionEntity, ExecutionEntity executionEntity){
		// True only for an audit flow whose root bill number is set, differs from the current
		// task's bill number ignoring case, and whose business key matches the execution's
		// ignoring case. The current task's bill number is dereferenced, so it must be non-null
		// when this runs.
		if(rootExecutionEntity != null && ModelType.AuditFlow.name().equalsIgnoreCase( rootExecutionEntity.getProcessType())) {
			return ( rootExecutionEntity != null
					&& rootExecutionEntity.getBillNo() != null 
					&& !executionEntity.getCurrentTask().getBillNo().equalsIgnoreCase(rootExecutionEntity.getBillNo())
					&& rootExecutionEntity.getBusinessKey() != null
					&& rootExecutionEntity.getBusinessKey().equalsIgnoreCase(executionEntity.getBusinessKey()));
		}		
		return false;
	}

	
	/**
	 * 更新节点名称
	 */
	protected void updateActivityName( AgentExecution execution ) {
		
		// The activity name update is done entirely by BPMNUtil for this execution.
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		BPMNUtil.updateActivityName( executionEntity );
	}
}
