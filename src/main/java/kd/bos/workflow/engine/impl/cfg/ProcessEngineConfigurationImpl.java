/*
 * Builds a process engine from one mutable configuration: callers set fields, then
 * buildProcessEngine runs init, which gives most still-null collaborators a default, mostly built
 * with this configuration, and only then creates the engine. Commands pass through a linked
 * interceptor chain ending in the invoker, and the resulting command executor is handed to the
 * services. Entity managers live in named fields and in two lookup maps, by entity name and by
 * entity class, filled through mapToEntityMgr and read by the reflective lookups and the
 * separate-storage redirect. The init steps run in a fixed order because later steps read fields
 * set by earlier ones.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.ProcessEngineImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.ScheduleBasedJobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeployer;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParser;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.DefaultListenerFactory;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ListenerFactory;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorImpl;
import kd.bos.workflow.engine.impl.calculator.*;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.event.CompensationEventHandler;
import kd.bos.workflow.engine.impl.event.EventHandler;
import kd.bos.workflow.engine.impl.event.MessageEventHandler;
import kd.bos.workflow.engine.impl.event.SignalEventHandler;
import kd.bos.workflow.engine.impl.event.WaitActionsEventHandler;
import kd.bos.workflow.engine.impl.event.WaitEventHandler;
import kd.bos.workflow.engine.impl.event.logger.EventLogger;
import kd.bos.workflow.engine.impl.history.DefaultHistoryManager;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContextFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContextInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandInvoker;
import kd.bos.workflow.engine.impl.interceptor.DefaultDelegateInterceptor;
import kd.bos.workflow.engine.impl.interceptor.DelegateInterceptor;
import kd.bos.workflow.engine.impl.interceptor.LogInterceptor;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultFailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.deploy.DefaultDeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.Deployer;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventManagerImpl;

import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.variable.VariableTypes;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.runtime.Clock;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.bec.engine.asyncexecutor.DefaultEvtJobManager;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.exception.WFException;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManagerImpl;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntityManagerImpl;
import kd.bos.bec.engine.devops.rule.persistent.HistoricEvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.HistoricEvtAbnormalSubEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtAbnormalInstanceEntityManager;
import kd.bos.bec.engine.persistence.job.EvtAbnormalInstanceEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtHiJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtHiJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManager;
import kd.bos.workflow.engine.impl.log.manager.ConditionParseLogManagerImpl;
import kd.bos.workflow.engine.impl.log.manager.EventLogEntryEsEntityManagerImpl;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingDecisionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingDecisionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.AppModelRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AppModelRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricCompactRelaEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricJobRecordEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelDataChangeLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.AdministratorEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.EntityMappingConvertFactory;

/**
 * 流程引擎配置：持有引擎的各项服务、实体管理器、命令执行器与异步执行器，并据此构建 {@link ProcessEngine}。
 */
public abstract class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

	protected static final Log logger = LogFactory.getLog(ProcessEngineConfigurationImpl.class);

	/**
	 * Macro names that getMacroParser matches itself: the first two must equal the whole macro
	 * name, while the third is checked only as the ending of a node-level name.
	 */
	private static final String MACRO_LASTASSIGNEEANDCOMMENT = "lastAssigneeAndComment";
	private static final String MACRO_CURRENTBILLTARGETBILLTYPE = "currentBillTargetBillType";
	private static final String MACRO_EVENTPARAMS = "EventParams";

	// services
	protected RepositoryService repositoryService = new RepositoryServiceImpl(this);
	/**
	 * These services, starting with the repository service above, are created when the
	 * configuration object is constructed, before any init step, so a subclass may replace them;
	 * initServices later gives each one the command executor, but only if it extends ServiceImpl.
	 */
	protected RuntimeService runtimeService = new RuntimeServiceImpl(this);
	protected HistoryService historyService = new HistoryServiceImpl(this);
	protected TaskService taskService = new TaskServiceImpl(this);
	/**
	 * Unlike the four services above, the management service is built without this configuration.
	 */
	protected ManagementService managementService = new ManagementServiceImpl();

	// command executor
	protected CommandConfig defaultCommandConfig;
	/**
	 * Null until initCommandExecutors, which creates a CommandInvoker when none was supplied and
	 * appends it as the last link of the default chain.
	 */
	protected CommandInterceptor commandInvoker;
	/**
	 * If a caller supplies this list before init, it is linked exactly as given: neither the
	 * default interceptors nor the invoker are added to it, so the caller decides what ends the
	 * chain.
	 */
	protected List<CommandInterceptor> commandInterceptors;
	/**
	 * A preset executor makes initCommandExecutors skip building the chain entirely, so in that
	 * case the interceptor list is never linked by this class.
	 */
	protected CommandExecutor commandExecutor;
	protected CommandContextFactory commandContextFactory;

	// async executor
	protected boolean asyncExecutorMessageQueueMode;
	/**
	 * Default retry count of 3 for asynchronous jobs; this class only stores it and returns it
	 * through its getter.
	 */
	protected int asyncExecutorNumberOfRetries = 3;
	/**
	 * Job lock duration in minutes, default 5, exposed only through its getter in this class.
	 */
	protected int asyncJobLockTimeInMinutes = 5;
	/**
	 * Keyed by each handler's getType value; when two handlers report the same type, the one added
	 * later replaces the earlier one.
	 */
	protected Map<String, JobHandler> jobHandlers;
	/**
	 * Second handler registry for the event-job side, keyed and filled the same way as jobHandlers
	 * but through addEvtJobHandler.
	 */
	protected Map<String, kd.bos.bec.engine.servicehanler.EvtJobHandler> evtJobHandlers;
	protected FailedJobCommandFactory failedJobCommandFactory;
	protected JobManager jobManager;
	protected EvtJobManager evtJobManager;
	protected ExecuteJobManager executeJobManager;

	// deployment
	protected DeploymentManager deploymentManager;
	/**
	 * Read once by initDeployers, and only when no cache was supplied: any value up to 0,
	 * including this default of -1, selects DefaultDeploymentCache's no-argument constructor,
	 * while a positive value such as 200 is passed to its limit constructor.
	 */
	protected int processDefinitionCacheLimit = -1;
	protected DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache;
	protected List<Deployer> deployers;
	protected BpmnParser bpmnParser;
	protected BpmnDeployer bpmnDeployer;
	protected ActivityBehaviorFactory activityBehaviorFactory;
	protected ListenerFactory listenerFactory;

	// events
	protected boolean enableEventDispatcher = true;
	/**
	 * Only stored and returned by this class; no init step reads it.
	 */
	protected boolean enableBecEventDispatcher = true;
	/**
	 * Off by default; when set before init, initDatabaseEventLogging attaches an EventLogger to
	 * the dispatcher as the very last init step.
	 */
	protected boolean enableDatabaseEventLogging;
	/**
	 * On by default; this class only stores it and returns it.
	 */
	protected boolean enableOperationLogging = true;
	/**
	 * Reused if supplied, otherwise an ActivitiEventDispatcherImpl is created; either way its
	 * enabled flag is overwritten from enableEventDispatcher during init.
	 */
	protected ActivitiEventDispatcher eventDispatcher;
	/**
	 * Each key must be the exact name of an ActivitiEventType constant, since initEventDispatcher
	 * converts it with valueOf; every listener in the value list is registered for that one type.
	 */
	protected Map<String, List<ActivitiEventListener>> typedEventListeners;
	/**
	 * Same key rules as typedEventListeners, but these listeners go to the dispatcher's testing
	 * registration instead of the ordinary one.
	 */
	protected Map<String, List<ActivitiEventListener>> testingEventListeners;
	/**
	 * Same key rules again; these listeners use the dispatcher's testing-plan registration.
	 */
	protected Map<String, List<ActivitiEventListener>> testingPlanEventListeners;
	/**
	 * Keyed by each handler's getEventHandlerType; a map supplied before init is used as is,
	 * without the five default handlers.
	 */
	protected Map<String, EventHandler> eventHandlers;
	protected EventLogger eventLogger;

	// helpers
	protected Clock clock;
	/**
	 * Created together with this object; no init step replaces or changes it.
	 */
	protected PerformanceSettings performanceSettings = new PerformanceSettings();
	/**
	 * Defaults to AUDIT; no setter or init step in this class changes it.
	 */
	protected HistoryLevel historyLevel = HistoryLevel.AUDIT;
	protected HistoryManager historyManager;
	protected ExpressionManager expressionManager;
	protected VariableTypes variableTypes;
	protected DelegateInterceptor delegateInterceptor;
	protected TaskHelper taskHelper;
	protected ProcessInstanceHelper processInstanceHelper;
	protected DynamicProcessDefinitionHelper dynamicProcessDefinitionHelper;
	protected ListenerNotificationHelper listenerNotificationHelper;
	/**
	 * The three calculators and the message service below are built with this configuration by
	 * initHelpers when they are still null at init time.
	 */
	protected ParticipantCalculator participantCalculator;
	protected BillSubjectCalculator billSubjectCalculator;
	protected BillCalculatorExecutor billConversionCalculator;
	protected MessageService messageService;
	/**
	 * Thread-safe map handed out unchanged by getDynModelConfigCache, so other code fills it; this
	 * class itself only empties it, in refreshAccountConfig.
	 */
	protected Map<String, Map<String, UserTask>> dynModelConfigCache = new ConcurrentHashMap<>();

	// entity managers, by entity name and by managed entity class
	protected Map<String, AbstractEntityManager> entityManagersByName = new ConcurrentHashMap<>();
	/**
	 * Can grow at lookup time: getEntityManagerByClass stores each subtype it resolves under that
	 * subtype, so this map may hold more keys than were ever registered through mapToEntityMgr.
	 */
	protected Map<Class<?>, AbstractEntityManager> entityManagersByClass = new ConcurrentHashMap<>();

	/**
	 * Each manager field stays null until initEntityManagers, which keeps any value set earlier,
	 * for example by a subclass, and otherwise builds the default implementation with this
	 * configuration.
	 */
	protected AdministratorEntityManager administratorEntityManager;
	protected AppModelRelationEntityManager appModelRelationEntityManager;
	protected AuditPointInstanceEntityManager auditPointInstanceEntityManager;
	protected BaseChangeLogsEntityManager baseChangeLogsEntityManager;
	protected BillDynInfoEntityManager billDynInfoEntityManager;
	protected BillPageAttributeConfigEntityManager billPageAttributeConfigEntityManager;
	protected BillSubjectModelEntityManager billSubjectModelEntityManager;
	protected CirculateRelationEntityManager circulateRelationEntityManager;
	protected CommentEntityManager commentEntityManager;
	protected ConditionalRuleEntityManager conditionalRuleEntityManager;
	protected DeadLetterJobEntityManager deadLetterJobEntityManager;
	protected DelegateSettingEntityManager delegateSettingEntityManager;
	protected DeploymentEntityManager deploymentEntityManager;
	protected DetailLogEntityManager detailLogEntityManager;
	protected DurationDetailEntityManager durationDetailEntityManager;
	protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager;
	protected DynamicResourceEntityManager dynamicResourceEntityManager;
	protected EventLogEntryEntityManager eventLogEntryEntityManager;
	protected EventSubscriptionEntityManager eventSubscriptionEntityManager;
	protected EvtAbnormalSubEntityManager evtAbnormalSubEntityManager;
	protected EvtAbnormalInstanceEntityManager evtAbnormalInstanceEntityManager;
	protected EvtDeadLetterJobEntityManager evtDeadLetterJobEntityManager;
	protected EvtHiJobEntityManager evtHiJobEntityManager;
	protected EvtJobEntityManager evtJobEntityManager;
	protected EvtRuleEntityManager evtRuleEntityManager;
	protected EvtTimerJobEntityManager evtTimerJobEntityManager;
	protected ExeConversionEntityManager exeConversionEntityManager;
	protected ExecutionEntityManager executionEntityManager;
	protected ExpressionExtEntityManager expressionExtEntityManager;
	protected FailedJobEntityManager failedJobEntityManager;
	protected FeedbackEntityManager feedbackEntityManager;
	protected HiUserActInstEntityManager hiUserActInstEntityManager;
	protected HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager;
	protected HistoricAttachmentEntityManager historicAttachmentEntityManager;
	protected HistoricCompactRelaEntityManager historicCompactRelaEntityManager;
	protected HistoricConditionRuleInstanceEntityManager historicConditionRuleInstanceEntityManager;
	protected HistoricConditionalRuleEntityManager historicConditionalRuleEntityManager;
	protected HistoricDelegateSettingEntityManager historicDelegateSettingEntityManager;
	protected HistoricDynamicResourceEntityManager historicDynamicResourceEntityManager;
	protected HistoricEvtAbnormalSubEntityManager historicEvtAbnormalSubEntityManager;
	protected HistoricFeedbackEntityManager historicFeedbackEntityManager;
	protected HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager;
	protected HistoricJobRecordEntityManager historicJobRecordEntityManager;
	protected HistoricProcCompactEntityManager historicProcCompactEntityManager;
	protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager;
	protected HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager;
	protected HistoricTrdDataSourceRecordEntityManager historicTrdDataSourceRecordEntityManager;
	protected HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager;
	protected IdentityLinkEntityManager identityLinkEntityManager;
	protected JobEntityManager jobEntityManager;
	protected KeyAuditorEntityManager keyAuditorEntityManager;
	protected ModelDataChangeLogEntityManager modelDataChangeLogEntityManager;
	protected ModelEntityManager modelEntityManager;
	protected ModelModifyLogEntityManager modelModifyLogEntityManager;
	protected NodeTemplateEntityManager nodeTemplateEntityManager;
	protected NodeTemplateGroupEntityManager nodeTemplateGroupEntityManager;
	protected NodeTemplateLogEntityManager nodeTemplateLogEntityManager;
	protected OperationLogEntityManager operationLogEntityManager;
	protected OrgTypeEntityManager orgTypeEntityManager;
	protected ParticipantModelCfgEntityManager participantModelCfgEntityManager;
	protected ParticipantModelEntityManager participantModelEntityManager;
	protected PreComputorInstanceEntityManager preComputorInstanceEntityManager;
	protected ProcTemplateCategoryEntityManager procTemplateCategoryEntityManager;
	protected ProcTemplateEntityManager procTemplateEntityManager;
	protected ProcTemplateReleaseLogEntityManager procTemplateReleaseLogEntityManager;
	protected ProcessCategoryEntityManager processCategoryEntityManager;
	protected ProcessConfigEntityManager processConfigEntityManager;
	protected ProcessDefinitionEntityManager processDefinitionEntityManager;
	protected ProcessDefinitionInfoEntityManager processDefinitionInfoEntityManager;
	protected ProcessInfoEntityManager processInfoEntityManager;
	protected ResourceEntityManager resourceEntityManager;
	protected ResourceRelationEntityManager resourceRelationEntityManager;
	protected RoleEntityManager roleEntityManager;
	protected RuleTaskRelationEntityManager ruleTaskRelationEntityManager;
	protected SuspendedJobEntityManager suspendedJobEntityManager;
	protected TaskCenterNavigationEntityManager taskCenterNavigationEntityManager;
	protected TaskCenterRuleEntityManager taskCenterRuleEntityManager;
	protected TaskEntityManager taskEntityManager;
	protected TaskHandleLogEntityManager taskHandleLogEntityManager;
	protected TaskMarkEntityManager taskMarkEntityManager;
	protected TaskToDoGroupEntityManager taskToDoGroupEntityManager;
	protected TestingCaseEntityManager testingCaseEntityManager;
	protected TestingDecisionEntityManager testingDecisionEntityManager;
	protected TestingPathEntityManager testingPathEntityManager;
	protected TestingPlanEntityManager testingPlanEntityManager;
	protected ThirdCommentEntityManager thirdCommentEntityManager;
	protected TrdProcRelationEntityManager trdProcRelationEntityManager;
	protected VariableInstanceEntityManager variableInstanceEntityManager;
	protected WorksTransferLogEntityManager worksTransferLogEntityManager;
	/**
	 * These remaining managers are created at the end of initEntityManagers, after the no-code
	 * history managers have been constructed.
	 */
	protected ProcessEventManager processEventManager;
	protected TimerJobEntityManager timerJobEntityManager;
	protected BaseDataRefRecordManager baseDataRefRecordManager;
	protected BillRelationModelManager billRelationModelManager;
	protected BillRelationTypeManager billRelationTypeManager;
	protected ConditionParseLogManager conditionParseLogManager;
	protected RuntimeParseLogManager runtimeParseLogManager;

	// build

	public ProcessEngine buildProcessEngine() {
		// init must complete first because ProcessEngineImpl receives this configuration with its
		// collaborators already in place; a second call runs init again over the same fields and
		// returns another engine over the same configuration.
		init();
		return new ProcessEngineImpl(this);
	}

	/**
	 * The call order is a dependency order: the command context factory feeds the interceptor
	 * chain, the chain's executor is handed to the services, and the dispatcher must exist before
	 * database event logging adds its listener to it.
	 */
	protected void init() {
		// The clock comes first so that the EventLogger created at the end of init receives a
		// non-null clock.
		initClock();
		initCommandContextFactory();
		// Must follow initCommandContextFactory, because the default CommandContextInterceptor is
		// constructed with the factory field as it is at that moment; run earlier, it would get
		// null.
		initCommandExecutors();
		// Must follow initCommandExecutors; run earlier, the services would be given a null
		// executor.
		initServices();
		// The dispatcher is created here, well before initDatabaseEventLogging, which calls
		// addEventListener on it without a null check.
		initEventDispatcher();
		initEntityManagers();
		initHelpers();
		initDeployers();
		initJobHandlers();
		initFailedJobCommandFactory();
		initEventHandlers();
		// Runs before initAsyncExecutor; both read the same message-queue flag, so the job manager
		// type and the async executor's mode agree with each other.
		initJobManager();
		initAsyncExecutor();
		initDatabaseEventLogging();
	}

	protected void initClock() {
		// A clock supplied before init is kept; otherwise the engine uses DefaultClockImpl, which
		// follows system time until a time is fixed on it.
		if (clock == null) {
			clock = new DefaultClockImpl();
		}
	}

	protected void initCommandContextFactory() {
		if (commandContextFactory == null) {
			commandContextFactory = new CommandContextFactory();
		}
		// Runs for a supplied factory as well, so the factory always refers back to this
		// configuration.
		commandContextFactory.setProcessEngineConfiguration(this);
	}

	/**
	 * Each piece is created only when missing, so a caller can replace any single one; the checks
	 * run in dependency order, first the config and invoker, then the interceptor list, then the
	 * executor built from them.
	 */
	protected void initCommandExecutors() {
		if (defaultCommandConfig == null) {
			defaultCommandConfig = new CommandConfig();
		}
		// Kept in its own field so the default chain can end with it; a supplied invoker takes the
		// default one's place at the end of that chain.
		if (commandInvoker == null) {
			commandInvoker = new CommandInvoker();
		}
		if (commandInterceptors == null) {
			// Built only when no list was supplied: the defaults are copied in and the invoker
			// appended, so a list created here always ends with the invoker.
			commandInterceptors = new ArrayList<CommandInterceptor>();
			// Resulting order: LogInterceptor, then the transaction interceptor if
			// createTransactionInterceptor returned one, then CommandContextInterceptor, and the
			// invoker last.
			commandInterceptors.addAll(getDefaultCommandInterceptors());
			commandInterceptors.add(commandInvoker);
		}
		if (commandExecutor == null) {
			// The executor keeps only the head of the chain; every other interceptor is reached
			// through the next link that initInterceptorChain sets.
			CommandInterceptor first = initInterceptorChain(commandInterceptors);
			// Both the default command config and the chain head are fixed when the executor is
			// constructed; replacing either field afterwards does not reach this executor.
			commandExecutor = new CommandExecutorImpl(defaultCommandConfig, first);
		}
	}

	/**
	 * List order becomes call order once linked: the log interceptor wraps everything, and the
	 * command context is opened inside the transaction interceptor when there is one.
	 */
	protected List<CommandInterceptor> getDefaultCommandInterceptors() {
		List<CommandInterceptor> interceptors = new ArrayList<CommandInterceptor>();
		// A new instance each time this method runs; it is called only while the default chain is
		// being built.
		interceptors.add(new LogInterceptor());
		CommandInterceptor transactionInterceptor = createTransactionInterceptor();
		// With null the default chain becomes log, command context and invoker, with no
		// transaction link between them.
		if (transactionInterceptor != null) {
			interceptors.add(transactionInterceptor);
		}
		// Receives commandContextFactory as currently set, which is why initCommandContextFactory
		// runs earlier in init.
		interceptors.add(new CommandContextInterceptor(commandContextFactory, this));
		return interceptors;
	}

	/**
	 * Links every entry to the one after it and returns the first. For a list of A, B and C the
	 * loop runs for i of 0 and 1, giving A.next = B and B.next = C, while C keeps whatever next it
	 * already had. A single-entry list needs no linking and its only entry is returned.
	 */
	protected CommandInterceptor initInterceptorChain(List<CommandInterceptor> chain) {
		// A null or empty list cannot form a chain, so configuration fails with a WFException that
		// includes the bad value.
		if (chain == null || chain.isEmpty()) {
			throw new WFException("invalid command interceptor chain configuration: " + chain);
		}
		for (int i = 0; i < chain.size() - 1; i++) {
			chain.get(i).setNext(chain.get(i + 1));
		}
		return chain.get(0);
	}

	/**
	 * 事务拦截器；返回 null 时命令不经事务拦截器执行（事务由宿主平台在刷新会话时开启）。
	 */
	public abstract CommandInterceptor createTransactionInterceptor();

	/**
	 * Hands the one command executor to all five fields, so each ServiceImpl among them runs its
	 * commands through the same interceptor chain.
	 */
	protected void initServices() {
		initService(repositoryService);
		initService(runtimeService);
		initService(historyService);
		initService(taskService);
		initService(managementService);
	}

	protected void initService(Object service) {
		// A service that does not extend ServiceImpl, or a null field, is left without an executor
		// and no error is raised.
		if (service instanceof ServiceImpl) {
			((ServiceImpl) service).setCommandExecutor(commandExecutor);
		}
	}

	protected void initEventDispatcher() {
		if (eventDispatcher == null) {
			eventDispatcher = new ActivitiEventDispatcherImpl();
		}
		// Applied to a supplied dispatcher as well as a new one, so the enableEventDispatcher
		// field always decides whether the dispatcher is enabled after init.
		eventDispatcher.setEnabled(enableEventDispatcher);
		// The three listener maps are read only here, once; changing them after init has no effect
		// on the dispatcher.
		if (typedEventListeners != null) {
			for (Map.Entry<String, List<ActivitiEventListener>> entry : typedEventListeners.entrySet()) {
				// valueOf throws IllegalArgumentException for a key that is not an
				// ActivitiEventType name, and NullPointerException for a null key, either of which
				// aborts init.
				ActivitiEventType type = ActivitiEventType.valueOf(entry.getKey());
				for (ActivitiEventListener listener : entry.getValue()) {
					// Every listener in a list is added for the single type named by its key; a
					// listener meant for two types has to appear under both keys.
					eventDispatcher.addEventListener(listener, type);
				}
			}
		}
		if (testingEventListeners != null) {
			for (Map.Entry<String, List<ActivitiEventListener>> entry : testingEventListeners.entrySet()) {
				ActivitiEventType type = ActivitiEventType.valueOf(entry.getKey());
				for (ActivitiEventListener listener : entry.getValue()) {
					// Same conversion as above, but testing listeners go through a separate
					// dispatcher method and so stay apart from the ordinary ones.
					eventDispatcher.addTestingEventListener(listener, type);
				}
			}
		}
		if (testingPlanEventListeners != null) {
			for (Map.Entry<String, List<ActivitiEventListener>> entry : testingPlanEventListeners.entrySet()) {
				ActivitiEventType type = ActivitiEventType.valueOf(entry.getKey());
				for (ActivitiEventListener listener : entry.getValue()) {
					// Testing-plan listeners use a third registration method, so each of the three
					// maps feeds its own group of listeners.
					eventDispatcher.addTestingPlanEventListener(listener, type);
				}
			}
		}
	}

	/**
	 * Runs last in init, when both the clock and the dispatcher exist; with the flag off no logger
	 * is created and eventLogger stays null.
	 */
	protected void initDatabaseEventLogging() {
		if (enableDatabaseEventLogging) {
			eventLogger = new EventLogger(clock);
			// Registered through the overload without an event type, unlike the typed listeners
			// added in initEventDispatcher.
			eventDispatcher.addEventListener(eventLogger);
		}
	}

	/**
	 * Each helper is created only when unset; the history manager, the three calculators and the
	 * message service receive this configuration, the others are built without it.
	 */
	protected void initHelpers() {
		if (historyManager == null) {
			historyManager = new DefaultHistoryManager(this);
		}
		if (variableTypes == null) {
			variableTypes = new VariableTypes();
		}
		if (expressionManager == null) {
			expressionManager = new ExpressionManager();
		}
		if (delegateInterceptor == null) {
			delegateInterceptor = new DefaultDelegateInterceptor();
		}
		if (taskHelper == null) {
			taskHelper = new TaskHelper();
		}
		if (processInstanceHelper == null) {
			processInstanceHelper = new ProcessInstanceHelper();
		}
		if (dynamicProcessDefinitionHelper == null) {
			dynamicProcessDefinitionHelper = new DynamicProcessDefinitionHelper();
		}
		if (listenerNotificationHelper == null) {
			listenerNotificationHelper = new ListenerNotificationHelper();
		}
		if (participantCalculator == null) {
			participantCalculator = new ParticipantCalculatorImpl(this);
		}
		if (billSubjectCalculator == null) {
			billSubjectCalculator = new BillSubjectCalculatorImpl(this);
		}
		if (billConversionCalculator == null) {
			billConversionCalculator = new BillCalculatorExecutor(this);
		}
		if (messageService == null) {
			messageService = new MessageServiceImpl(this);
		}
	}

	/**
	 * Builds the deployment pipeline bottom up: the two factories feed the parser, the parser
	 * feeds the BPMN deployer, and that deployer becomes the only entry of a default deployers
	 * list.
	 */
	protected void initDeployers() {
		if (activityBehaviorFactory == null) {
			activityBehaviorFactory = new DefaultActivityBehaviorFactory();
		}
		if (listenerFactory == null) {
			listenerFactory = new DefaultListenerFactory();
		}
		if (bpmnParser == null) {
			// A parser supplied before init is kept as is, so the factory fields set just above
			// are not passed into it.
			bpmnParser = new BpmnParser(activityBehaviorFactory, listenerFactory);
		}
		if (bpmnDeployer == null) {
			bpmnDeployer = new BpmnDeployer(bpmnParser);
		}
		if (deployers == null) {
			// A caller-supplied deployers list is used as given, so bpmnDeployer is not added to
			// it.
			deployers = new ArrayList<Deployer>();
			deployers.add(bpmnDeployer);
		}
		if (processDefinitionCache == null) {
			// Example: the default limit of -1 and a limit of 0 both take the no-argument branch,
			// while a limit of 50 builds the cache with 50.
			if (processDefinitionCacheLimit <= 0) {
				processDefinitionCache = new DefaultDeploymentCache<ProcessDefinitionCacheEntry>();
			} else {
				processDefinitionCache = new DefaultDeploymentCache<ProcessDefinitionCacheEntry>(processDefinitionCacheLimit);
			}
		}
		if (deploymentManager == null) {
			deploymentManager = new DeploymentManager();
		}
		// These three setters run for a supplied manager too, so it always uses this
		// configuration, the cache chosen above and the deployers list.
		deploymentManager.setProcessEngineConfiguration(this);
		deploymentManager.setProcessDefinitionCache(processDefinitionCache);
		deploymentManager.setDeployers(deployers);
	}

	/**
	 * Defaults are added only when a map is missing: a map supplied before init is used as given,
	 * with none of the built-in handlers put into it.
	 */
	protected void initJobHandlers() {
		if (jobHandlers == null) {
			jobHandlers = new HashMap<String, JobHandler>();
		// These calls belong to the if block above, so they run only for a map created here.
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncTerminateProcessJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.DothingJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.ExpireModelJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.MessageJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.StartCallActivityEventJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.StartRPAProcessJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.TaskTransferJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.ToDoJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler());
		addJobHandler(new kd.bos.workflow.engine.impl.jobexecutor.TimerStartEventJobHandler());
		}
		if (evtJobHandlers == null) {
			evtJobHandlers = new HashMap<String, kd.bos.bec.engine.servicehanler.EvtJobHandler>();
		// Same rule for the event-job handlers: they are registered only into a map created here.
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.EventDispatchJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.ExecuteExtEventJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.TryCloseBizFlowEventHandler());
		addEvtJobHandler(new kd.bos.bec.engine.servicehanler.UpdateRPAStatusJobHandler());
		}
	}

	protected void addJobHandler(JobHandler jobHandler) {
		// Keyed by getType; a second handler with an equal type overwrites the first, so the last
		// one added wins.
		jobHandlers.put(jobHandler.getType(), jobHandler);
	}

	protected void addEvtJobHandler(kd.bos.bec.engine.servicehanler.EvtJobHandler jobHandler) {
		// Same overwrite rule as addJobHandler, applied to the separate event-job map.
		evtJobHandlers.put(jobHandler.getType(), jobHandler);
	}

	protected void initFailedJobCommandFactory() {
		if (failedJobCommandFactory == null) {
			failedJobCommandFactory = new DefaultFailedJobCommandFactory();
		}
	}

	protected void initEventHandlers() {
		// The five defaults are added only when the map is missing, each keyed by its
		// getEventHandlerType through addEventHandler.
		if (eventHandlers == null) {
			eventHandlers = new HashMap<String, EventHandler>();
			addEventHandler(new SignalEventHandler());
			addEventHandler(new MessageEventHandler());
			addEventHandler(new CompensationEventHandler());
			addEventHandler(new WaitEventHandler());
			addEventHandler(new WaitActionsEventHandler());
		}
	}

	protected void addEventHandler(EventHandler eventHandler) {
		// Equal handler types overwrite, so the handler added later is the one getEventHandler
		// returns.
		eventHandlers.put(eventHandler.getEventHandlerType(), eventHandler);
	}

	/**
	 * Picks the job manager type from the queue-mode flag, so setAsyncExecutorMessageQueueMode has
	 * to be called before init to make a difference.
	 */
	protected void initJobManager() {
		if (jobManager == null) {
			// Example: with the flag true a ScheduleBasedJobManager is built, and with the default
			// false a DefaultJobManager.
			if (asyncExecutorMessageQueueMode) {
				jobManager = new ScheduleBasedJobManager(this);
			} else {
				jobManager = new DefaultJobManager(this);
			}
		}
		// Runs for a supplied job manager too, so it always points at this configuration.
		jobManager.setProcessEngineConfiguration(this);
		if (evtJobManager == null) {
			// The event-job and execute-job managers get this configuration only through their
			// constructors; a supplied one is kept with no further setter call.
			evtJobManager = new DefaultEvtJobManager(this);
		}
		if (executeJobManager == null) {
			executeJobManager = new ExecuteJobManager(this);
		}
	}

	/**
	 * Public, unlike the other init steps. Without an async executor nothing happens; otherwise it
	 * is tied to this configuration and given the same queue-mode flag that chose the job manager.
	 */
	public void initAsyncExecutor() {
		if (asyncExecutor != null) {
			asyncExecutor.setProcessEngineConfiguration(this);
			asyncExecutor.setMessageQueueMode(asyncExecutorMessageQueueMode);
		}
	}

	/**
	 * Applies the same keep-or-create rule to every manager field. The no-code history managers
	 * built below are not stored in any field, so they can be reached only through the lookup
	 * maps, which is where separateStorage and getEntityManager look for them.
	 */
	protected void initEntityManagers() {
		if (administratorEntityManager == null) {
			administratorEntityManager = new AdministratorEntityManagerImpl(this);
		}
		if (appModelRelationEntityManager == null) {
			appModelRelationEntityManager = new AppModelRelationEntityManagerImpl(this);
		}
		if (auditPointInstanceEntityManager == null) {
			auditPointInstanceEntityManager = new AuditPointInstanceEntityManagerImpl(this);
		}
		if (baseChangeLogsEntityManager == null) {
			baseChangeLogsEntityManager = new BaseChangeLogsEntityManagerImpl(this);
		}
		if (billDynInfoEntityManager == null) {
			billDynInfoEntityManager = new BillDynInfoEntityManagerImpl(this);
		}
		if (billPageAttributeConfigEntityManager == null) {
			billPageAttributeConfigEntityManager = new BillPageAttributeConfigEntityManagerImpl(this);
		}
		if (billSubjectModelEntityManager == null) {
			billSubjectModelEntityManager = new BillSubjectModelEntityManagerImpl(this);
		}
		if (circulateRelationEntityManager == null) {
			circulateRelationEntityManager = new CirculateRelationEntityManagerImpl(this);
		}
		if (commentEntityManager == null) {
			commentEntityManager = new CommentEntityManagerImpl(this);
		}
		if (conditionalRuleEntityManager == null) {
			conditionalRuleEntityManager = new ConditionalRuleEntityManagerImpl(this);
		}
		if (deadLetterJobEntityManager == null) {
			deadLetterJobEntityManager = new DeadLetterJobEntityManagerImpl(this);
		}
		if (delegateSettingEntityManager == null) {
			delegateSettingEntityManager = new DelegateSettingEntityManagerImpl(this);
		}
		if (deploymentEntityManager == null) {
			deploymentEntityManager = new DeploymentEntityManagerImpl(this);
		}
		if (detailLogEntityManager == null) {
			detailLogEntityManager = new DetailLogEntityManagerImpl(this);
		}
		if (durationDetailEntityManager == null) {
			durationDetailEntityManager = new DurationDetailEntityManagerImpl(this);
		}
		if (dynamicConfigSchemeEntityManager == null) {
			dynamicConfigSchemeEntityManager = new DynamicConfigSchemeEntityManagerImpl(this);
		}
		if (dynamicResourceEntityManager == null) {
			dynamicResourceEntityManager = new DynamicResourceEntityManagerImpl(this);
		}
		if (eventLogEntryEntityManager == null) {
			// The default here is the Es-named implementation from the log manager package, so
			// getEntityManager(Class) cannot match it by the name-plus-Impl rule and finds it only
			// through its isInstance scans.
			eventLogEntryEntityManager = new EventLogEntryEsEntityManagerImpl(this);
		}
		if (eventSubscriptionEntityManager == null) {
			eventSubscriptionEntityManager = new EventSubscriptionEntityManagerImpl(this);
		}
		if (evtAbnormalSubEntityManager == null) {
			evtAbnormalSubEntityManager = new EvtAbnormalSubEntityManagerImpl(this);
		}
		if (evtAbnormalInstanceEntityManager == null) {
			evtAbnormalInstanceEntityManager = new EvtAbnormalInstanceEntityManagerImpl(this);
		}
		if (evtDeadLetterJobEntityManager == null) {
			evtDeadLetterJobEntityManager = new EvtDeadLetterJobEntityManagerImpl(this);
		}
		if (evtHiJobEntityManager == null) {
			evtHiJobEntityManager = new EvtHiJobEntityManagerImpl(this);
		}
		if (evtJobEntityManager == null) {
			evtJobEntityManager = new EvtJobEntityManagerImpl(this);
		}
		if (evtRuleEntityManager == null) {
			evtRuleEntityManager = new EvtRuleEntityManagerImpl(this);
		}
		if (evtTimerJobEntityManager == null) {
			evtTimerJobEntityManager = new EvtTimerJobEntityManagerImpl(this);
		}
		if (exeConversionEntityManager == null) {
			exeConversionEntityManager = new ExeConversionEntityManagerImpl(this);
		}
		if (executionEntityManager == null) {
			executionEntityManager = new ExecutionEntityManagerImpl(this);
		}
		if (expressionExtEntityManager == null) {
			expressionExtEntityManager = new ExpressionExtEntityManagerImpl(this);
		}
		if (failedJobEntityManager == null) {
			failedJobEntityManager = new FailedJobEntityManagerImpl(this);
		}
		if (feedbackEntityManager == null) {
			feedbackEntityManager = new FeedbackEntityManagerImpl(this);
		}
		if (hiUserActInstEntityManager == null) {
			hiUserActInstEntityManager = new HiUserActInstEntityManagerImpl(this);
		}
		if (historicActivityInstanceEntityManager == null) {
			historicActivityInstanceEntityManager = new HistoricActivityInstanceEntityManagerImpl(this);
		}
		if (historicAttachmentEntityManager == null) {
			historicAttachmentEntityManager = new HistoricAttachmentEntityManagerImpl(this);
		}
		if (historicCompactRelaEntityManager == null) {
			historicCompactRelaEntityManager = new HistoricCompactRelaEntityManagerImpl(this);
		}
		if (historicConditionRuleInstanceEntityManager == null) {
			historicConditionRuleInstanceEntityManager = new HistoricConditionRuleInstanceEntityManagerImpl(this);
		}
		if (historicConditionalRuleEntityManager == null) {
			historicConditionalRuleEntityManager = new HistoricConditionalRuleEntityManagerImpl(this);
		}
		if (historicDelegateSettingEntityManager == null) {
			historicDelegateSettingEntityManager = new HistoricDelegateSettingEntityManagerImpl(this);
		}
		if (historicDynamicResourceEntityManager == null) {
			historicDynamicResourceEntityManager = new HistoricDynamicResourceEntityManagerImpl(this);
		}
		if (historicEvtAbnormalSubEntityManager == null) {
			historicEvtAbnormalSubEntityManager = new HistoricEvtAbnormalSubEntityManagerImpl(this);
		}
		if (historicFeedbackEntityManager == null) {
			historicFeedbackEntityManager = new HistoricFeedbackEntityManagerImpl(this);
		}
		if (historicIdentityLinkEntityManager == null) {
			historicIdentityLinkEntityManager = new HistoricIdentityLinkEntityManagerImpl(this);
		}
		if (historicJobRecordEntityManager == null) {
			historicJobRecordEntityManager = new HistoricJobRecordEntityManagerImpl(this);
		}
		if (historicProcCompactEntityManager == null) {
			historicProcCompactEntityManager = new HistoricProcCompactEntityManagerImpl(this);
		}
		if (historicProcessInstanceEntityManager == null) {
			historicProcessInstanceEntityManager = new HistoricProcessInstanceEntityManagerImpl(this);
		}
		if (historicTaskInstanceEntityManager == null) {
			historicTaskInstanceEntityManager = new HistoricTaskInstanceEntityManagerImpl(this);
		}
		if (historicTrdDataSourceRecordEntityManager == null) {
			historicTrdDataSourceRecordEntityManager = new HistoricTrdDataSourceRecordEntityManagerImpl(this);
		}
		if (historicVariableInstanceEntityManager == null) {
			historicVariableInstanceEntityManager = new HistoricVariableInstanceEntityManagerImpl(this);
		}
		if (identityLinkEntityManager == null) {
			identityLinkEntityManager = new IdentityLinkEntityManagerImpl(this);
		}
		if (jobEntityManager == null) {
			jobEntityManager = new JobEntityManagerImpl(this);
		}
		if (keyAuditorEntityManager == null) {
			keyAuditorEntityManager = new KeyAuditorEntityManagerImpl(this);
		}
		if (modelDataChangeLogEntityManager == null) {
			modelDataChangeLogEntityManager = new ModelDataChangeLogEntityManagerImpl(this);
		}
		if (modelEntityManager == null) {
			modelEntityManager = new ModelEntityManagerImpl(this);
		}
		if (modelModifyLogEntityManager == null) {
			modelModifyLogEntityManager = new ModelModifyLogEntityManagerImpl(this);
		}
		if (nodeTemplateEntityManager == null) {
			nodeTemplateEntityManager = new NodeTemplateEntityManagerImpl(this);
		}
		if (nodeTemplateGroupEntityManager == null) {
			nodeTemplateGroupEntityManager = new NodeTemplateGroupEntityManagerImpl(this);
		}
		if (nodeTemplateLogEntityManager == null) {
			nodeTemplateLogEntityManager = new NodeTemplateLogEntityManagerImpl(this);
		}
		if (operationLogEntityManager == null) {
			operationLogEntityManager = new OperationLogEntityManagerImpl(this);
		}
		if (orgTypeEntityManager == null) {
			orgTypeEntityManager = new OrgTypeEntityManagerImpl(this);
		}
		if (participantModelCfgEntityManager == null) {
			participantModelCfgEntityManager = new ParticipantModelCfgEntityManagerImpl(this);
		}
		if (participantModelEntityManager == null) {
			participantModelEntityManager = new ParticipantModelEntityManagerImpl(this);
		}
		if (preComputorInstanceEntityManager == null) {
			preComputorInstanceEntityManager = new PreComputorInstanceEntityManagerImpl(this);
		}
		if (procTemplateCategoryEntityManager == null) {
			procTemplateCategoryEntityManager = new ProcTemplateCategoryEntityManagerImpl(this);
		}
		if (procTemplateEntityManager == null) {
			procTemplateEntityManager = new ProcTemplateEntityManagerImpl(this);
		}
		if (procTemplateReleaseLogEntityManager == null) {
			procTemplateReleaseLogEntityManager = new ProcTemplateReleaseLogEntityManagerImpl(this);
		}
		if (processCategoryEntityManager == null) {
			processCategoryEntityManager = new ProcessCategoryEntityManagerImpl(this);
		}
		if (processConfigEntityManager == null) {
			processConfigEntityManager = new ProcessConfigEntityManagerImpl(this);
		}
		if (processDefinitionEntityManager == null) {
			processDefinitionEntityManager = new ProcessDefinitionEntityManagerImpl(this);
		}
		if (processDefinitionInfoEntityManager == null) {
			processDefinitionInfoEntityManager = new ProcessDefinitionInfoEntityManagerImpl(this);
		}
		if (processInfoEntityManager == null) {
			processInfoEntityManager = new ProcessInfoEntityManagerImpl(this);
		}
		if (resourceEntityManager == null) {
			resourceEntityManager = new ResourceEntityManagerImpl(this);
		}
		if (resourceRelationEntityManager == null) {
			resourceRelationEntityManager = new ResourceRelationEntityManagerImpl(this);
		}
		if (roleEntityManager == null) {
			roleEntityManager = new RoleEntityManagerImpl(this);
		}
		if (ruleTaskRelationEntityManager == null) {
			ruleTaskRelationEntityManager = new RuleTaskRelationEntityManagerImpl(this);
		}
		if (suspendedJobEntityManager == null) {
			suspendedJobEntityManager = new SuspendedJobEntityManagerImpl(this);
		}
		if (taskCenterNavigationEntityManager == null) {
			taskCenterNavigationEntityManager = new TaskCenterNavigationEntityManagerImpl(this);
		}
		if (taskCenterRuleEntityManager == null) {
			taskCenterRuleEntityManager = new TaskCenterRuleEntityManagerImpl(this);
		}
		if (taskEntityManager == null) {
			taskEntityManager = new TaskEntityManagerImpl(this);
		}
		if (taskHandleLogEntityManager == null) {
			taskHandleLogEntityManager = new TaskHandleLogEntityManagerImpl(this);
		}
		if (taskMarkEntityManager == null) {
			taskMarkEntityManager = new TaskMarkEntityManagerImpl(this);
		}
		if (taskToDoGroupEntityManager == null) {
			taskToDoGroupEntityManager = new TaskToDoGroupEntityManagerImpl(this);
		}
		if (testingCaseEntityManager == null) {
			testingCaseEntityManager = new TestingCaseEntityManagerImpl(this);
		}
		if (testingDecisionEntityManager == null) {
			testingDecisionEntityManager = new TestingDecisionEntityManagerImpl(this);
		}
		if (testingPathEntityManager == null) {
			testingPathEntityManager = new TestingPathEntityManagerImpl(this);
		}
		if (testingPlanEntityManager == null) {
			testingPlanEntityManager = new TestingPlanEntityManagerImpl(this);
		}
		if (thirdCommentEntityManager == null) {
			thirdCommentEntityManager = new ThirdCommentEntityManagerImpl(this);
		}
		if (trdProcRelationEntityManager == null) {
			trdProcRelationEntityManager = new TrdProcRelationEntityManagerImpl(this);
		}
		if (variableInstanceEntityManager == null) {
			variableInstanceEntityManager = new VariableInstanceEntityManagerImpl(this);
		}
		// 无代码流程的历史数据分表保存，其管理器在构造时按实体名、实体类登记，供数据库会话按实体查找
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeCommentEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHiUserActInstEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricActivityInstanceEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricDynamicResourceEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricIdentityLinkEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricProcessInstanceEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricTaskInstanceEntityManagerImpl(this);
		new kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode.NoCodeHistoricVariableInstanceEntityManagerImpl(this);
		if (timerJobEntityManager == null) {
			timerJobEntityManager = new TimerJobEntityManagerImpl(this);
		}
		if (processEventManager == null) {
			processEventManager = new ProcessEventManagerImpl(this);
		}
		if (worksTransferLogEntityManager == null) {
			worksTransferLogEntityManager = new WorksTransferLogEntityManagerImpl(this);
		}
		if (baseDataRefRecordManager == null) {
			baseDataRefRecordManager = new BaseDataRefRecordManagerImpl(this);
		}
		if (billRelationModelManager == null) {
			billRelationModelManager = new BillRelationModelManagerImpl(this);
		}
		if (billRelationTypeManager == null) {
			billRelationTypeManager = new BillRelationTypeManagerImpl(this);
		}
		if (conditionParseLogManager == null) {
			conditionParseLogManager = new ConditionParseLogManagerImpl(this);
		}
		if (runtimeParseLogManager == null) {
			runtimeParseLogManager = new RuntimeParseLogManagerImpl(this);
		}
	}

	/**
	 * 实体管理器构造时登记：按实体名、受管实体类各登记一次。
	 */
	public void mapToEntityMgr(String entityName, Class<?> entityClass, AbstractEntityManager entityManager) {
		// A null name or class skips that map only; registering again under an existing name or
		// class replaces the earlier manager, so the last one to register wins.
		if (entityName != null) {
			// Name registrations feed getEntityManagerByEntityName, separateStorage and the first
			// two passes of getEntityManager(Class).
			entityManagersByName.put(entityName, entityManager);
		}
		if (entityClass != null) {
			// Class registrations feed getEntityManagerByClass and the last pass of
			// getEntityManager(Class).
			entityManagersByClass.put(entityClass, entityManager);
		}
	}

	public AbstractEntityManager getEntityManagerByEntityName(String entityName) {
		// Returns null for an unregistered name; a null name throws NullPointerException, because
		// ConcurrentHashMap rejects null keys.
		return entityManagersByName.get(entityName);
	}

	/** Under the thread's separate-storage key (e.g. nocode) the history manager of that storage's entity. */
	@SuppressWarnings("unchecked")
	private <M> M separateStorage(M manager, String entityName) {
		String converted = EntityMappingConvertFactory.get().convertEntityNumber(entityName);
		// The given manager is kept when the name converts to itself or when nothing is registered
		// under the converted name; otherwise the registered manager is returned through an
		// unchecked cast, so a mismatched type only fails where the caller assigns it. Example:
		// getCommentEntityManager passes its field and wf_hicomment, and gets a different manager
		// only when the conversion yields another name that some manager registered.
		return entityName.equals(converted) || !entityManagersByName.containsKey(converted) ? manager : (M) entityManagersByName.get(converted);
	}

	/**
	 * 按实体类查找管理器；未直接登记时，沿父类与接口查找。
	 */
	public AbstractEntityManager getEntityManagerByClass(Class<?> entityClass) {
		// Exact registrations and subtypes resolved by earlier calls are answered here without
		// scanning.
		AbstractEntityManager entityManager = entityManagersByClass.get(entityClass);
		if (entityManager != null) {
			return entityManager;
		}
		// Falls back to the first registered class that is a supertype or interface of the
		// requested one; ConcurrentHashMap allows the put below while it is being iterated.
		for (Map.Entry<Class<?>, AbstractEntityManager> entry : entityManagersByClass.entrySet()) {
			if (entry.getKey().isAssignableFrom(entityClass)) {
				// Caching the match under the requested class lets later lookups for that class
				// take the fast path above.
				entityManagersByClass.put(entityClass, entry.getValue());
				return entry.getValue();
			}
		}
		// A miss is not cached, so each lookup for an unmatched class scans the whole map again.
		return null;
	}

	/**
	 * 按管理器类型（接口或实现类）查找已登记的实体管理器。
	 */
	@SuppressWarnings("unchecked")
	public <T> T getEntityManager(Class<T> managerClass) {
		// Three passes, first hit wins. The first matches registrations by implementation class,
		// either the same class or one whose name is the requested name plus Impl, so an interface
		// a.b.FooManager matches a registered a.b.FooManagerImpl; the second and third accept any
		// manager that is an instance of the requested type, from the name map and then from the
		// class map.
		for (Map.Entry<String, AbstractEntityManager> entry : entityManagersByName.entrySet()) {
			Class<?> implClass = entry.getValue().getClass();
			if (implClass == managerClass || implClass.getName().equals(managerClass.getName() + "Impl")) {
				// A match found by name can still be swapped for the separate-storage manager of
				// its entity, but the swap is used only when that manager is also an instance of
				// the requested type; otherwise the registered one is returned.
				AbstractEntityManager stored = separateStorage(entry.getValue(), entry.getKey());
				return (T) (managerClass.isInstance(stored) ? stored : entry.getValue());
			}
		}
		// Second pass: any name-registered manager that is an instance of the type, which covers
		// implementations whose class name does not follow the interface-plus-Impl pattern.
		for (AbstractEntityManager entityManager : entityManagersByName.values()) {
			if (managerClass.isInstance(entityManager)) {
				return (T) entityManager;
			}
		}
		// Last pass over the class map, which also holds the subtypes cached by
		// getEntityManagerByClass.
		for (AbstractEntityManager entityManager : entityManagersByClass.values()) {
			if (managerClass.isInstance(entityManager)) {
				return (T) entityManager;
			}
		}
		// Null means no registered manager fits; getEntityManager(String) then creates one.
		return null;
	}

	/**
	 * 按管理器类名查找实体管理器；尚未登记时按"类名+Impl"（或类名本身）构造并登记。
	 */
	public EntityManager<? extends Entity> getEntityManager(String managerClassName) {
		Class<?> managerClass;
		try {
			// The name must be fully qualified; an unknown class surfaces as a WFException
			// carrying the ClassNotFoundException.
			managerClass = Class.forName(managerClassName);
		} catch (ClassNotFoundException e) {
			throw new WFException("entity manager class not found: " + managerClassName, e);
		}
		Object entityManager = getEntityManager(managerClass);
		if (entityManager == null) {
			// Reached only when no registered manager fits; this method stores nothing itself, so
			// whether the new instance is found next time depends on what its constructor
			// registers.
			entityManager = createEntityManager(managerClass);
		}
		// Checked cast: a class that is not an EntityManager fails here with ClassCastException.
		return (EntityManager<? extends Entity>) entityManager;
	}

	/**
	 * Resolves an interface to the class named after it plus Impl, while a concrete class is
	 * instantiated directly; either way it needs a public constructor whose single parameter is
	 * exactly ProcessEngineConfigurationImpl.
	 */
	protected Object createEntityManager(Class<?> managerClass) {
		Class<?> implClass = managerClass;
		// For an interface a.b.FooManager this loads a.b.FooManagerImpl; a missing Impl class
		// becomes a WFException naming the interface.
		if (managerClass.isInterface()) {
			try {
				implClass = Class.forName(managerClass.getName() + "Impl");
			} catch (ClassNotFoundException e) {
				throw new WFException("entity manager implementation not found: " + managerClass.getName(), e);
			}
		}
		try {
			// getConstructor finds public constructors only; a missing constructor, an abstract
			// class or an exception thrown inside the constructor all end up wrapped in a
			// WFException.
			Constructor<?> constructor = implClass.getConstructor(ProcessEngineConfigurationImpl.class);
			// The new manager receives this configuration, as the managers built in
			// initEntityManagers do.
			return constructor.newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new WFException("cannot create entity manager " + implClass.getName(), e);
		}
	}

	// getters and setters

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public HistoryService getHistoryService() {
		return historyService;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public ManagementService getManagementService() {
		return managementService;
	}

	public CommandExecutor getCommandExecutor() {
		// Null before init unless a caller set it.
		return commandExecutor;
	}

	/**
	 * Only matters before init: the flag chooses the job manager implementation and is passed on
	 * to the async executor, and changing it later affects neither.
	 */
	public ProcessEngineConfigurationImpl setAsyncExecutorMessageQueueMode(boolean asyncExecutorMessageQueueMode) {
		this.asyncExecutorMessageQueueMode = asyncExecutorMessageQueueMode;
		return this;
	}

	public int getAsyncExecutorNumberOfRetries() {
		return asyncExecutorNumberOfRetries;
	}

	public int getAsyncJobLockTimeInMinutes() {
		return asyncJobLockTimeInMinutes;
	}

	/**
	 * Null before init unless supplied; otherwise the field itself, not a copy, so callers can add
	 * handlers to it.
	 */
	public Map<String, JobHandler> getJobHandlers() {
		return jobHandlers;
	}

	public Map<String, kd.bos.bec.engine.servicehanler.EvtJobHandler> getEvtJobHandlers() {
		return evtJobHandlers;
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return failedJobCommandFactory;
	}

	public JobManager getJobManager() {
		return jobManager;
	}

	public EvtJobManager getEvtJobManager() {
		return evtJobManager;
	}

	public ExecuteJobManager getExecuteJobManager() {
		return executeJobManager;
	}

	public DeploymentManager getDeploymentManager() {
		return deploymentManager;
	}

	/**
	 * Must be called before init: initDeployers reads the limit only when it creates the cache, so
	 * a later change has no effect.
	 */
	public ProcessEngineConfigurationImpl setProcessDefinitionCacheLimit(int processDefinitionCacheLimit) {
		this.processDefinitionCacheLimit = processDefinitionCacheLimit;
		return this;
	}

	public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
		return processDefinitionCache;
	}

	public BpmnDeployer getBpmnDeployer() {
		return bpmnDeployer;
	}

	public ActivityBehaviorFactory getActivityBehaviorFactory() {
		return activityBehaviorFactory;
	}

	public ListenerFactory getListenerFactory() {
		return listenerFactory;
	}

	/**
	 * Read once by initEventDispatcher; set after init, the dispatcher's enabled state stays as it
	 * was.
	 */
	public ProcessEngineConfigurationImpl setEnableEventDispatcher(boolean enableEventDispatcher) {
		this.enableEventDispatcher = enableEventDispatcher;
		return this;
	}

	public boolean isEnableBecEventDispatcher() {
		return enableBecEventDispatcher;
	}

	public ProcessEngineConfigurationImpl setEnableBecEventDispatcher(boolean enableBecEventDispatcher) {
		this.enableBecEventDispatcher = enableBecEventDispatcher;
		return this;
	}

	/**
	 * Only takes effect before init, since the EventLogger is attached during
	 * initDatabaseEventLogging.
	 */
	public ProcessEngineConfigurationImpl setEnableDatabaseEventLogging(boolean enableDatabaseEventLogging) {
		this.enableDatabaseEventLogging = enableDatabaseEventLogging;
		return this;
	}

	public boolean isEnableOperationLogging() {
		return enableOperationLogging;
	}

	public ProcessEngineConfigurationImpl setEnableOperationLogging(boolean enableOperationLogging) {
		this.enableOperationLogging = enableOperationLogging;
		return this;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * Must be set before init, because initEventDispatcher reads the map only once.
	 */
	public ProcessEngineConfigurationImpl setTypedEventListeners(Map<String, List<ActivitiEventListener>> typedEventListeners) {
		this.typedEventListeners = typedEventListeners;
		return this;
	}

	public ProcessEngineConfigurationImpl setTestingEventListeners(Map<String, List<ActivitiEventListener>> testingEventListeners) {
		this.testingEventListeners = testingEventListeners;
		return this;
	}

	public ProcessEngineConfigurationImpl setTestingPlanEventListeners(Map<String, List<ActivitiEventListener>> testingPlanEventListeners) {
		this.testingPlanEventListeners = testingPlanEventListeners;
		return this;
	}

	/**
	 * Returns null for an unknown type; before init the map is null and this call throws
	 * NullPointerException.
	 */
	public EventHandler getEventHandler(String eventType) {
		return eventHandlers.get(eventType);
	}

	/**
	 * Null before init unless supplied; after init it holds the supplied clock or a
	 * DefaultClockImpl.
	 */
	public Clock getClock() {
		return clock;
	}

	/**
	 * 配置本身（管理器经由它取时钟等）
	 */
	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return this;
	}

	public PerformanceSettings getPerformanceSettings() {
		return performanceSettings;
	}

	public HistoryLevel getHistoryLevel() {
		return historyLevel;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public ExpressionManager getExpressionManager() {
		return expressionManager;
	}

	public VariableTypes getVariableTypes() {
		return variableTypes;
	}

	public DelegateInterceptor getDelegateInterceptor() {
		return delegateInterceptor;
	}

	public TaskHelper getTaskHelper() {
		return taskHelper;
	}

	public ProcessInstanceHelper getProcessInstanceHelper() {
		return processInstanceHelper;
	}

	public DynamicProcessDefinitionHelper getDynamicProcessDefinitionHelper() {
		return dynamicProcessDefinitionHelper;
	}

	public ListenerNotificationHelper getListenerNotificationHelper() {
		return listenerNotificationHelper;
	}

	/**
	 * This and the other helper getters return null before init unless a value was supplied; after
	 * init each holds a default or the supplied value.
	 */
	public ParticipantCalculator getParticipantCalculator() {
		return participantCalculator;
	}

	public BillSubjectCalculator getBillSubjectCalculator() {
		return billSubjectCalculator;
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return billConversionCalculator;
	}

	/** 消息服务；账套的消息配置标签变了（通道配置有变更）时先重新加载通道。 */
	public MessageService getMessageService() {
		// The staleness check runs on every call; a null service is returned as is without
		// checking, and init is called on the same instance rather than replacing it.
		if (messageService != null && WfCacheHelper.isOlderMsgConfig(WfCacheHelper.getAccountId(), messageService.getHashTag())) {
			messageService.init();
		}
		return messageService;
	}

	/** 已配置的消息渠道 */
	public List<MessageServiceConfig> getMessageServiceConfigs() {
		// Reads from the current service without the staleness check that getMessageService
		// performs, and throws NullPointerException before init.
		return messageService.getMessageServiceConfigs();
	}

	public Map<String, Map<String, UserTask>> getDynModelConfigCache() {
		return dynModelConfigCache;
	}

	/**
	 * 账套配置变更后刷新引擎内按账套缓存的配置：动态模型配置缓存与流程定义缓存。
	 */
	public void refreshAccountConfig() {
		// The definition cache is null before init, hence the check; the dynamic model map always
		// exists because it is created with the object.
		dynModelConfigCache.clear();
		if (processDefinitionCache != null) {
			processDefinitionCache.clear();
		}
	}

	/**
	 * 按宏名取宏解析器。宏名即去掉前缀的变量名，节点类宏为"节点id+后缀"。
	 */
	public MacroParser getMacroParser(String macro) {
		// Checks run in the order written and the first match picks the parser: two constant names
		// and two local names are compared whole, then names are matched by their ending, and
		// anything left falls back to ProcessMacroParserImpl; a null name ends in
		// NullPointerException.
		if (CalculatorConstants.MACRO_INITIATOR.equals(macro)) {
			return new InitiatorMacroParserImpl(macro);
		} else if (CalculatorConstants.MACRO_LASTASSIGNEE.equals(macro)) {
			return new LastAssigneeMacroParserImpl(macro);
		} else if (MACRO_LASTASSIGNEEANDCOMMENT.equals(macro)) {
			return new LastAssigneeAndCommentMacroParserImpl(macro);
		} else if (MACRO_CURRENTBILLTARGETBILLTYPE.equals(macro)) {
			return new CurrentTargetBillMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.MACRO_ASSIGNEE)) {
			return new NodeAssigneeMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.MACRO_AUDITNUMBER)) {
			return new NodeAuditNumberMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.MACRO_COMMENT)) {
			return new NodeCommentMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.MACRO_BILL)) {
			return new NodeBillMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.MACRO_NODENAME)) {
			return new NodeNameMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.EXECUTION_TYPE)) {
			return new ExecutionTypeMacroParserImpl(macro);
		} else if (macro.endsWith(CalculatorConstants.EXECUTE_RESULT)) {
			return new ExecuteResultMacroParserImpl(macro);
		} else if (macro.endsWith(MACRO_EVENTPARAMS)) {
			return new NodeEventParamsMacroParserImpl(macro);
		} else if (macro.toLowerCase().endsWith(CalculatorConstants.MACRO_EVENT)) {
			return new EventMacroParserImpl(macro);
		}
		// Any name that matched none of the checks above gets the process-level parser.
		return new ProcessMacroParserImpl(macro);
	}

	/**
	 * Most entity manager getters from here on return the field as initEntityManagers left it, or
	 * null before init; the history getters that call separateStorage are the exception.
	 */
	public AdministratorEntityManager getAdministratorEntityManager() {
		return administratorEntityManager;
	}

	public AppModelRelationEntityManager getAppModelRelationEntityManager() {
		return appModelRelationEntityManager;
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return auditPointInstanceEntityManager;
	}

	public BaseChangeLogsEntityManager getBaseChangeLogsEntityManager() {
		return baseChangeLogsEntityManager;
	}

	public BillDynInfoEntityManager getBillDynInfoEntityManager() {
		return billDynInfoEntityManager;
	}

	public BillPageAttributeConfigEntityManager getBillPageAttributeConfigEntityManager() {
		return billPageAttributeConfigEntityManager;
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return billSubjectModelEntityManager;
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return circulateRelationEntityManager;
	}

	public CommentEntityManager getCommentEntityManager() {
		// Unlike most getters this one may return a different manager than its field:
		// separateStorage looks up the entity name wf_hicomment, so the result can change with the
		// current storage mapping while the field itself is never replaced.
		return separateStorage(commentEntityManager, "wf_hicomment");
	}

	public ConditionalRuleEntityManager getConditionalRuleEntityManager() {
		return conditionalRuleEntityManager;
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return deadLetterJobEntityManager;
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return delegateSettingEntityManager;
	}

	public DeploymentEntityManager getDeploymentEntityManager() {
		return deploymentEntityManager;
	}

	public DetailLogEntityManager getDetailLogEntityManager() {
		return detailLogEntityManager;
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return durationDetailEntityManager;
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return dynamicConfigSchemeEntityManager;
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return dynamicResourceEntityManager;
	}

	public EventLogEntryEntityManager getEventLogEntryEntityManager() {
		// Returns the Es-named default unless a different manager was set before init.
		return eventLogEntryEntityManager;
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return eventSubscriptionEntityManager;
	}

	public EvtAbnormalSubEntityManager getEvtAbnormalSubEntityManager() {
		return evtAbnormalSubEntityManager;
	}

	public EvtAbnormalInstanceEntityManager getEvtAbnormalInstanceEntityManager() {
		return evtAbnormalInstanceEntityManager;
	}

	public EvtDeadLetterJobEntityManager getEvtDeadLetterJobEntityManager() {
		return evtDeadLetterJobEntityManager;
	}

	public EvtHiJobEntityManager getEvtHiJobEntityManager() {
		return evtHiJobEntityManager;
	}

	public EvtJobEntityManager getEvtJobEntityManager() {
		return evtJobEntityManager;
	}

	public EvtRuleEntityManager getEvtRuleEntityManager() {
		return evtRuleEntityManager;
	}

	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return evtTimerJobEntityManager;
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return exeConversionEntityManager;
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return executionEntityManager;
	}

	public ExpressionExtEntityManager getExpressionExtEntityManager() {
		return expressionExtEntityManager;
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return failedJobEntityManager;
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return feedbackEntityManager;
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		// Redirected the same way as comments, under the entity name wf_hiuseractinst.
		return separateStorage(hiUserActInstEntityManager, "wf_hiuseractinst");
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		// Redirected through separateStorage under the entity name wf_hiactinst.
		return separateStorage(historicActivityInstanceEntityManager, "wf_hiactinst");
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return historicAttachmentEntityManager;
	}

	public HistoricCompactRelaEntityManager getHistoricCompactRelaEntityManager() {
		return historicCompactRelaEntityManager;
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return historicConditionRuleInstanceEntityManager;
	}

	public HistoricConditionalRuleEntityManager getHistoricConditionalRuleEntityManager() {
		return historicConditionalRuleEntityManager;
	}

	public HistoricDelegateSettingEntityManager getHistoricDelegateSettingEntityManager() {
		return historicDelegateSettingEntityManager;
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		// Redirected through separateStorage under the entity name wf_hidynamicresource.
		return separateStorage(historicDynamicResourceEntityManager, "wf_hidynamicresource");
	}

	public HistoricEvtAbnormalSubEntityManager getHistoricEvtAbnormalSubEntityManager() {
		return historicEvtAbnormalSubEntityManager;
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return historicFeedbackEntityManager;
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		// Redirected through separateStorage under the entity name wf_hiparticipant.
		return separateStorage(historicIdentityLinkEntityManager, "wf_hiparticipant");
	}

	public HistoricJobRecordEntityManager getHistoricJobRecordEntityManager() {
		return historicJobRecordEntityManager;
	}

	public HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
		return historicProcCompactEntityManager;
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		// Redirected through separateStorage under the entity name wf_hiprocinst.
		return separateStorage(historicProcessInstanceEntityManager, "wf_hiprocinst");
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		// Redirected through separateStorage under the entity name wf_hitaskinst.
		return separateStorage(historicTaskInstanceEntityManager, "wf_hitaskinst");
	}

	public HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
		return historicTrdDataSourceRecordEntityManager;
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		// Redirected through separateStorage under the entity name wf_hivarinst.
		return separateStorage(historicVariableInstanceEntityManager, "wf_hivarinst");
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return identityLinkEntityManager;
	}

	public JobEntityManager getJobEntityManager() {
		return jobEntityManager;
	}

	public KeyAuditorEntityManager getKeyAuditorEntityManager() {
		return keyAuditorEntityManager;
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return modelDataChangeLogEntityManager;
	}

	public ModelEntityManager getModelEntityManager() {
		return modelEntityManager;
	}

	public ModelModifyLogEntityManager getModelModifyLogEntityManager() {
		return modelModifyLogEntityManager;
	}

	public NodeTemplateEntityManager getNodeTemplateEntityManager() {
		return nodeTemplateEntityManager;
	}

	public NodeTemplateGroupEntityManager getNodeTemplateGroupEntityManager() {
		return nodeTemplateGroupEntityManager;
	}

	public NodeTemplateLogEntityManager getNodeTemplateLogEntityManager() {
		return nodeTemplateLogEntityManager;
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return operationLogEntityManager;
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return orgTypeEntityManager;
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return participantModelCfgEntityManager;
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return participantModelEntityManager;
	}

	public PreComputorInstanceEntityManager getPreComputorInstanceEntityManager() {
		return preComputorInstanceEntityManager;
	}

	public ProcTemplateCategoryEntityManager getProcTemplateCategoryEntityManager() {
		return procTemplateCategoryEntityManager;
	}

	public ProcTemplateEntityManager getProcTemplateEntityManager() {
		return procTemplateEntityManager;
	}

	public ProcTemplateReleaseLogEntityManager getProcTemplateReleaseLogEntityManager() {
		return procTemplateReleaseLogEntityManager;
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processCategoryEntityManager;
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processConfigEntityManager;
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processDefinitionEntityManager;
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processDefinitionInfoEntityManager;
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processInfoEntityManager;
	}

	public ResourceEntityManager getResourceEntityManager() {
		return resourceEntityManager;
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return resourceRelationEntityManager;
	}

	public RoleEntityManager getRoleEntityManager() {
		return roleEntityManager;
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return ruleTaskRelationEntityManager;
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return suspendedJobEntityManager;
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return taskCenterNavigationEntityManager;
	}

	public TaskCenterRuleEntityManager getTaskCenterRuleEntityManager() {
		return taskCenterRuleEntityManager;
	}

	public TaskEntityManager getTaskEntityManager() {
		return taskEntityManager;
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return taskHandleLogEntityManager;
	}

	public TaskMarkEntityManager getTaskMarkEntityManager() {
		return taskMarkEntityManager;
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return taskToDoGroupEntityManager;
	}

	public TestingCaseEntityManager getTestingCaseEntityManager() {
		return testingCaseEntityManager;
	}

	public TestingDecisionEntityManager getTestingDecisionEntityManager() {
		return testingDecisionEntityManager;
	}

	public TestingPathEntityManager getTestingPathEntityManager() {
		return testingPathEntityManager;
	}

	public TestingPlanEntityManager getTestingPlanEntityManager() {
		return testingPlanEntityManager;
	}

	public ThirdCommentEntityManager getThirdCommentEntityManager() {
		return thirdCommentEntityManager;
	}

	public TrdProcRelationEntityManager getTrdProcRelationEntityManager() {
		return trdProcRelationEntityManager;
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return variableInstanceEntityManager;
	}

	/**
	 * Created after the no-code history managers in initEntityManagers; like the other plain
	 * getters, it returns null before init.
	 */
	public TimerJobEntityManager getTimerJobEntityManager() {
		return timerJobEntityManager;
	}

	public ProcessEventManager getProcessEventManager() {
		return processEventManager;
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return worksTransferLogEntityManager;
	}

	public BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return baseDataRefRecordManager;
	}

	public BillRelationModelManager getBillRelationModelManager() {
		return billRelationModelManager;
	}

	public BillRelationTypeManager getBillRelationTypeManager() {
		return billRelationTypeManager;
	}

	public ConditionParseLogManager getConditionParseLogManager() {
		return conditionParseLogManager;
	}

	public RuntimeParseLogManager getRuntimeParseLogManager() {
		return runtimeParseLogManager;
	}

}
