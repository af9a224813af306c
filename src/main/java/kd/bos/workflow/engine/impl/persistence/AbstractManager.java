/*
 * Base class for the engine's entity managers, giving subclasses one place to reach engine-wide
 * services and the other managers. It draws on two sources. The clock, event dispatcher and async
 * executor come from the process engine configuration held in a field. The session, history
 * manager, job manager and every entity manager are fetched through whatever command context
 * Context returns at the moment of the call. None of these results is cached in the manager, so a
 * call made during a later command returns that command's objects. The configuration must be set,
 * by the constructor or the setter, before the configuration-based getters are used.
 */
package kd.bos.workflow.engine.impl.persistence;

import kd.bos.bec.engine.devops.rule.persistent.HistoricEvtAbnormalSubEntityManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * 实体管理类的公共基类：持有流程引擎配置，提供当前命令上下文中的会话与其他管理类
 */
public abstract class AbstractManager {

	/**
	 * Built with getClass(), so each subclass logs under its own runtime class name rather than
	 * under AbstractManager.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Shared with subclasses; the configuration-based getters below read it through
	 * getProcessEngineConfiguration(), so a subclass that overrides that getter also changes where
	 * they look.
	 */
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	/**
	 * Only stores the reference and reads nothing from it, so a null configuration shows up later,
	 * on the first configuration-based getter call, as a NullPointerException.
	 */
	public AbstractManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Every command-context getter below goes through this method, so overriding it lets a
	 * subclass or a test supply a different command context.
	 */
	protected CommandContext getCommandContext() {
		return Context.getCommandContext();
	}

	/**
	 * Looks up a session of the given type in the current command context; for example,
	 * getSession(EntityCache.class) works because EntityCache is a Session type.
	 */
	protected <T> T getSession(Class<T> sessionClass) {
		return getCommandContext().getSession(sessionClass);
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	/**
	 * Replaces the configuration for all later calls; objects already obtained from the old
	 * configuration are not refreshed.
	 */
	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Read from the configuration on each call rather than from the command context, so it does
	 * not depend on which command is running.
	 */
	protected Clock getClock() {
		return getProcessEngineConfiguration().getClock();
	}

	protected ActivitiEventDispatcher getEventDispatcher() {
		return getProcessEngineConfiguration().getEventDispatcher();
	}

	/**
	 * Unlike the clock and dispatcher, the history manager is taken from the command context, so
	 * it belongs to the running command.
	 */
	protected HistoryManager getHistoryManager() {
		return getCommandContext().getHistoryManager();
	}

	/**
	 * Read from the configuration, whereas getJobManager below comes from the command context.
	 */
	protected AsyncExecutor getAsyncExecutor() {
		return getProcessEngineConfiguration().getAsyncExecutor();
	}

	/**
	 * From here on, each getter is a plain pass-through to the current command context's manager
	 * of the same type. Adding a new manager therefore needs a getter on CommandContext first and
	 * then a matching one here.
	 */
	protected HistoricConditionalRuleEntityManager getHistoricConditionalRuleEntityManager() {
		return getCommandContext().getHistoricConditionalRuleEntityManager();
	}

	protected ProcessConfigEntityManager getProcessConfigEntityManager() {
		return getCommandContext().getProcessConfigEntityManager();
	}

	protected JobManager getJobManager() {
		return getCommandContext().getJobManager();
	}

	/**
	 * Imported from the bec package rather than the workflow persistence packages, yet resolved
	 * the same way through the command context.
	 */
	protected HistoricEvtAbnormalSubEntityManager getHistoricEvtAbnormalSubEntityManager() {
		return getCommandContext().getHistoricEvtAbnormalSubEntityManager();
	}

	protected AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return getCommandContext().getAuditPointInstanceEntityManager();
	}

	protected CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return getCommandContext().getCirculateRelationEntityManager();
	}

	protected CommentEntityManager getCommentEntityManager() {
		return getCommandContext().getCommentEntityManager();
	}

	protected DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return getCommandContext().getDeadLetterJobEntityManager();
	}

	protected DurationDetailEntityManager getDurationDetailEntityManager() {
		return getCommandContext().getDurationDetailEntityManager();
	}

	protected DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return getCommandContext().getDynamicResourceEntityManager();
	}

	protected EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return getCommandContext().getEventSubscriptionEntityManager();
	}

	protected ExeConversionEntityManager getExeConversionEntityManager() {
		return getCommandContext().getExeConversionEntityManager();
	}

	protected ExecutionEntityManager getExecutionEntityManager() {
		return getCommandContext().getExecutionEntityManager();
	}

	protected FailedJobEntityManager getFailedJobEntityManager() {
		return getCommandContext().getFailedJobEntityManager();
	}

	/**
	 * HiUserActInstEntityManager is imported from the runtime package, not the history package, so
	 * look for it there when changing it.
	 */
	protected HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return getCommandContext().getHiUserActInstEntityManager();
	}

	protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return getCommandContext().getHistoricActivityInstanceEntityManager();
	}

	protected HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return getCommandContext().getHistoricCompactRelaEntityManager();
	}

	protected HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return getCommandContext().getHistoricDynamicResourceEntityManager();
	}

	protected HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return getCommandContext().getHistoricIdentityLinkEntityManager();
	}

	protected HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return getCommandContext().getHistoricProcCompactEntityManager();
	}

	protected HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return getCommandContext().getHistoricProcessInstanceEntityManager();
	}

	protected HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return getCommandContext().getHistoricTaskInstanceEntityManager();
	}

	protected HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return getCommandContext().getHistoricTrdDataSourceRecordEntityManager();
	}

	protected HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return getCommandContext().getHistoricVariableInstanceEntityManager();
	}

	protected IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return getCommandContext().getIdentityLinkEntityManager();
	}

	protected JobEntityManager getJobEntityManager() {
		return getCommandContext().getJobEntityManager();
	}

	protected OperationLogEntityManager getOperationLogEntityManager() {
		return getCommandContext().getOperationLogEntityManager();
	}

	protected ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return getCommandContext().getProcessDefinitionEntityManager();
	}

	protected ResourceEntityManager getResourceEntityManager() {
		return getCommandContext().getResourceEntityManager();
	}

	protected RoleEntityManager getRoleEntityManager() {
		return getCommandContext().getRoleEntityManager();
	}

	/**
	 * Timer and suspended jobs, like dead-letter and failed ones, have managers separate from
	 * getJobEntityManager, each fetched from the command context on every call.
	 */
	protected SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return getCommandContext().getSuspendedJobEntityManager();
	}

	protected TaskEntityManager getTaskEntityManager() {
		return getCommandContext().getTaskEntityManager();
	}

	protected TimerJobEntityManager getTimerJobEntityManager() {
		return getCommandContext().getTimerJobEntityManager();
	}

	protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return getCommandContext().getVariableInstanceEntityManager();
	}
}
