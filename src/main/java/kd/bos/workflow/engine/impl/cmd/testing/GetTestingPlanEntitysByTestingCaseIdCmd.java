/*
 * Looks up the testing plans whose case id equals the given id, using the same
 * TestingPlanConstants.CASEID filter that the conversion and run commands use for plans.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

public class GetTestingPlanEntitysByTestingCaseIdCmd implements Command<List<TestingPlanEntity>>, Serializable{

	private static final long serialVersionUID = -2864247079553429161L;

	private Long caseId;

	public GetTestingPlanEntitysByTestingCaseIdCmd(Long caseId) {
		this.caseId = caseId;
	}

	@Override
	public List<TestingPlanEntity> execute(CommandContext commandContext) {

		QFilter[] filters = { new QFilter(TestingPlanConstants.CASEID, "=", caseId) };
		List<TestingPlanEntity> entitys =
				commandContext.getTestingPlanEntityManager().findByQueryFilters(filters);

		// The manager's result is returned unchanged, without copying or a null check.
		return entitys;
	}

}
