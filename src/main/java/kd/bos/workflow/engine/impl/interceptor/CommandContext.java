/*
 * Holds what one command execution shares: sessions created on first request, the first exception
 * raised, close listeners, attributes, an agenda bound to this context, and per-command caches
 * such as the parsed bill, user positions, log contexts and withdraw data. While the command runs,
 * code records failures through exception() and registers listeners. close() then ends the
 * context: it runs listener phases around flushing and closing the sessions and rethrows the first
 * recorded exception. The long tail of manager and service getters delegates to
 * ProcessEngineConfigurationImpl, so those objects come from the configuration, not from this
 * context.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiAgenda;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.log.LogContext;
import kd.bos.workflow.engine.impl.persistence.cache.EntityCache;
import kd.bos.workflow.engine.impl.persistence.cache.EntityCacheImpl;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.exception.WFException;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.HistoricEvtAbnormalSubEntityManager;
import kd.bos.bec.engine.persistence.job.EvtAbnormalInstanceEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtHiJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingDecisionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AppModelRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;

/**
 * 命令上下文：一次命令执行期间的会话、议程、关闭监听与临时数据，经 {@link kd.bos.workflow.engine.impl.context.Context} 绑定到当前线程。
 */
public class CommandContext {

	/**
	 * Static, and used for the error logged when close fails and for exceptions masked by an
	 * earlier one.
	 */
	private static final Log logger = LogFactory.getLog(CommandContext.class);

	/**
	 * Kept so rethrowExceptionIfNeeded can wrap a checked exception in a WFException that names
	 * the command.
	 */
	protected Command<?> command;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * A LinkedHashMap, so flushSessions and closeSessions visit sessions in creation order.
	 * Because getSession builds the EntityCache before a DbSqlSession, a first request for
	 * DbSqlSession yields the order EntityCache, then DbSqlSession.
	 */
	protected Map<Class<?>, Session> sessions = new LinkedHashMap<>();
	/**
	 * Null while nothing has failed. When it is set before close runs, close skips flushing and
	 * the after-flush phase, runs closeFailure listeners and finally rethrows this value.
	 */
	protected Throwable exception;
	/**
	 * Created on the first add; null means no listener, and each of the four execute methods
	 * checks for it.
	 */
	protected List<CommandContextCloseListener> closeListeners;
	/**
	 * Also created lazily, so getAttribute and removeAttribute must cope with null.
	 */
	protected Map<String, Object> attributes;
	protected DefaultActivitiAgenda agenda;
	protected AbstractOperation agendaOperation;
	protected Object result;

	protected DynamicObject parsedBusinessObject;
	/**
	 * This and the following caches are created with the context and never cleared here, so their
	 * contents last for one command only.
	 */
	protected Map<String, Object> cachedDynamicObj = new HashMap<>();
	protected Map<Long, ParticipantPositionEntity> userPositionCache = new HashMap<>();
	/**
	 * Used as a stack: push and peek both work at the front, so the newest context is the one
	 * getLogContext returns.
	 */
	protected LinkedList<LogContext> logContextList = new LinkedList<>();
	/**
	 * LinkedHashMap keeps scene types in the order each was first registered through
	 * setLogContextMap.
	 */
	protected Map<String, List<LogContext>> logContextMap = new LinkedHashMap<>();
	protected Map<String, Object> resolvedResults = new HashMap<>();
	protected List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
	/**
	 * Plain flags default to false until a setter is called.
	 */
	protected boolean getNextNodeCmd;
	protected boolean withdrawCmdExecuteListener;
	protected HistoricTaskInstanceEntity withdrawHitask;
	protected Map<String, HistoricActivityInstanceEntity> withdrawHistActInsts = new HashMap<>();
	/**
	 * Unlike the other collections this one starts as null, so getWithdrawExes returns null until
	 * setWithdrawExes runs.
	 */
	protected List<ExecutionEntity> withdrawExes;

	/**
	 * The agenda is built last and receives this context; by then the command, the configuration
	 * and all field initializers are already in place.
	 */
	public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.command = command;
		this.processEngineConfiguration = processEngineConfiguration;
		this.agenda = new DefaultActivitiAgenda(this);
	}

	/**
	 * 关闭命令上下文：通知 closing 监听，刷新会话（写库），通知 afterSessionsFlush 监听，关闭会话，
	 * 最后通知 closed 监听；任一步出错时改为通知 closeFailure 监听，并把首个异常抛给调用方。
	 */
	public void close() {
		// Three nested try levels: the innermost covers listener phases and flushing, the middle
		// makes sure closeSessions runs, and the outer records anything that still escapes, so
		// failures surface only through the rethrow below.
		try {
			try {
				try {
					executeCloseListenersClosing();
					// If the command already recorded an exception, or a closing listener threw,
					// nothing is flushed; for example, a listener failing in closing means
					// DbSqlSession.flush is never called.
					if (exception == null) {
						flushSessions();
					}
				} catch (Throwable exception) {
					exception(exception);
				} finally {
					try {
						// Checked again after flushing, so after-flush listeners run only when
						// execution, the closing phase and the flush all succeeded.
						if (exception == null) {
							executeCloseListenersAfterSessionFlushed();
						}
					} catch (Throwable exception) {
						exception(exception);
					}

					// A failure in any earlier step, including afterSessionsFlush, switches from
					// the closed listeners to logging plus the closeFailure listeners.
					if (exception != null) {
						logException();
						executeCloseListenersCloseFailure();
					} else {
						executeCloseListenersClosed();
					}
				}
			} catch (Throwable exception) {
				exception(exception);
			} finally {
				// Sessions are closed in a finally block, so they are closed even when listeners
				// or flushing failed.
				closeSessions();
			}
		} catch (Throwable exception) {
			exception(exception);
		}

		// The first recorded exception is rethrown after sessions are closed. This includes an
		// exception recorded during command execution when close itself went fine.
		if (exception != null) {
			rethrowExceptionIfNeeded();
		}
	}

	protected void logException() {
		// Logs the first recorded exception, which is the one later rethrown.
		logger.error("Error while closing command context", exception);
	}

	protected void rethrowExceptionIfNeeded() {
		// Errors and runtime exceptions are thrown unchanged; any other throwable, such as a
		// checked exception, is wrapped in WFException with the command in the message.
		if (exception instanceof Error) {
			throw (Error) exception;
		} else if (exception instanceof RuntimeException) {
			throw (RuntimeException) exception;
		} else {
			throw new WFException("exception while executing command " + command, exception);
		}
	}

	public void addCloseListener(CommandContextCloseListener commandContextCloseListener) {
		// The list starts at capacity 1. Listeners are not deduplicated, so adding the same one
		// twice makes it run twice in each phase.
		if (closeListeners == null) {
			closeListeners = new ArrayList<CommandContextCloseListener>(1);
		}
		closeListeners.add(commandContextCloseListener);
	}

	/**
	 * 把监听加到最前，使其先于已登记的监听执行。
	 */
	public void addCloseListenerFirst(CommandContextCloseListener commandContextCloseListener) {
		if (closeListeners == null) {
			closeListeners = new ArrayList<CommandContextCloseListener>(1);
		}
		// Index 0 puts the listener ahead of all present entries; for example, adding A then B
		// with this method gives the order B, A.
		closeListeners.add(0, commandContextCloseListener);
	}

	/**
	 * 监听执行中可能再登记监听，故按下标遍历，新登记的也会执行。
	 */
	protected void executeCloseListenersClosing() {
		if (closeListeners != null) {
			// One try surrounds the whole loop, so the first listener that throws stops the rest
			// of this phase and its exception is recorded.
			try {
				for (int i = 0; i < closeListeners.size(); i++) {
					closeListeners.get(i).closing(this);
				}
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	protected void executeCloseListenersAfterSessionFlushed() {
		if (closeListeners != null) {
			// As in the closing phase, a throwing listener ends the loop; this phase is reached
			// only when nothing failed before.
			try {
				for (int i = 0; i < closeListeners.size(); i++) {
					closeListeners.get(i).afterSessionsFlush(this);
				}
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	protected void executeCloseListenersClosed() {
		if (closeListeners != null) {
			// Runs only on the success path, after the flush; a failure here is still recorded and
			// then rethrown by close.
			try {
				for (int i = 0; i < closeListeners.size(); i++) {
					closeListeners.get(i).closed(this);
				}
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	protected void executeCloseListenersCloseFailure() {
		if (closeListeners != null) {
			// Runs when an exception is already recorded, so a failure here is only logged as
			// masked and does not replace the original.
			try {
				for (int i = 0; i < closeListeners.size(); i++) {
					closeListeners.get(i).closeFailure(this);
				}
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	/**
	 * 先刷新业务数据（数据库会话），再写日志。
	 */
	protected void flushSessions() {
		// Only the DbSqlSession gets flushLog, and only after its own flush; if no database
		// session was ever requested, this step is skipped.
		Session dbSqlSession = sessions.get(DbSqlSession.class);
		if (dbSqlSession != null) {
			dbSqlSession.flush();
			dbSqlSession.flushLog();
		}
		// Remaining sessions are flushed in creation order, skipping the DbSqlSession so it is not
		// flushed twice. With sessions EntityCache and DbSqlSession, the order is DbSqlSession
		// flush, its flushLog, then EntityCache flush.
		for (Map.Entry<Class<?>, Session> entry : sessions.entrySet()) {
			if (entry.getKey() != DbSqlSession.class) {
				entry.getValue().flush();
			}
		}
	}

	protected void closeSessions() {
		for (Session session : sessions.values()) {
			// Each close has its own try, so one failing session does not stop the others from
			// closing; the failure is recorded like any other.
			try {
				session.close();
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	/**
	 * 记下命令执行中的首个异常，之后的只记日志。
	 */
	public void exception(Throwable exception) {
		if (this.exception == null) {
			this.exception = exception;
		} else {
			logger.error("masked exception in command context. for root cause, see below as it will be rethrown later.", exception);
		}
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * After a reset, close flushes again and ends on the closed path unless another exception is
	 * recorded.
	 */
	public void resetException() {
		this.exception = null;
	}

	/**
	 * A HashMap, so a later put with the same key replaces the value; getAttribute returns null
	 * both for a missing key and for a stored null.
	 */
	public void addAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>(1);
		}
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		if (attributes != null) {
			return attributes.get(key);
		}
		return null;
	}

	public void removeAttribute(String key) {
		// Does nothing when no attribute was ever added.
		if (attributes != null) {
			attributes.remove(key);
		}
	}

	/**
	 * 取本命令上下文的会话：实体缓存、数据库会话（基于实体缓存），首次取时创建。
	 */
	@SuppressWarnings("unchecked")
	public <T> T getSession(Class<T> sessionClass) {
		// Looks up by the requested class itself before creating anything.
		Session session = sessions.get(sessionClass);
		if (session == null) {
			// isAssignableFrom lets any EntityCache subtype land here; the instance is stored
			// under EntityCache.class, the key that getEntityCache and the DbSqlSession branch
			// use.
			if (EntityCache.class.isAssignableFrom(sessionClass)) {
				session = new EntityCacheImpl();
				sessions.put(EntityCache.class, session);
			} else if (DbSqlSession.class.isAssignableFrom(sessionClass)) {
				// The recursive call makes sure the entity cache exists and is registered before
				// the database session, and that same cache instance is handed to it.
				session = new DbSqlSession(getSession(EntityCache.class));
				sessions.put(DbSqlSession.class, session);
			} else {
				// Only these two session kinds can be created; any other class fails with
				// WFException rather than returning null.
				throw new WFException("no session factory configured for " + sessionClass.getName());
			}
		}
		return (T) session;
	}

	/**
	 * On first call this creates the DbSqlSession, and with it the entity cache.
	 */
	public DbSqlSession getDbSqlSession() {
		return getSession(DbSqlSession.class);
	}

	public EntityCache getEntityCache() {
		return getSession(EntityCache.class);
	}

	/**
	 * Resolution is left to the configuration; this context adds no caching.
	 */
	public AbstractEntityManager getEntityManagerByEntityNumber(String entityNumber) {
		return processEngineConfiguration.getEntityManagerByEntityName(entityNumber);
	}

	public AbstractEntityManager getEntityManagerByClass(Class<? extends Entity> entityClass) {
		return processEngineConfiguration.getEntityManagerByClass(entityClass);
	}

	public <T> T getEntityManager(Class<T> managerClass) {
		return processEngineConfiguration.getEntityManager(managerClass);
	}

	public EntityManager<? extends Entity> getEntityManager(String managerClassName) {
		return processEngineConfiguration.getEntityManager(managerClassName);
	}

	// getters / setters

	public Command<?> getCommand() {
		// The command this context was created for; there is no setter, so it never changes.
		return command;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public DefaultActivitiAgenda getAgenda() {
		// The agenda made in the constructor; there is no setter, so it stays the same for the
		// life of the context.
		return agenda;
	}

	/**
	 * 议程当前正在执行的操作。
	 */
	public AbstractOperation getAgendaOperation() {
		return agendaOperation;
	}

	public void setAgendaOperation(AbstractOperation agendaOperation) {
		this.agendaOperation = agendaOperation;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	/**
	 * Like the other service getters that follow, each call asks the configuration again, so a
	 * service replaced in the configuration is seen at once.
	 */
	public ActivitiEventDispatcher getEventDispatcher() {
		return processEngineConfiguration.getEventDispatcher();
	}

	public HistoryManager getHistoryManager() {
		return processEngineConfiguration.getHistoryManager();
	}

	public DeploymentManager getDeploymentManager() {
		return processEngineConfiguration.getDeploymentManager();
	}

	public JobManager getJobManager() {
		return processEngineConfiguration.getJobManager();
	}

	public EvtJobManager getEvtJobManager() {
		return processEngineConfiguration.getEvtJobManager();
	}

	public ExecuteJobManager getExecuteJobManager() {
		return processEngineConfiguration.getExecuteJobManager();
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return processEngineConfiguration.getFailedJobCommandFactory();
	}

	public TaskHelper getTaskHelper() {
		return processEngineConfiguration.getTaskHelper();
	}

	public MessageService getMessageService() {
		return processEngineConfiguration.getMessageService();
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return processEngineConfiguration.getBillConversionCalculator();
	}

	/** 本命令中已解析的业务单据 */
	public DynamicObject getParsedBusinessObject() {
		return parsedBusinessObject;
	}

	/**
	 * Overwrites any bill parsed earlier in this command.
	 */
	public void setParsedBusinessObject(DynamicObject parsedBusinessObject) {
		this.parsedBusinessObject = parsedBusinessObject;
	}

	/** 本命令内缓存的动态对象，键由调用方拼出 */
	public Map<String, Object> getCachedDynamicObj() {
		// Returns the live map, so callers add and read entries directly.
		return cachedDynamicObj;
	}

	public void putUserPosoitionCache(ParticipantPositionEntity participantPositionEntity) {
		// Keyed by the entity's user id, so a second entity for the same user replaces the first.
		userPositionCache.put(participantPositionEntity.getUserId(), participantPositionEntity);
	}

	public ParticipantPositionEntity getUserPosoitionCache(Long userId) {
		// Null when no position was cached for the user.
		return userPositionCache.get(userId);
	}

	/** 入栈一个解析日志上下文 */
	public void setLogContext(LogContext logContext) {
		logContextList.push(logContext);
	}

	/** 栈顶的解析日志上下文，没有时为 null */
	public LogContext getLogContext() {
		return logContextList.peek();
	}

	/**
	 * The live stack; removing entries here changes what getLogContext returns.
	 */
	public LinkedList<LogContext> getLogContextList() {
		return logContextList;
	}

	public Map<String, List<LogContext>> getLogContextMap() {
		return logContextMap;
	}

	public void setLogContextMap(String sceneType, LogContext logContext) {
		// Groups contexts by scene type, creating the list on first use; for example, two calls
		// with the same scene type give one list holding both in call order.
		List<LogContext> logContexts = logContextMap.get(sceneType);
		if (logContexts == null) {
			logContexts = new ArrayList<>();
			logContextMap.put(sceneType, logContexts);
		}
		logContexts.add(logContext);
	}

	public void setResolvedResult(String key, Object value) {
		// A later value for the same key overwrites the earlier one.
		resolvedResults.put(key, value);
	}

	public Object getResoledResult(String key) {
		// Null when nothing was stored under the key.
		return resolvedResults.get(key);
	}

	public List<QuantitySummaryInfo> getQuantitySummaryInfos() {
		// Live list that callers fill; this class never adds to it.
		return quantitySummaryInfos;
	}

	public boolean isGetNextNodeCmd() {
		return getNextNodeCmd;
	}

	public void setGetNextNodeCmd(boolean getNextNodeCmd) {
		this.getNextNodeCmd = getNextNodeCmd;
	}

	public boolean isWithdrawCmdExecuteListener() {
		return withdrawCmdExecuteListener;
	}

	public void setWithdrawCmdExecuteListener(boolean withdrawCmdExecuteListener) {
		this.withdrawCmdExecuteListener = withdrawCmdExecuteListener;
	}

	public HistoricTaskInstanceEntity getWithdrawHitask() {
		return withdrawHitask;
	}

	public void setWithdrawHitask(HistoricTaskInstanceEntity withdrawHitask) {
		this.withdrawHitask = withdrawHitask;
	}

	public HistoricActivityInstanceEntity getWithdrawHistActInst(String taskId) {
		// Keyed by task id string; null when nothing was stored for that task.
		return withdrawHistActInsts.get(taskId);
	}

	public void setWithdrawHistActInst(String taskId, HistoricActivityInstanceEntity histActInst) {
		// A second call for the same task replaces the earlier entity.
		withdrawHistActInsts.put(taskId, histActInst);
	}

	public List<ExecutionEntity> getWithdrawExes() {
		return withdrawExes;
	}

	public void setWithdrawExes(List<ExecutionEntity> withdrawExes) {
		// Stores the given list reference as is; the list is not copied.
		this.withdrawExes = withdrawExes;
	}

	// entity managers

	public AdministratorEntityManager getAdministratorEntityManager() {
		// From here on, every getter delegates to the configuration without caching and returns
		// whatever manager it holds at call time.
		return processEngineConfiguration.getAdministratorEntityManager();
	}

	public AppModelRelationEntityManager getAppModelRelationEntityManager() {
		return processEngineConfiguration.getAppModelRelationEntityManager();
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getAuditPointInstanceEntityManager();
	}

	public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return processEngineConfiguration.getBaseChangeLogsEntityManager();
	}

	public BillDynInfoEntityManager getBillDynInfoEntityManager() {
		return processEngineConfiguration.getBillDynInfoEntityManager();
	}

	public BillPageAttributeConfigEntityManager getBillPageAttributeConfigEntityManager() {
		return processEngineConfiguration.getBillPageAttributeConfigEntityManager();
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return processEngineConfiguration.getBillSubjectModelEntityManager();
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return processEngineConfiguration.getCirculateRelationEntityManager();
	}

	public CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getCommentEntityManager();
	}

	public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
		return processEngineConfiguration.getConditionalRuleEntityManager();
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return processEngineConfiguration.getDeadLetterJobEntityManager();
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getDelegateSettingEntityManager();
	}

	public DeploymentEntityManager getDeploymentEntityManager() {
		return processEngineConfiguration.getDeploymentEntityManager();
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return processEngineConfiguration.getDetailLogEntityManager();
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return processEngineConfiguration.getDurationDetailEntityManager();
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return processEngineConfiguration.getDynamicResourceEntityManager();
	}

	public EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return processEngineConfiguration.getEventLogEntryEntityManager();
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return processEngineConfiguration.getEventSubscriptionEntityManager();
	}

	public EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return processEngineConfiguration.getEvtAbnormalSubEntityManager();
	}

	public EvtAbnormalInstanceEntityManager getEvtAbnormalInstanceEntityManager() {
		return processEngineConfiguration.getEvtAbnormalInstanceEntityManager();
	}

	public EvtDeadLetterJobEntityManager getEvtDeadLetterJobEntityManager() {
		return processEngineConfiguration.getEvtDeadLetterJobEntityManager();
	}

	public EvtHiJobEntityManager getEvtHiJobEntityManager() {
		return processEngineConfiguration.getEvtHiJobEntityManager();
	}

	public EvtJobEntityManager getEvtJobEntityManager() {
		return processEngineConfiguration.getEvtJobEntityManager();
	}

	public EvtRuleEntityManager getEvtRuleEntityManager() {
		return processEngineConfiguration.getEvtRuleEntityManager();
	}

	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return processEngineConfiguration.getEvtTimerJobEntityManager();
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return processEngineConfiguration.getExeConversionEntityManager();
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getExecutionEntityManager();
	}

	public ExpressionExtEntityManager getExpressionExtEntityManager() {
		return processEngineConfiguration.getExpressionExtEntityManager();
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getFailedJobEntityManager();
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return processEngineConfiguration.getFeedbackEntityManager();
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getHiUserActInstEntityManager();
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return processEngineConfiguration.getHistoricAttachmentEntityManager();
	}

	public HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return processEngineConfiguration.getHistoricCompactRelaEntityManager();
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return processEngineConfiguration.getHistoricConditionRuleInstanceEntityManager();
	}

	public HistoricConditionalRuleEntityManager getHistoricConditionalRuleEntityManager() {
		return processEngineConfiguration.getHistoricConditionalRuleEntityManager();
	}

	public HistoricDelegateSettingEntityManager getHistoricDelegateSettingEntityManager() {
		return processEngineConfiguration.getHistoricDelegateSettingEntityManager();
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return processEngineConfiguration.getHistoricDynamicResourceEntityManager();
	}

	public HistoricEvtAbnormalSubEntityManager getHistoricEvtAbnormalSubEntityManager() {
		return processEngineConfiguration.getHistoricEvtAbnormalSubEntityManager();
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return processEngineConfiguration.getHistoricFeedbackEntityManager();
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return processEngineConfiguration.getHistoricJobRecordEntityManager();
	}

	public HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return processEngineConfiguration.getHistoricProcCompactEntityManager();
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
	}

	public HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return processEngineConfiguration.getHistoricTrdDataSourceRecordEntityManager();
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getIdentityLinkEntityManager();
	}

	public JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getJobEntityManager();
	}

	public KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return processEngineConfiguration.getKeyAuditorEntityManager();
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return processEngineConfiguration.getModelDataChangeLogEntityManager();
	}

	public ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getModelEntityManager();
	}

	public ModelModifyLogEntityManager getModelModifyLogEntityManager() {
		return processEngineConfiguration.getModelModifyLogEntityManager();
	}

	public NodeTemplateEntityManager getNodeTemplateEntityManager() {
		return processEngineConfiguration.getNodeTemplateEntityManager();
	}

	public NodeTemplateGroupEntityManager getNodeTemplateGroupEntityManager() {
		return processEngineConfiguration.getNodeTemplateGroupEntityManager();
	}

	public NodeTemplateLogEntityManager getNodeTemplateLogEntityManager() {
		return processEngineConfiguration.getNodeTemplateLogEntityManager();
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return processEngineConfiguration.getOperationLogEntityManager();
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return processEngineConfiguration.getOrgTypeEntityManager();
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return processEngineConfiguration.getParticipantModelCfgEntityManager();
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return processEngineConfiguration.getParticipantModelEntityManager();
	}

	public PreComputorInstanceEntityManager getPreComputorInstanceEntityManager() {
		return processEngineConfiguration.getPreComputorInstanceEntityManager();
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return processEngineConfiguration.getProcTemplateCategoryEntityManager();
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return processEngineConfiguration.getProcTemplateEntityManager();
	}

	public ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return processEngineConfiguration.getProcTemplateReleaseLogEntityManager();
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getProcessCategoryEntityManager();
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processEngineConfiguration.getProcessConfigEntityManager();
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getProcessDefinitionEntityManager();
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processEngineConfiguration.getProcessDefinitionInfoEntityManager();
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processEngineConfiguration.getProcessInfoEntityManager();
	}

	public ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getResourceEntityManager();
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return processEngineConfiguration.getResourceRelationEntityManager();
	}

	public RoleEntityManager getRoleEntityManager() {
		return processEngineConfiguration.getRoleEntityManager();
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return processEngineConfiguration.getRuleTaskRelationEntityManager();
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return processEngineConfiguration.getSuspendedJobEntityManager();
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return processEngineConfiguration.getTaskCenterNavigationEntityManager();
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return processEngineConfiguration.getTaskCenterRuleEntityManager();
	}

	public TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getTaskEntityManager();
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return processEngineConfiguration.getTaskHandleLogEntityManager();
	}

	public TaskMarkEntityManager getTaskMarkEntityManager() {
		return processEngineConfiguration.getTaskMarkEntityManager();
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return processEngineConfiguration.getTaskToDoGroupEntityManager();
	}

	public TestingCaseEntityManager getTestingCaseEntityManager() {
		return processEngineConfiguration.getTestingCaseEntityManager();
	}

	public TestingDecisionEntityManager getTestingDecisionEntityManager() {
		return processEngineConfiguration.getTestingDecisionEntityManager();
	}

	public TestingPathEntityManager getTestingPathEntityManager() {
		return processEngineConfiguration.getTestingPathEntityManager();
	}

	public TestingPlanEntityManager getTestingPlanEntityManager() {
		return processEngineConfiguration.getTestingPlanEntityManager();
	}

	public ThirdCommentEntityManager getThirdCommentEntityManager() {
		return processEngineConfiguration.getThirdCommentEntityManager();
	}

	public TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
		return processEngineConfiguration.getTrdProcRelationEntityManager();
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getVariableInstanceEntityManager();
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return processEngineConfiguration.getWorksTransferLogEntityManager();
	}

	public BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return processEngineConfiguration.getBaseDataRefRecordManager();
	}

	public BillRelationModelManager getBillRelationModelManager() {
		return processEngineConfiguration.getBillRelationModelManager();
	}

	public BillRelationTypeManager getBillRelationTypeManager() {
		return processEngineConfiguration.getBillRelationTypeManager();
	}

	public ConditionParseLogManager getConditionParseLogManager() {
		return processEngineConfiguration.getConditionParseLogManager();
	}

	public RuntimeParseLogManager getRuntimeParseLogManager() {
		return processEngineConfiguration.getRuntimeParseLogManager();
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getTimerJobEntityManager();
	}

	/**
	 * Second name for the manager returned by getConditionalRuleEntityManager; both read the same
	 * configuration getter.
	 */
	public ConditionalRuleEntityManager getConditionRuleEntityManager() {
		return processEngineConfiguration.getConditionalRuleEntityManager();
	}

	/**
	 * Alias of getThirdCommentEntityManager, backed by the same configuration getter.
	 */
	public ThirdCommentEntityManager getTrdCommentEntityManager() {
		return processEngineConfiguration.getThirdCommentEntityManager();
	}

	/**
	 * Alias of getModelModifyLogEntityManager, backed by the same configuration getter.
	 */
	public ModelModifyLogEntityManager getModifyLogEntityManager() {
		return processEngineConfiguration.getModelModifyLogEntityManager();
	}

	/**
	 * Alias of getPreComputorInstanceEntityManager, backed by the same configuration getter.
	 */
	public PreComputorInstanceEntityManager getPreComputorEntityManager() {
		return processEngineConfiguration.getPreComputorInstanceEntityManager();
	}

	/**
	 * Alias of getRuntimeParseLogManager; both return the same manager.
	 */
	public RuntimeParseLogManager getParseLogManager() {
		return processEngineConfiguration.getRuntimeParseLogManager();
	}
}
