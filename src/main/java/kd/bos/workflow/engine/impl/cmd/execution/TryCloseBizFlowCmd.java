/*
 * Closes BizFlow processes tied to the given business keys. execute asks
 * FilterBusinessKeysInBizFlow for a map from business key to process instance ids. For each
 * instance that passes the close condition, it looks up that instance's active BizFlow execution
 * and abandons it as a bill-close. existProc makes sure an instance shared by several keys is
 * abandoned at most once.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

public class TryCloseBizFlowCmd implements Command<Void> {
	private List<String> bos;

	public TryCloseBizFlowCmd(List<String> bos) {
		this.bos = bos;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (bos == null || bos.isEmpty()) {
			return null;
		}
		// The result is cast unchecked to a map from business key to process instance ids.
		Map<String, Set<Long>> apBills = (Map) new FilterBusinessKeysInBizFlow(bos).execute(commandContext);
		if (apBills == null || apBills.isEmpty()) {
			return null;
		}

		Set<Map.Entry<String, Set<Long>>> set = apBills.entrySet();
		Iterator<Map.Entry<String, Set<Long>>> iter = set.iterator();

		QFilter[] qFilters = null;
		List<Long> existProc = new ArrayList<Long>();
		while (iter.hasNext()) {
			Map.Entry<String, Set<Long>> en = iter.next();
			Set<Long> pros = en.getValue();
			if (pros == null || pros.isEmpty()) {
				continue;
			}

			for (Long procId : pros) {
				// The close condition is tested before the duplicate check, so an instance listed
				// under several keys can be tested more than once.
				if (!this.canClose(procId)) {
					continue;
				}

				if (existProc.contains(procId)) {
					continue;
				}

				existProc.add(procId);

				// All five filters must hold; this selects the active non-scope, non-bill BizFlow
				// executions of the instance.
				qFilters = new QFilter[5];
				qFilters[0] = new QFilter("processInstanceId", "=", procId);
				qFilters[1] = new QFilter("active", "=", Boolean.TRUE);
				qFilters[2] = new QFilter("billexecution", "=", Boolean.FALSE);
				qFilters[3] = new QFilter("scope", "=", Boolean.FALSE);
				qFilters[4] = new QFilter("processtype", "=", ModelType.BizFlow.name());
				// 找到业务流的执行实例. billexecution false, scope false
				List<ExecutionEntity> execs = commandContext.getExecutionEntityManager().findByQueryFilters(qFilters);
				if (execs != null && !execs.isEmpty()) {
					// Only the first matching execution is abandoned.
					ExecutionEntity ee = execs.get(0);

					ILocaleString name = WfUtils.getPromptWordLocaleString("业务完结", "TerminateProcessor_4",
							"bos-wf-engine");
					// Abandons with a localized "business completed" reason and the bill-close
					// dynamic type; the null argument is passed as is.
					new AbandonProcessCmd(name, VariableConstants.DYNTYPE_MEETBILLCLOSE, null, ee).execute(commandContext);
				}
			}
		}

		return null;
	}

	private boolean canClose(Long procInstanceId) {
		// Reads the thread's current command context, not the one given to execute.
		return DynamicFlowUtil.matchCloseCondition(Context.getCommandContext(), procInstanceId);
	}

}
