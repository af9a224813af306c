/*
 * Gathers the next approval nodes for every task tied to a business key: each task is run through
 * GetNextUseableUserTaskNodeCmd with preset variables that simulate an approve decision, and the
 * returned lists are joined in task order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 获取工作流下一个审批节点
 * 
 */
public class GetNextNodeByBusinesskeyCmd implements Command<List<Map<String, Object>>>, Serializable{

	private static final long serialVersionUID = -8439229734984154192L;
	private Log logger = LogFactory.getLog(this.getClass());
	private String businesskey;

	public GetNextNodeByBusinesskeyCmd(String businesskey) {
		this.businesskey = businesskey;
	}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// When no task matches, the result is empty.
		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByBusinessKey(businesskey);
		logger.debug("GetNextNodeByBusinesskeyCmd : tasks数量：" + tasks.size());
		CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
		// The same map instance is passed to every per-task command.
		Map<String, Object> variables = new HashMap<>();
		// 获取人员范围配置
		variables.put("isPreAssign", Boolean.TRUE);
		variables.put("auditType","approve");
		variables.put("auditNumber","Consent");//预计算使用同意的编号
		for (TaskEntity t : tasks) {
			// Each task's work commits or rolls back in a new transaction of its own, not in the
			// caller's transaction.
			CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
			result.addAll(commandExecutor.execute(commandConfig,
					new GetNextUseableUserTaskNodeCmd(businesskey, t, variables)));
		}
		return result;
	}

}
