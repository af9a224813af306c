/*
 * Cancels a pending address-process-event job for one business key. If no matching dead-letter job
 * exists, it deletes the matching timer jobs; otherwise it deletes the dead-letter jobs. Either
 * way it evicts the related cache entries per job and per business. The business key given at
 * construction is the only state, and withdraw returns null instead of a result.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawOp;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

public class AddressProcessWithdrawOp implements IWithdrawOp {
	protected static Log logger = LogFactory.getLog(AddressProcessWithdrawOp.class);
	private String businesskey;

	public AddressProcessWithdrawOp(String businesskey) {
		this.businesskey = businesskey;
	}

	@Override
	public WithdrawResult withdraw(CommandContext commandContext) {
		List<DeadLetterJobEntity> deadLetterJob = commandContext.getDeadLetterJobEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("businessKey", "=", businesskey),
						new QFilter("jobHandlerType", "=", "address-process-event") });

		// The dead-letter query already filters by handler type, so an empty list sends the search
		// to the timer table. The timer lookup filters only by business key, which is why the type
		// is checked inside the loop.
		if (deadLetterJob.isEmpty()) { // 没有死信，删除定时器表记录
			List<TimerJobEntity> timerJob = commandContext.getTimerJobEntityManager().findJobsByBusinessKey(businesskey,
					"id,businesskey,entitynumber,jobhandlertype");
			for (TimerJobEntity tJob : timerJob) {
				String handlerType = tJob.getJobHandlerType();
				if ("address-process-event".equals(handlerType)) {
					commandContext.getTimerJobEntityManager().delete(tJob.getId());
					// 清缓存
					String entityNumber = tJob.getEntityNumber();
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entityNumber);
					WfCacheHelper.removeWithdrawTimerOrDeadJobRootId(entityNumber,
							new String[] { String.valueOf(tJob.getId()) });
				}
			}
			logger.debug(businesskey + "执行寻址撤回、删除timerjob表数据和缓存");
		} else {// 产生死信，删除死信表记录和缓存
			// This branch has a non-empty list, so get(0) is defined. The first job's entity
			// number is then used for every job in the list.
			String entityNumber = deadLetterJob.get(0).getEntityNumber();
			for (DeadLetterJobEntity job : deadLetterJob) {
				commandContext.getDeadLetterJobEntityManager().delete(job);
				// 清entityNumber缓存
				WfCacheHelper.removeWithdrawTimerOrDeadJobRootId(entityNumber,
						new String[] { String.valueOf(job.getId()) });
			}
			// The business-level entry is evicted once after the loop, whereas the timer branch
			// evicts it once per matching job.
			WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entityNumber);
			logger.debug(businesskey + "执行寻址撤回、删除deadletterjob表数据和缓存");
		}

		return null;
	}

}
