/*
 * Runs every testing plan belonging to the given cases, one RunTestingPlanCmd at a time, and
 * tallies successes and failures into a HandleResult. A failure is logged with its stack trace and
 * does not stop the remaining plans; the reason kept in the result is the message of the last
 * failure.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;

/**
 * 
 * 执行测试案例
 * 
 */
public class RunTestingCaseCmd implements Command<HandleResult>, Serializable {
	private static final long serialVersionUID = 2051604285325559299L;

	private Log log = LogFactory.getLog(getClass());

	private List<Long> caseIds;

	private boolean republish = false;

	/**
	 * @param caseIds
	 */
	public RunTestingCaseCmd(List<Long> caseIds, boolean republish) {
		this.caseIds = caseIds;
		this.republish = republish;
	}

	@Override
	public HandleResult execute(CommandContext commandContext) {
		// A null or empty id list returns null rather than an empty HandleResult.
		if (caseIds == null || caseIds.isEmpty()) {
			log.warn("要运行的测试案例集合为空！");
			return null;
		}
		HandleResult ret = new HandleResult();
		int successed = 0;
		int failed = 0;

		// 找到案例所对应的计划集合。
		QFilter[] filters = null;

		// One id uses "=" and several use "in"; both select plans by case id.
		if (caseIds.size() == 1) {
			filters = new QFilter[] {
					new QFilter(TestingPlanConstants.CASEID, "=", caseIds.get(0))
			};
		} else {
			filters = new QFilter[] {
					// 根据测试案例ID查询测试计划
					new QFilter(TestingPlanConstants.CASEID, "in", caseIds)
			};
		}
		
		List<TestingPlanEntity> planEntitys =
				commandContext.getTestingPlanEntityManager().findByQueryFilters(filters);
		int i=0;
		for (TestingPlanEntity testingPlanEntity : planEntitys) {
			Long testingPlanId = testingPlanEntity.getId();
			try {
				// 只在第一个成功运行的计划上重新发布
				new RunTestingPlanCmd(testingPlanId, i==0 && republish, republish).execute(commandContext);
				successed++;
			} catch (Exception e) {
				i--;
				failed++;
				ret.setReason(e.getMessage());
				log.error(String.format("运行(启动)测试计划 %s 失败， 原因： %s", testingPlanId, WfUtils.getExceptionStacktrace(e)));
			}
			i++;
			
		}
		
		ret.setSuccessed(successed);
		ret.setFailed(failed);
		return ret;
	}

}
