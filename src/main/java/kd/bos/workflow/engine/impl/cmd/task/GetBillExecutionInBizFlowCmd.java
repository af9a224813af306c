/*
 * Collects the bill executions that belong to the same business flow as a given process instance.
 * It reads the instance's business trace number and queries all active, non-scope BizFlow
 * executions that share it. Each of those is mapped to its bill execution, and each bill execution
 * is kept once.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

//根据当前execution查询同一个模型下的所有单据execution
public class GetBillExecutionInBizFlowCmd implements Command<List<ExecutionEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	public GetBillExecutionInBizFlowCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public List<ExecutionEntity> execute(CommandContext commandContext) {
		ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(processInstanceId);
		if (null == executionEntity) {
			// An unknown instance id returns an empty list rather than null.
			return new ArrayList<>(0);
		}

		// The filters require the same trace number, active flag '1', a scope flag other than '1',
		// and process type BizFlow by enum name.
		QFilter q1 = new QFilter("biztraceno", "=", executionEntity.getBizTraceNo());
		QFilter q2 = new QFilter("active", "=", '1');
		QFilter q3 = new QFilter("scope", "!=", '1');
		QFilter q4 = new QFilter("processtype", "=", ModelType.BizFlow.name());

		List<ExecutionEntity> execs = commandContext.getExecutionEntityManager()
				.findByQueryFilters(new QFilter[] { q1, q2, q3, q4 });

		// Capacity is sized to the query result, which also bounds the size of the output.
		List<ExecutionEntity> ret = new ArrayList<>(execs == null ? 0 : execs.size());

		if (execs == null || execs.isEmpty()) {
			return ret;
		}

		for (ExecutionEntity exec : execs) {
			// A null result means no bill execution was found, and the entry is dropped; the
			// contains check keeps duplicates out at a linear cost per entry.
			ExecutionEntity tmp = BizFlowUtil.findBillExecution(exec);
			//同一个execution可能包含多个单据execution
			if (tmp != null && !ret.contains(tmp)) {
				ret.add(tmp);
			}
		}
		return ret;
	}
}
