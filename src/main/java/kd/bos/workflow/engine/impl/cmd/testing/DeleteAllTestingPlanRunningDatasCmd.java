/*
 * Deletes one testing plan and, when it recorded a new business key, the process runtime data, the
 * business bill and the plan's path and decision rows. A plan in the "running" state is refused
 * with a KDBizException before anything is deleted. The plan entity is loaded first, and its
 * fields are still read after the delete call to find what else to remove.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

/**
 * 删除测试计划，测试计划的运行态数据也一起删除。
 *
 */
public class DeleteAllTestingPlanRunningDatasCmd implements Command<Void>,Serializable{

	private static final long serialVersionUID = 3290926391281829723L;
	
	private Long testingPlanId;
	
	public DeleteAllTestingPlanRunningDatasCmd(Long testingPlanId) {
		this.testingPlanId = testingPlanId;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		
		// 找到测试计划
		TestingPlanEntity testingPlanEntity = commandContext.getTestingPlanEntityManager().findById(testingPlanId);
		
		//测试计划若是正在运行中，那么需要提示不能删除。
		if("running".equals(testingPlanEntity.getState())){
			// The state is compared with the literal "running", and the check comes before any
			// deletion, so a refused call leaves everything in place.
			throw new KDBizException(ResManager.loadKDString("测试计划正在运行中，不能删除。","DeleteAllTestingPlanRunningDatasCmd_1", "bos-wf-engine", new Object[0]));
		}
		// 删除测试计划
		commandContext.getTestingPlanEntityManager().delete(testingPlanEntity);
		
		// 拿到对应的业务单据ID
		String businessKey = testingPlanEntity.getNewBusinesskey();
		
		// Path and decision rows are deleted only inside this branch, so a plan without a new
		// business key keeps them.
		if (WfUtils.isNotEmpty(businessKey)) {

			// 获取procinstid信息,
			Long procInstId =
					new GetProcInstIdByBusinessKeyCMD(businessKey).execute(commandContext);
			// 如果流程ID不是空的，那么就把流程实例ID的信息都删了。
			if (null != procInstId) {
				// 删除流程信息
				new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId)
						.execute(commandContext);
			}

			//删除单据信息，传单据的实体类型以及单据ID。
			MainEntityType type = EntityMetadataCache.getDataEntityType(testingPlanEntity.getEntityNumber());
			// The bill is removed through the entity type named by the plan's entity number, keyed
			// by the business key.
			DeleteServiceHelper.delete(type, new Object[] { businessKey });
			QFilter[] qFilters = { new QFilter("planid", "=", testingPlanEntity.getId()) };
			//删除路径
			commandContext.getTestingPathEntityManager().deleteByFilters(qFilters);
			//删除节点决策
			commandContext.getTestingDecisionEntityManager().deleteByFilters(qFilters);
		}
		
		return null;
	}

}
