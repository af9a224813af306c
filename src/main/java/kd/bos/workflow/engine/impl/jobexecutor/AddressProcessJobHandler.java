/*
 * Runs one addressing job for a business bill: it restores the job payload, checks that the job
 * and bill are still valid, finds the workflow process the bill should enter, and records the
 * outcome. execute reads the payload and filters out jobs that should stop early. It then calls
 * addressProcess, which branches on the status from GetProcessStatusCmd: start a new instance,
 * drive a waiting one through event subscriptions, bill-exception operations or task completion,
 * or drop a duplicate message. A single variables map is passed down the whole path and changed in
 * place. A "startJob" flag in that map tells execute's finally block whether to clear the
 * executing-job mark held in WfCacheHelper.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.devopos.ProcessNotExistPoJo;
import kd.bos.workflow.devopos.ProcessNotExistReasonEnum;
import kd.bos.workflow.devopos.ReasonPayload;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ModifyWorkflowBillNoCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.history.FindActivityByExecutionIdAndActId;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetProcessStatusCmd;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.log.builder.AddressProcedureMsgStrategy;
import kd.bos.workflow.engine.impl.log.builder.AddressProcedureMultiLang;
import kd.bos.workflow.engine.impl.log.builder.LogBridge;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.LogMember;
import kd.bos.workflow.engine.pojo.ParentProcess;
import kd.bos.workflow.engine.pojo.SchemePathItem;
import kd.bos.workflow.engine.pojo.StartUpConditionText;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.AddressingDuplicateException;
import kd.bos.workflow.exception.AddressingProcessException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNotFindSubProcessException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.service.ProcessStatusEnum;
import kd.bos.workflow.service.WfTraceType;

/**
 * Job handler registered under TYPE. Each call to execute handles one job, and the methods below
 * share no mutable instance state.
 */
public class AddressProcessJobHandler extends AbstractJobHandler {
	/**
	 * addressProcess compares this value with job.getJobHandlerType(). For a job of this type, a
	 * running process raises AddressingDuplicateException and a starting process drops the
	 * message; for other job types both cases throw KDException.
	 */
	public static final String TYPE = "address-process-event";
	private Log logger = LogFactory.getLog(AddressProcessJobHandler.class);
	/**
	 * Variables key for a special job action. The value JOB_ACTION_CREATESUBPROCESS lets the job
	 * run without an operation, skips the deleted-job check, forces the start branch whatever the
	 * status, and turns "no process found" into WFNotFindSubProcessException.
	 */
	public static final String JOB_ACTION = "jobAction";
	// 启动子流程
	public static final String JOB_ACTION_CREATESUBPROCESS = "createSubProcess";
	/**
	 * If either of these two keys is present in the variables, execute treats the job as a
	 * sub-process start and skips business-flow mounting. addressProcess also fills
	 * PARENTPROCDEFID from the calling execution and passes it on to AddressProcessUtils.address.
	 */
	public static final String PARENTPROCDEFID = "parentProcDefId";
	public static final String CALLACTIVITYPROCDEFKEY = "callActivityProcDefKey";
	public static final String CALLACTIVITYADDRESSKEY = "addressKey";
	/**
	 * Compared with CallActivity.CALLEDWAY_BINDBYPRODEFID to pick a directly bound definition. It
	 * is also compared with "DESIGNATED" when choosing the log message.
	 */
	public static final String CALLACTIVITYCALLEDWAY = "calledWay";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// These four values are declared outside the try so that the catch blocks can put them in
		// error messages and the finally block can pop "startJob" from the variables.
		String businessKey = null;
		String entityNumber = null;
		String operation = null;
		Map<String, Object> variables = null;
		try {
			// restoreContext applies the stored request language and removes "_requestContext_",
			// so the payload holds only business fields. A null payload leaves all four values
			// null, and the parameter check below rejects it.
			Map<String, Object> payload = restoreContext(configuration);
			if (payload != null) {
				businessKey = (String) payload.get("businessKey");
				operation = (String) payload.get("operation");
				entityNumber = (String) payload.get("entityNumber");
				variables = (Map) payload.get("variables");
			}
			// A missing variables entry becomes an empty map, so the puts below and the pop in the
			// finally block have a map to work on.
			if (variables == null) {
				variables = new HashMap(4);
			}
			Object modelTypeObj = variables.get("modeltypeforwf");
			String modelType = WfUtils.isEmptyString(modelTypeObj) ? "" : modelTypeObj.toString();
			// Mobile bills get the mobile terminal by default. A terminal value already supplied
			// by the caller is left alone.
			if ("mobilebill".equalsIgnoreCase(modelType) && variables.get(VariableConstants.TERMINAL) == null) {
				variables.put(VariableConstants.TERMINAL, "mobile");
			}
			// Filtering runs before any lookup below, so no branch sees the entries this helper
			// removes.
			ProcessInstanceHelper.filterInValidVariables(variables);

			logger.debug(
					"AddressProcessJobHandler execute with params[businessKey(" + businessKey + ")," + "operation("
							+ operation + ")," + "entityNumber(" + entityNumber + ")]");
			// Jobs that are not sub-process starts are first offered to the business flow. A null
			// result means the bill data has not arrived yet and true means it was mounted; in
			// both cases the job ends here. Only false goes on to addressing.
			if ((variables.get(CALLACTIVITYPROCDEFKEY) == null) && (variables.get(PARENTPROCDEFID) == null)) {
				//判断是否挂载到业务流
				Boolean mountedBizFlow = AddressProcessUtils.mountBizFlow(commandContext, entityNumber, businessKey, operation, variables);
				if (mountedBizFlow == null) {
					logger.info(String.format("%s %s 可能还未到达，不能挂载，忽略！", entityNumber, businessKey));
					return;
				} else if (mountedBizFlow) {
					logger.info(String.format("%s %s 挂载业务流成功！", entityNumber, businessKey));
					return;
				}
			}

			// The lower-case dynamic participant key is renamed to the key the engine reads. The
			// old entry is removed, so the value stays under only one key.
			String dynParticipant = (String) variables.get(VariableConstants.LOWERDYNPARTICIPANT);
			if (dynParticipant != null) {
				variables.remove(VariableConstants.LOWERDYNPARTICIPANT);
				variables.put(VariableConstants.DYNPARTICIPANT, dynParticipant);
			}
			// 作业已被删除或正在被删除时，无需寻址，直接删除该Job
			if (checkBillIsUnsubmit(job, commandContext, businessKey, entityNumber, variables)) {
				//释放执行中标识
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getBusinessKey(), job.getEntityNumber());
				return;
			}

			//授权检测入口
			WFLicenseUtil.checkLicenseAllowCount(
					commandContext.getProcessDefinitionEntityManager().getEnableProcessCount().longValue(), Boolean.FALSE,
					Boolean.TRUE);

			// The job needs a business key, an entity number, and either an operation or a
			// jobAction. For example, operation=null with jobAction="createSubProcess" passes this
			// check. The exception thrown here is caught below and becomes the job's exception
			// message.
			if ((WfUtils.isEmpty(businessKey)) || ((WfUtils.isEmpty(operation))
					&& (WfUtils.isEmptyString(variables.get(JOB_ACTION)))) || (WfUtils.isEmpty(entityNumber))) {
				throw new AddressingProcessException(WFErrorCode.wrongParameterOnAddressProcess(),
						new String[] {String.format(ResManager.loadKDString(
								"“businessKey=%1$s，operation=%2$s，entityNumber=%3$s”参数存在空值。",
								"AddressProcessJobHandler_1", "bos-wf-engine", new Object[0]), new Object[] {businessKey,
										operation, entityNumber})});
			}
			String operationType = operation;
			// The operation's metadata "type" replaces its name when metadata exists. If the
			// lookup fails, the failure is logged and the name is used as the type.
			try {
				Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, operation);
				if (entityOperate != null) {
					operationType = (String) entityOperate.get("type");
				}
			} catch (Exception e) {
				log.info(WfUtils.getExceptionStacktrace(e));
			}
			// Only a delete-type operation may go on when the bill is already gone. Any other
			// operation on a missing bill ends quietly, with no exception message.
			if ((!"delete".equals(operationType)) && (!WfUtils.exist(entityNumber, businessKey))) {
				logger.info(String.format("entityNumber:[%s]businessKey[%s]已经不存在", new Object[] {entityNumber, businessKey}));
				return;
			}

			// A job that belongs to an element of a running instance can come from a call
			// activity. When that call activity addresses by process, its address key replaces the
			// operation used for matching.
			if (WfUtils.isNotEmpty(job.getProcessInstanceId())) {
				if (WfUtils.isNotEmpty(job.getElementId())) {
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(),
							job.getProcessInstanceId());
					FlowElement element = bpmnModel.getFlowElement(job.getElementId());
					if ((element instanceof CallActivity)) {
						CallActivity callAct = (CallActivity) element;

						if (CallActivity.CALLEDWAY_PROCESSADDRESS.equalsIgnoreCase(callAct.getCalledWay())) {
							operation = ((CallActivity) element).getAddressKey();
						}
					}
				}
			}
			// The bill is loaded once here. The logging steps use it; addressProcess reloads it as
			// needed.
			DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
			//打印寻址日志信息
			AddressProcedure addressProcedure = intiAddressLog(commandContext, businessKey, operation, bill,
					entityNumber);

			addressProcess(commandContext, businessKey, operation, entityNumber, variables, job);

			// Logging runs only after addressProcess, because it reads the entered or alternative
			// processes that addressProcess recorded on the procedure.
			logAddressProcedure(commandContext, addressProcedure, bill, variables);

			AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();

			// The process-not-entered record is written last, using the same procedure and the
			// operation as it was possibly replaced above.
			logProcessNotExist(bill, job, addressProcedure, variables, operation);

		} catch (AddressingProcessException e) {
			String msg = String.format("address error:[%s],params:[businesskey(%s),entityNumber(%s),operation(%s)]",
					new Object[] {e.getMessage(), businessKey, entityNumber, operation});
			if (job != null) {
				job.setExceptionMessage(msg);
			}
		} catch (WFObjectNotFoundException e) {
			if (job != null) {
				job.setExceptionMessage(e.getMessage());
			}
		} catch (WFEngineException e) {
			throw e;
		} catch (Exception e) {
			throw new WFEngineException(e, WFErrorCode.addressProcessUnknowException(), e.getMessage());
		} finally {
			//未标记startJob（流程未启动）时，作业完成后清除执行中标识
			String startJob = (String) WfUtils.pop(variables, "startJob");
			if (WfUtils.isEmpty(startJob)) {

				// When no process was started, the executing mark is cleared when the command
				// context closes, but only if the job finished in COMPLETED state. A failed job
				// keeps the mark.
				commandContext.addCloseListener(new DefaultCommandContextCloseListener("address") {
					@Override
					public void closed(CommandContext commandContext) {
						if (job != null && JobStateEnum.COMPLETED.getNumber().equals(job.getState())) {
							WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getBusinessKey(),
									job.getEntityNumber());
						}
					}
				});
			}
		}
	}

	/**
	 * Returns true only after deleting the job itself: either a withdraw-and-delete job is
	 * recorded in the cache for it, or the job row no longer exists in the bill's database route.
	 * Sub-process starts and jobs whose source is the workflow engine are never deleted here.
	 */
	private boolean checkBillIsUnsubmit(JobEntity job, CommandContext commandContext, String businessKey,
			String entityNumber, Map<String, Object> variables) {
		DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
		// Without a job, its dynamic object, the bill or a database route key, the check cannot
		// run, so the job is allowed to continue.
		if ((job == null) || (job.getDynamicObject() == null) || (bill == null)
				|| (bill.getDataEntityType() == null) || (bill.getDataEntityType().getDBRouteKey() == null)) {
			return false;
		}
		//存在对应的撤回删除业务作业时，删除当前作业
		if (WfCacheHelper.existWithdrawDeleteBizJobs(entityNumber, job.getId())) {
			logger.warn(String.format("寻址失败，job[%s]正在被删除!", job.getId()));
			commandContext.getJobEntityManager().delete(job);
			return true;
		}
		// Job rows are looked up in the bill's own database route, not the workflow's route, so
		// the existence check follows the bill's data.
		JobDAO dao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
		boolean jobExist = dao.exist(job.getId(), bill.getDataEntityType().getDBRouteKey());
		// If the row exists, the job is still valid. A createSubProcess job or a job created by
		// the workflow engine may have no such row, so it is kept anyway.
		if (jobExist || JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))
				//由工作流生成的作业不在这里删除
				|| JobHandleStrategyFactory.isFromWF(job.getSource())) {
			return false;
		}
		logger.warn(String.format("寻址失败，job[%s]已经被删除!", new Object[] {job.getId()}));
		commandContext.getJobEntityManager().delete(job);
		return true;
	}

	/**
	 * Opens a runtime log block for the address-procedure scene and builds the AddressLogger for
	 * this command context. Any Throwable is swallowed, so logging problems never stop addressing.
	 */
	private AddressProcedure intiAddressLog(CommandContext commandContext, String businessKey, String operation,
			DynamicObject bill, String entityNumber) {
		try {
			RunTimeLog.get().init(SceneType.ADDRESS_PROCEDURE, LogClassType.ADDRESS_PROCEDURE_LOG_BLOCK);
			AddressLogger init = AddressLogger.init(commandContext, businessKey, operation, bill, entityNumber);
			return init.getAddressProcedure();
		} catch (Throwable throwable) {
		}
		return new AddressProcedure();
	}

	/**
	 * Writes one log member per job. The first matching case wins: a bound sub-process, then an
	 * assignment callback, then a designated process. Each of these writes its own message and
	 * returns. A free-flow job writes a message and then still goes on to the general addressing
	 * log.
	 */
	private void logAddressProcedure(CommandContext commandContext, AddressProcedure addressProcedure,
			DynamicObject bill, Map<String, Object> variables) {
		try {
			// The procedure is marked unwanted when completeTasks continues an existing first node
			// instead of restarting. Nothing is logged in that case.
			if (addressProcedure.getUnwanted()) {
				// 舍弃不再操作任何逻辑
				return;
			}
			//callback标识为true
			boolean wfassigncallbackflag = Boolean.TRUE.toString().equalsIgnoreCase(Optional
					.ofNullable(variables.get("wfassigncallbackflag")).orElse("").toString());
			//jobAction为子流程
			boolean sub = JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION));
			//指定子流程启动
			boolean subBind = sub && CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(variables.get(CALLACTIVITYCALLEDWAY));
			//指定流程启动
			boolean designed = "DESIGNATED".equals(variables.get(CALLACTIVITYCALLEDWAY));
			BusinessModelVariableScope businessModelVariableScope = new BusinessModelVariableScope(bill);
			if (subBind) {
				LogMember member = afterBindSubProcess(commandContext, addressProcedure);
				writeLogMember(member, businessModelVariableScope);
				return;
			}
			if (wfassigncallbackflag) {
				LogMember member = afterAssign(commandContext, variables);
				writeLogMember(member, businessModelVariableScope);
				return;
			}
			if (designed) {
				LogMember member = afterDesigned(commandContext, addressProcedure, (String) variables.get("reason"));
				writeLogMember(member, businessModelVariableScope);
				return;
			}
			String dynType = (String) variables.get(VariableConstants.DYNTYPE);
			if (VariableConstants.DYNTYPE_FREEFLOW.equals(dynType) || VariableConstants.DYNTYPE_FREEFLOW_AFTERNODE.equals(dynType)) {
				LogMember member = afterFreeFlow(commandContext, addressProcedure);
				writeLogMember(member, businessModelVariableScope);
			}

			if (AddressProcedure.emptyData(addressProcedure)) {
				return;
			}
			List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
			if (alternativeProcesses != null) {
				// Alternatives are keyed by definition id so the batch start-condition lookup can
				// attach its show text. Two alternatives with the same id make toMap throw, and
				// the catch below turns that into a warning.
				Map<Long, AlternativeProcess> processMap = alternativeProcesses.stream().collect(
						Collectors.toMap(AlternativeProcess::getProcessDefinitionId, item -> item));

				ArrayList<Long> definitionIds = new ArrayList<>(processMap.keySet());
				List<StartUpConditionText> startUpConditionTexts = commandContext.getConditionRuleEntityManager()
						.batchFindStartUpCondition(definitionIds);
				startUpConditionTexts.forEach(item -> {
					AlternativeProcess alternativeProcess = processMap.get(item.getProcessDefinitionId());
					alternativeProcess.setConditionShowText(item.getShowText());
				});
			}

			// 组成寻址内容
			AddressProcedureMsgStrategy.getContent(addressProcedure);
			AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
			LogMember logMember = new LogMember();
			if (enteredProcess != null && enteredProcess.getProcessDefinitionId() != null &&
					enteredProcess.getProcessDefinitionId() != 0 ) {
				logMember.setName(enteredProcess.getProcessNameWithScheme());
				logMember.setProcessDefinitionId(enteredProcess.getProcessDefinitionId());
			}
			logMember.setSub(sub);
			businessModelVariableScope.setVariable("logMember", SerializationUtils.toJsonString(logMember));
			RunTimeLog.get().end(businessModelVariableScope);
		} catch (Throwable throwable) {
			String s = Arrays.toString(throwable.getStackTrace());
			logger.warn("寻址后置处理失败:" + s);
		}
	}

	/**
	 * Builds the free-flow message from the entered process. When there is none, an empty
	 * AlternativeProcess stands in, so the name may be null. The type label is LANG_4 for audit
	 * flows and LANG_5 for every other process type.
	 */
	private LogMember afterFreeFlow(CommandContext commandContext, AddressProcedure addressProcedure) {
		AlternativeProcess process = Optional
				.ofNullable(addressProcedure)
				.map(AddressProcedure::getEnteredProcess)
				.orElseGet(AlternativeProcess::new);
		String desc = AddressProcedureMultiLang.LANG_56.getDesc();
		String name = process.getProcessNameWithScheme();
		String type = "";
		if (ModelType.AuditFlow == process.getProcessType()) {
			type = AddressProcedureMultiLang.LANG_4.getDesc();
		} else {
			type = AddressProcedureMultiLang.LANG_5.getDesc();
		}
		String content = String.format(desc, type, name);
		LogMember logMember = new LogMember();
		logMember.setName(name);
		logMember.setProcessDefinitionId(process.getProcessDefinitionId());
		logMember.setContent(content);
		return logMember;
	}

	/**
	 * Writes the content to the next log block, stores the serialised member as the "logMember"
	 * variable, and closes the runtime log. Every early-return case in logAddressProcedure ends
	 * through here.
	 */
	private void writeLogMember(LogMember logMember, BusinessModelVariableScope businessModelVariableScope) {
		new LogBridge().writeToNextBlock(logMember.getContent());
		businessModelVariableScope.setVariable("logMember", SerializationUtils.toJsonString(logMember));
		RunTimeLog.get().end(businessModelVariableScope);
	}

	/**
	 * Returns an empty member when no definition was entered, meaning the id is missing or 0.
	 * Otherwise it formats LANG_54 with the localised reason for the given reason code and the
	 * process name.
	 */
	private LogMember afterDesigned(CommandContext commandContext, AddressProcedure addressProcedure, String reason) {
		Long definitionId = Optional.ofNullable(addressProcedure)
				.map(AddressProcedure::getEnteredProcess)
				.map(AlternativeProcess::getProcessDefinitionId)
				.orElseGet(() -> 0L);
		if (definitionId == 0) {
			return new LogMember();
		}
		String content = AddressProcedureMultiLang.LANG_54.getDesc();
		ProcessNotExistReasonEnum reasonEnum = ProcessNotExistReasonEnum.getEnum(reason);
		String description = Optional
				.ofNullable(reasonEnum).map(ProcessNotExistReasonEnum::getDesc)
				.map(MultiLangEnumBridge::toLocaleString)
				.map(WFErrorCode::getAdminLangError)
				.orElseGet(() -> "");
		// Only the CONFLICT reason text has a placeholder, which is filled with LANG_55. Other
		// reason texts are used as they are, and an unknown reason code gives an empty
		// description.
		if (reasonEnum == ProcessNotExistReasonEnum.CONFLICT) {
			String desc = AddressProcedureMultiLang.LANG_55.getDesc();
			description = String.format(description, desc);
		}
		AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
		SchemePathItem targetScheme = enteredProcess.getTargetScheme();
		// A target scheme with a real id gets its name loaded from the scheme table before the
		// process name with scheme is read below.
		if (targetScheme != null && targetScheme.getSchemeId() != null && targetScheme.getSchemeId() != 0) {
			Long schemeId = targetScheme.getSchemeId();
			DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
			targetScheme.setName(scheme.getName());
		}
		String processNameWithScheme = enteredProcess.getProcessNameWithScheme();
		String format = String.format(content, description, processNameWithScheme);
		LogMember logMember = new LogMember();
		logMember.setProcessDefinitionId(definitionId);
		logMember.setSub(false);
		logMember.setName(processNameWithScheme);
		logMember.setContent(format);
		return logMember;
	}


	/**
	 * Describes a sub-process started from a call activity: the parent execution's name, the
	 * calling activity's name and the child process name. It returns an empty member when the
	 * procedure has no parent-process link.
	 */
	private LogMember afterBindSubProcess(CommandContext commandContext, AddressProcedure addressProcedure) {
		if (addressProcedure == null || addressProcedure.getEnteredProcess() == null ||
				addressProcedure.getEnteredProcess().getParentProcess() == null) {
			return new LogMember();
		}
		AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
		ParentProcess parentProcess = enteredProcess.getParentProcess();
		ArrayList<Long> executionIds = Lists.newArrayList(parentProcess.getSuperExecutionId());

		QFilter[] qFilters = new QFilter("id", "in", executionIds).toArray();
		List<ExecutionEntity> superExecutions = commandContext
				.getExecutionEntityManager()
				.findByQueryFilters(qFilters);
		String superExecutionName;
		if (superExecutions == null || superExecutions.isEmpty()) {
			superExecutionName = "";
		} else {
			ExecutionEntity superExecution = superExecutions.get(0);
			// The first "/" segment of the parent execution's name is dropped. For example,
			// "A/B/C" becomes "B/C" and a name with no "/" becomes "". A missing execution also
			// gives "".
			List<String> strings = Splitter.on("/")
					.splitToList(superExecution.getName().getLocaleValue())
					.stream()
					.skip(1)
					.collect(Collectors.toList());
			superExecutionName = Joiner.on("/").join(strings);
		}
		HistoricActivityInstanceEntity activity = new FindActivityByExecutionIdAndActId(
				parentProcess.getSuperExecutionId(),
				parentProcess.getCurrentActInstId())
				.execute(commandContext);

		String actName = activity.getActivityName().getLocaleValue();
		String processName = enteredProcess.getProcessName();
		String msg = AddressProcedureMultiLang.LANG_53.getDesc();
		String content = String.format(msg, superExecutionName, actName, processName);
		LogMember member = new LogMember();
		member.setContent(content);
		member.setProcessDefinitionId(enteredProcess.getProcessDefinitionId());
		member.setSub(true);
		member.setName(enteredProcess.getProcessNameWithScheme());
		return member;
	}


	/**
	 * Requires both "procdefid" and "schemeid" to be present in the variables, because both are
	 * converted with toString and Long.valueOf. The name is key/version/schemeName, for example
	 * "p1/3/s1". A scheme that is not found leaves schemeName empty, while the definition must
	 * exist.
	 */
	private LogMember afterAssign(CommandContext commandContext, Map<String, Object> variables) {
		String procDefId = variables.get("procdefid").toString();
		String schemeid = variables.get("schemeid").toString();
		DynamicConfigSchemeEntity schemeEntity = commandContext.getDynamicConfigSchemeEntityManager().findById(Long.valueOf(schemeid));
		ProcessDefinitionEntity definitionEntity = commandContext.getProcessDefinitionEntityManager()
				.findById(Long.valueOf(procDefId));
		String desc = AddressProcedureMultiLang.LANG_41.getDesc();
		String type = "";
		if (ModelType.AuditFlow.name().equalsIgnoreCase(definitionEntity.getType())) {
			type = AddressProcedureMultiLang.LANG_4.getDesc();
		} else {
			type = AddressProcedureMultiLang.LANG_5.getDesc();
		}
		LogMember member = new LogMember();
		String schemeName = Optional.ofNullable(schemeEntity).map(DynamicConfigSchemeEntity::getName).map(Object::toString).orElseGet(() -> "");
		member.setContent(
				String.format(desc,
						type,
						definitionEntity.getKey(),
						definitionEntity.getVersion(),
						schemeName));

		member.setSub(false);
		member.setName(definitionEntity.getKey() + "/" + definitionEntity.getVersion() + "/" + schemeName);
		member.setProcessDefinitionId(Long.valueOf(procDefId));
		return member;
	}

	/**
	 * Drops this job as a duplicate: the reason is logged and a JobFinishNotification runs when
	 * the context closes. When the non-delay-trigger setting is on, the job is also marked
	 * exclusive.
	 */
	private void removeSameJob(CommandContext commandContext, JobEntity job, String msg) {
		JobEntity jobEntity = Optional.ofNullable(job).orElseGet(JobEntityImpl::new);
		logger.info(String.format("JobId:%s-%s", job.getId(), msg));
		JobFinishNotification deleteOtherDBJob = new JobFinishNotification(job);
		commandContext.addCloseListener(deleteOtherDBJob);
		if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
			updateAsyncJob(commandContext, job);
		}
	}

	/**
	 * Branches on the bill's workflow status. It starts a new instance (or sub-process), lets a
	 * waiting instance handle the operation, or drops or rejects the message for suspended,
	 * running or starting states. Changes made to variables here are seen later by execute.
	 */
	private void addressProcess(CommandContext commandContext, String businessKey, String operation,
			String entityNumber, Map<String, Object> variables, JobEntity job) {
		AddressLogger addressLogger = AddressLogger.get(commandContext);

		ProcessStatusEnum status = new GetProcessStatusCmd(businessKey, job.getId(), variables)
				.execute(commandContext);

		logger.info("the state of business[" + businessKey + "] in the workflow is:"
				+ ProcessStatusEnum.getDescription(status.getCode()));

		// A createSubProcess job always takes the start branch, even when the status does not
		// allow a new instance.
		if ((status.canNewProcessInstance()) || (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION)))) {
			Map<String, Object> target = null;
			ProcessDefinitionStartInfo processDefinition = null;
			ProcessDefinitionEntityManager defMgr = commandContext.getProcessDefinitionEntityManager();
			BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
			String procDefId = (String) variables.get("procdefid");
			String callProcDefId = (String) variables.get(CALLACTIVITYPROCDEFKEY);
			String calledWay = (String) variables.get(CALLACTIVITYCALLEDWAY);
			Long rootprocInstId = (Long) variables.get("rootProcessInstanceId");
			Long superExecutionId = (Long) variables.get("superExecutionId");
			try {
				Object isCrossTenant = variables.get("isCrossTenant");
				Object isCallActity = variables.get("isCallActity");
				// For a cross-tenant call-activity start, the PARENTPROCDEFID supplied by the
				// caller is kept. Otherwise, when the root instance and the calling execution are
				// known, the parent definition and the called way are taken from the call activity
				// at that execution.
				if ((isCrossTenant != null) && ((Boolean) isCrossTenant) && (isCallActity != null)
						&& ((Boolean) isCallActity)) {
					variables.put(PARENTPROCDEFID, variables.get(PARENTPROCDEFID));
				} else if (WfUtils.isNotEmpty(rootprocInstId) && WfUtils.isNotEmpty(superExecutionId)) {
					// 通过rootprocInstId得到子流程的调用活动流程定义
					kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(rootprocInstId);
					ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(superExecutionId);
					// 如果存在执行实例则取调用活动流程定义id
					if ((process != null) && (execution != null)) {
						FlowElement e = process.getFlowElement(execution.getActivityId());
						if ((e instanceof CallActivity)) {
							variables.put(PARENTPROCDEFID, execution.getProcessDefinitionId());
							// 获取调用活动，当启动方式是“直接绑定流程”时，获取调用流程key，以便获取流程定义
							CallActivity c = (CallActivity) e;
							calledWay = c.getCalledWay();
							// Only a call activity bound directly to a definition gives a process
							// number to look up. Other called ways go to normal addressing with
							// PARENTPROCDEFID set.
							if (CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(calledWay)) {
								callProcDefId = c.getCallProcessNumber();
							}
						}
					}
				}
				// When the payload had no operation, the one stored in the variables is used for
				// addressing and is later put back under VariableConstants.OPERATION.
				if (operation == null) {
					operation = (String) variables.get(VariableConstants.OPERATION);
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}

			// An explicit "procdefid" or a directly bound sub-process skips rule-based addressing.
			// Neither an id nor a key raises WFNotFindSubProcessException.
			if ((WfUtils.isNotEmpty(procDefId)) || (CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(calledWay))) {
				ProcessDefinitionEntity def = null;
				//当有指定流程定义，或者子流程绑定流程时，走直接处理
				if (WfUtils.isNotEmpty(procDefId)) {
					// 获取指定流程定义
					def = defMgr.findById(Long.valueOf(procDefId));
					addressLogger.logEnteredProcess(def);
				} else if (WfUtils.isNotEmpty(callProcDefId)) {
					// 按调用流程key获取最新启用的流程定义
					def = defMgr.findLatestEnableProcessDefinitionByKey(callProcDefId);
					addressLogger.logSubProcessAddress(def, variables);
				} else {
					throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(),
							variables.values().toArray());
				}
				String relog = "";
				if (def != null) {
					// A disabled definition is rejected only for sub-process starts. A direct
					// start on a disabled definition is not checked here.
					if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
						if ("disable".equals(def.getEnable())) {
							throw new WFNotFindSubProcessException(WFErrorCode.subprocessDisabled(),
									variables.values().toArray());
						}
					}
					relog = "find result :" + def.getKey();
					// The keys "id", "number", "version" and "processType" are the only ones read
					// from target later, and the addressing branch below builds the same four.
					target = new HashMap();
					target.put("id", def.getId());// 将流程定义id传递下去，设置给流程实例
					target.put("number", def.getKey());
					target.put("version", def.getVersion());
					target.put("processType", def.getType());// 流程类型传入到流程实例里
				} else {
					relog = "unable to find target process";
				}
				logger.debug(relog);
			} else {
				DynamicObject businessModel = WfUtils.findBusinessObject(businessKey, entityNumber);
				// A bill that is gone is treated as final: its executing mark and business-flow
				// relations are removed before WFObjectNotFoundException is thrown. execute then
				// stores the message on the job.
				if (businessModel == null) {
					String msg = String.format(
							ResManager.loadKDString("实体编号：%1$s，业务键值：%2$s，已不存在。", "AddressProcessJobHandler_45",
									"bos-wf-engine", new Object[0]),
							new Object[] {entityNumber, businessKey});
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
					BizFlowUtil.deleteBizRelationData(commandContext, businessKey);
					throw new WFObjectNotFoundException(msg);
				}
				// The business trace number is copied from the bill's source bills before
				// addressing, so the started process carries it.
				Set<String> srcIds = BizFlowUtil.getDirectSourceBillIds(entityNumber, businessKey);
				if (!srcIds.isEmpty()) {
					setSrcBillBizTraceNo(commandContext, variables, srcIds);
				}
				// 寻址匹配流程
				if (processDefinition == null) {
					processDefinition = AddressProcessUtils.address(commandContext, businessModel, operation,
							(Long) variables.get(PARENTPROCDEFID));
				}
				// 记录匹配到的流程
				addressLogger.logEnteredProcess(processDefinition);
				// No match ends the job with an exception message and releases the mark. For a
				// sub-process start it throws instead, so the calling process sees the failure.
				if (processDefinition == null) {
					if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
						throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(),
								variables.values().toArray());
					}
					String msg = "no suitable process is found for [" + entityNumber + "] and [" + businessKey + "]";
					job.setExceptionMessage(msg);
					// 流程不存在，释放执行中标识
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
					return;
				}
				target = new HashMap();
				target.put("id", processDefinition.getId());
				target.put("number", processDefinition.getNumber());
				target.put("version", processDefinition.getVersion());
				target.put("processType", processDefinition.getProcessType());
			}
			// target is still null only when a direct lookup found no definition. That case ends
			// the same way as a failed address match.
			if (target == null) {
				if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
					throw new WFNotFindSubProcessException(WFErrorCode.findNotSubProcess(),
							variables.values().toArray());
				}
				String msg = String.format(ResManager.loadKDString("单据“%1$s”单号“%2$s”操作“%3$s”未找到匹配的流程。 ",
						"AddressProcessJobHandler_38", "bos-wf-engine", new Object[0]),
						new Object[] {entityNumber, businessKey, operation});
				job.setExceptionMessage(msg);
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, entityNumber);
				return;
			}
			DynamicObject businessModel = WfUtils.findBusinessObject(businessKey, entityNumber);
			bizScope.setModel(businessModel);
			// A scheme given in "wfSchemeId" is used as it is and only logged. Otherwise the
			// scheme is chosen by the target's conditions evaluated against the bill.
			Long schemeId = (Long) variables.get("wfSchemeId");
			if (schemeId == null) {
				schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target, bizScope);
			} else {
				SchemePathItem schemePathItem = new SchemePathItem();
				schemePathItem.setSchemeId(schemeId);
				addressLogger.logEnteredProcessTargetScheme(schemePathItem);
			}

			String key = (String) target.get("number");
			String version = (String) target.get("version");
			String processType = (String) target.get("processType");

			logger.debug("start new processInstance,key is " + key + ",version is " + version);
			if (variables == null) {
				variables = new HashMap(4);
			}
			Long initiatorId = null;
			// The initiator must be a numeric string. A value that cannot be parsed is logged, and
			// the current request user becomes the initiator.
			if (variables.get(VariableConstants.INITIATOR) != null) {
				try {
					initiatorId = Long.valueOf(Long.parseLong((String) variables.get(VariableConstants.INITIATOR)));
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
			variables.put("_businessKey_", businessKey);
			variables.put("_entityNumber_", entityNumber);
			variables.put(VariableConstants.INITIATOR,
					WfUtils.isEmpty(initiatorId) ? String.valueOf(RequestContext.get().getCurrUserId())
							: String.valueOf(initiatorId));
			variables.put(VariableConstants.OPERATION, operation);
			variables.put("SCHEMEID", schemeId);
			variables.put("processType", processType);
			// The trace number is kept the same in both places: the job's number fills an empty
			// variable, and otherwise a number in the variables overwrites the job's.
			String bizTraceNo = (String) variables.get("biztraceno");
			if (WfUtils.isEmpty(bizTraceNo) && WfUtils.isNotEmpty(job.getBizTraceNo())) {
				variables.put("biztraceno", job.getBizTraceNo());
			} else if (WfUtils.isNotEmpty(bizTraceNo)) {
				job.setBizTraceNo(bizTraceNo);
			}
			// The process is started by an asynchronous signal whose name comes from the process
			// type, key and entity number, together with the definition version.
			key = BizFlowUtil.getSignalEvent(processType, key, entityNumber);
			commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceivedAsync(key, version,
					variables);

			// Registers close-time checks so that a start job is marked as errored if this
			// addressing job was withdrawn while the process was being started.
			checkJobUnsubmitFinally(commandContext, job);

			MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
			String entityName = entity.getDisplayName().getLocaleValue();
			String billNo = entityName + ":" + getBillNo();

			WfUtils.addLog(entityNumber,
					ResManager.loadKDString("发起流程", "AddressProcessJobHandler_8", "bos-wf-engine", new Object[0]), billNo);
			// This flag makes execute's finally block skip clearing the executing mark, because a
			// process start is now pending.
			variables.put("startJob", "true");
		} else if (status.isWaiting()) {
			boolean triggerEventSubProcess = false;
			EventSubscriptionEntityManager eventSubscriptionEntityManager = commandContext
					.getEventSubscriptionEntityManager();
			// Only the first message subscription for this business key and operation is used. An
			// active execution means the event sub-process is already running; otherwise the event
			// is delivered with the current variables.
			List<EventSubscriptionEntity> eventSubscription = eventSubscriptionEntityManager
					.findMessageEventSubscriptionsByBusinessKey(businessKey, operation);
			if ((eventSubscription != null) && (!eventSubscription.isEmpty())) {
				String log = "";
				for (EventSubscriptionEntity subscriptionEntity : eventSubscription) {
					ExecutionEntity eventExecution = commandContext.getExecutionEntityManager()
							.findById(subscriptionEntity.getExecutionId());
					if (eventExecution.isActive()) {
						triggerEventSubProcess = true;
						log = "started subprocess";
					} else {
						eventSubscriptionEntityManager.eventReceived(subscriptionEntity, variables, false);
						triggerEventSubProcess = true;
						log = "New startup subprocess";
					}
					break;
				}
				logger.debug(log);
			}
			if (!triggerEventSubProcess) {
				List<ExecutionEntity> executions = commandContext.getExecutionEntityManager()
						.findBillExecutionByBusinesskey(businessKey);
				if ((executions != null) && (!executions.isEmpty())) {
					ExecutionEntity billExeOrProcinst = null;
					// 若有多个流程在被挂起，取主流程的执行实例
					Long procinstId = executions.get(0).getRootProcessInstanceId();
					for (ExecutionEntity entity : executions) {
						if (procinstId.equals(entity.getId())) {
							billExeOrProcinst = entity;
						}
						if (entity.isBillExecution()) {
							billExeOrProcinst = entity;
						}
						if ((entity.isActive()) && (entity.getParent() != null)
								&& (entity.getParent().isBillExecution())) {
							billExeOrProcinst = entity.getParent();
							break;
						}
					}
					// 获取流程定义
					if (billExeOrProcinst != null) {
						logger.debug(String.format("billExeOrProcinst[%s]", billExeOrProcinst.getId()));
						Long procdefId = billExeOrProcinst.getProcessDefinitionId();
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procinstId);

						List<BillExceptionOp> exceptionOps = bpmnModel.getMainProcess().getBillExceptionOp();
						// Bill-exception operations are handled only when the main process defines
						// them and one is configured for this operation. In that case the method
						// returns afterwards without completing any tasks.
						if ((exceptionOps != null) && (!exceptionOps.isEmpty())) {
							ProcessDefinitionInfoEntity infoEntity = commandContext
									.getProcessDefinitionInfoEntityManager()
									.findBillExceptionOperation(procdefId, bpmnModel.getMainProcess().getId(), operation);
							String infoEntityOperation = null;
							if ((infoEntity != null)
									&& (WfUtils.isNotEmpty(infoEntityOperation = infoEntity.getOperation()))) {
								for (BillExceptionOp op : exceptionOps) {
									// Terminate abandons the root instance with a cause of "bill"
									// plus the operation name. Process-delete removes the
									// instance's runtime data. The two bill-release actions apply
									// only when the bill number matches; they differ only in the
									// boolean passed to BillBackOrProcessTerminateCmd.
									if ((op.getOper().equals(infoEntityOperation))
											&& ("terminate".equalsIgnoreCase(op.getProcaction()))) {
										Map<String, Object> opInfo = EntityMetadataCache
												.getDataEntityOperate(entityNumber, op.getOper());
										if ((opInfo != null) && (!opInfo.isEmpty())) {
											Map<String, String> name = (Map) opInfo.get("name");
											if ((name != null) && (!name.isEmpty())) {
												ILocaleString bill = WfUtils.getPromptWordLocaleString("单据",
														"AddressProcessJobHandler_11", "bos-wf-engine");
												ILocaleString cause = WfMultiLangUtils.getMultiLangValue(
														new LocaleString("%s%s"), bill, LocaleString.fromMap(name));
												Map<String, Object> param = new HashMap();
												param.put(VariableConstants.EXCEPTIONEVENT, op.getOper());
												commandContext.getProcessEngineConfiguration().getCommandExecutor()
														.execute(new AbandonProcessCmd(procinstId, cause,
																VariableConstants.DYNTYPE_BILLEXCEPABORT, param));
											}
										}
									} else
										// 流程删除
										if ((op.getOper().equals(infoEntityOperation))
												&& (BillExceptionOp.PROCESSDELETE.equalsIgnoreCase(op.getProcaction()))) {
											commandContext.getProcessEngineConfiguration().getCommandExecutor()
													.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(
															procinstId));
										} else
											// 单据释放（指定流程实例）
											if ((billExeOrProcinst.getEntityNumber() != null)
													&& (billExeOrProcinst.getEntityNumber().equals(op.getBillnumber()))
													&& (op.getOper().equals(infoEntityOperation))
													&& (BillExceptionOp.BIZFLOWDRAWBACK.equals(op.getProcaction()))) {
												new BillBackOrProcessTerminateCmd(billExeOrProcinst, entityNumber,
														WfUtils.getPromptWordLocaleString("单据例外",
																"AddressProcessJobHandler_60", "bos-wf-engine"),
														true, op.getOper()).execute(commandContext);
											} else
												// 单据释放（不指定流程实例）
												if ((billExeOrProcinst.getEntityNumber() != null)
														&& (billExeOrProcinst.getEntityNumber()
																.equals(op.getBillnumber()))
														&& (op.getOper().equals(infoEntityOperation))
														&& (BillExceptionOp.BILLDELETE.equals(op.getProcaction()))) {
													new BillBackOrProcessTerminateCmd(billExeOrProcinst, entityNumber,
															WfUtils.getPromptWordLocaleString("单据例外",
																	"AddressProcessJobHandler_60", "bos-wf-engine"),
															false, op.getOper()).execute(commandContext);
												}
								}
								return;
							}
						}
					}
				}
				TaskEntityManager taskMgr = commandContext.getProcessEngineConfiguration().getTaskEntityManager();
				// Tasks are fetched ordered by their calling execution, and completeTasks edits
				// the same variables map for each task it completes.
				List<TaskEntity> tasks = taskMgr.findTasksByBusinessKeyOrderBySuperExec(businessKey);
				completeTasks(tasks, commandContext, entityNumber, businessKey, operation, variables, job);

				// 没有任务且单据已不存在时，删除业务流关系数据
				if (((tasks == null) || (tasks.isEmpty())) && (!WfUtils.exist(entityNumber, businessKey))) {
					BizFlowUtil.deleteBizRelationData(commandContext, businessKey);
				}
			}
		} else if (status.isFlowMsgSuspend()) {
			removeSameJob(commandContext, job, ResManager.loadKDString("流程已挂起，消息已废弃。",
					"AddressProcessJobHandler_13", "bos-wf-engine", new Object[0]));
		} else {
			// A running process rejects the message. An addressing job gets
			// AddressingDuplicateException, and any other job type gets KDException.
			if (status.isFowMsgRunning()) {
				if (TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
					throw new AddressingDuplicateException(WFErrorCode.processIsRunningException(),
							new Object[] {businessKey});
				}
				throw new KDException(WFErrorCode.processIsRunningException(), new Object[] {businessKey});
			}
			if (status.isStartingMsgSuspend()) {
				removeSameJob(commandContext, job, ResManager.loadKDString("流程启动出错。重复的消息已丢弃，请手动处理。",
						"AddressProcessJobHandler_15", "bos-wf-engine", new Object[0]));
			} else if (status.isStartingMsgRunning()) {
				// A starting process rejects non-addressing jobs, while an addressing job is
				// dropped as a duplicate.
				if (!TYPE.equalsIgnoreCase(job.getJobHandlerType())) {
					throw new KDException(WFErrorCode.processIsStartingException(), new Object[] {businessKey});
				}
				removeSameJob(commandContext, job, ResManager.loadKDString("流程启动中，寻址消息将被废弃。",
						"AddressProcessJobHandler_16", "bos-wf-engine", new Object[0]));
			} else {
				// Any remaining status is left to the address-message checks, which may drop or
				// reject the job. Other statuses do nothing.
				handleAddressMsg(commandContext, status, job, businessKey);
			}
		}
	}

	/**
	 * Runs only when the current trace names a child start job. The listener is added first so its
	 * closing check runs before other listeners.
	 */
	private void checkJobUnsubmitFinally(CommandContext commandContext, JobEntity job) {
		WfTraceType wfTraceType = WfTraceType.get();
		if (wfTraceType != null) {
			if (WfUtils.isNotEmpty(wfTraceType.getChildJob())) {
				commandContext.addCloseListenerFirst(new DefaultCommandContextCloseListener("addressCheck") {
					@Override
					public void closing(CommandContext commandContext) {
						super.closing(commandContext);
						JobEntity startProcessJob = commandContext.getJobEntityManager()
								.findById(wfTraceType.getChildJob());
						if (startProcessJob != null) {
							job.getSource();
							ExecuteJob checkJob = null;
							JobHandleStrategy strategy = JobHandleStrategyFactory
									.getJobHandleStrategy(job.getSource(), "");
							checkJob = strategy.findJob(job.getId(), false);
							// The start job is marked ERRORED when this job can no longer be found
							// through its source strategy, a withdraw-and-delete entry exists for
							// it, or it is not its own root and the root job was withdrawn. The &&
							// binds tighter than ||, so the root check applies only to non-root
							// jobs.
							if (checkJob == null
									//或存在对应的撤回删除业务作业
									|| WfCacheHelper.existWithdrawDeleteBizJobs(job.getEntityNumber(), job.getId())
									//或根作业已被撤回
									|| !job.getId().equals(job.getRootJobId()) &&
									WfCacheHelper.existWithdrawTimerOrDeadJobRootId(job.getEntityNumber(), job.getRootJobId())
							) {
								//标识作业已被撤销
								startProcessJob.setState(JobStateEnum.ERRORED.getNumber());
								startProcessJob.setExceptionMessage(
										ResManager.loadKDString("该单据已经被撤回。", "AddressProcessJobHandler_12",
												"bos-wf-engine", new Object[0]));
								commandContext.getJobEntityManager().update(startProcessJob);
								WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getBusinessKey(), job.getEntityNumber());
							}
						}
					}

					@Override
					public void closed(CommandContext commandContext) {
						super.closed(commandContext);
						JobEntity startProcessJob = commandContext.getJobEntityManager()
								.findById(wfTraceType.getChildJob());
						if (startProcessJob != null) {
							// A child job still in CREATED state after close is about to be
							// dispatched, so its business key is stored in the cache for the
							// dispatch-time check.
							if (JobStateEnum.CREATED.getNumber().equals(startProcessJob.getState())) {
								//即将派发，效验时标识
								WfCacheHelper.putCurrentStartProcessBusinessKey(startProcessJob.getEntityNumber(),startProcessJob.getBusinessKey());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Records a "process not entered" case in the devops service, which may notify the submitter.
	 * A later entry into a process clears the record. Sub-process starts, unwanted procedures and
	 * empty procedures are skipped, and any Throwable is only logged.
	 */
	private void logProcessNotExist(DynamicObject businessModel, JobEntity job,
			AddressProcedure addressProcedure, Map<String, Object> variables, String operate) {
		try {
			if (addressProcedure.getUnwanted()) {
				// 舍弃不再操作任何逻辑
				return;
			}
			if (JOB_ACTION_CREATESUBPROCESS.equals(variables.get(JOB_ACTION))) {
				// 子流程不记录
				return;
			}
			if (AddressProcedure.emptyData(addressProcedure)) {
				return;
			}
			String entityNumber = businessModel.getDataEntityType().getName();
			WorkflowDevopsService devopsService = WorkflowDevopsService.create();
			ProcessNotExistPoJo poJo = buildProcessNotExistPojo(businessModel, job, addressProcedure, variables, operate);
			// Nothing is written for an empty result, and nothing is written when the service says
			// this entity needs no logging. In that last case the method returns before the
			// removal step below.
			if (!ProcessNotExistPoJo.EMPTY.equals(poJo)) {
				boolean needLogProcessNotExist = devopsService.needLogProcessNotExist(entityNumber);
				if (!needLogProcessNotExist) {
					logger.debug("进入流程或者如果不需要写入数据库就算了");
					return;
				}
				Long alarmLogId = devopsService.notifySubmitterProcessNotEntered(businessModel, poJo);
				poJo.setAlarmMsgSendLogId(alarmLogId);
				devopsService.logProcessNotExist(poJo);
			}
			Long definitionId = Optional
					.ofNullable(addressProcedure.getEnteredProcess())
					.map(AlternativeProcess::getProcessDefinitionId)
					.orElse(0L);
			// A non-zero entered definition means the bill did enter a process, so any earlier
			// not-entered record for the bill is removed.
			if (definitionId != 0) {
				//进入流程就删除devops的数据
				WorkflowDevopsService.create().removeLog(addressProcedure.getBusinessKey(),
						addressProcedure.getEntityNumber());
			}
		} catch (Throwable e) {
			logger.warn("I have been try my best to build it......", e);
		}
	}


	/**
	 * Returns a fresh pojo when a process was entered. Otherwise the reason is NOT_FIND unless
	 * addressing reported the find-the-only-process status and left some alternatives, in which
	 * case buildConflict decides.
	 */
	public ProcessNotExistPoJo buildProcessNotExistPojo(DynamicObject businessModel, JobEntity job,
			AddressProcedure addressProcedure, Map<String, Object> variables, String operate) {
		AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
		if (enteredProcess == null || enteredProcess.getProcessDefinitionId() == null || enteredProcess.getProcessDefinitionId() == 0) {
			ProcessNotExistPoJo processNotExistPoJo = fillFromModelAndJob(businessModel, job, variables, operate);
			Boolean only = Optional.ofNullable(addressProcedure.getFindTheOnlyProcessStatus()).orElseGet(() -> Boolean.FALSE);
			if (!only) {
				//什么都没有
				return buildNotFind(processNotExistPoJo);
			}
			List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
			if (alternativeProcesses == null || alternativeProcesses.isEmpty()) {
				//什么都没有
				return buildNotFind(processNotExistPoJo);
			} else {
				//有相应流程，看看冲突不冲突，其他错误
				return buildConflict(processNotExistPoJo, alternativeProcesses);
			}
		}
		return new ProcessNotExistPoJo();
	}

	/**
	 * Fills the pojo from the bill and the job. An exception part-way is logged and the partly
	 * filled pojo is still returned.
	 */
	private ProcessNotExistPoJo fillFromModelAndJob(DynamicObject businessModel, JobEntity job,
			Map<String, Object> variables, String op) {
		ProcessNotExistPoJo poJo = new ProcessNotExistPoJo();
		try {
			poJo.setEntityNumber(businessModel.getDataEntityType().getName());
			poJo.setOperate(op);
			poJo.setBusinessKey(businessModel.getPkValue().toString());
			Long initiator = HandlerConfig.build(job).acquireInitiator();
			poJo.setSubmitterId(initiator);
			String billNo = TaskBehaviorUtil.getTaskBillNo(businessModel.getDataEntityType().getName(), businessModel);
			poJo.setBillno(billNo);
			poJo.setSubmitTime(WfUtils.now());
			poJo.setEntraBillName(businessModel.getDataEntityType().getDisplayName());
			poJo.setVariables(SerializationUtils.toJsonString(variables));
		} catch (Exception e) {
			logger.warn("I have been try my best to build it......", e);
		}
		return poJo;
	}

	private ProcessNotExistPoJo buildNotFind(ProcessNotExistPoJo poJo) {
		poJo.setErrorReason(ProcessNotExistReasonEnum.NOT_FIND);
		return poJo;
	}

	/**
	 * Conditional alternatives count only when their condition evaluated true. More than one such
	 * process means CONFLICT with their ids, checked first; otherwise more than one unconditional
	 * process means CONFLICT. For example, one true conditional plus one unconditional gives
	 * NOT_FIND, and zero true plus two unconditional gives CONFLICT with two ids.
	 */
	private ProcessNotExistPoJo buildConflict(ProcessNotExistPoJo poJo,
			List<AlternativeProcess> alternativeProcesses) {
		ArrayList<AlternativeProcess> hasConditionProcessList = new ArrayList<>();
		ArrayList<AlternativeProcess> noConditionProcessList = new ArrayList<>();
		for (AlternativeProcess item : alternativeProcesses) {
			if (StringUtils.isEmpty(item.getStartCondition())) {
				noConditionProcessList.add(item);
			} else {
				hasConditionProcessList.add(item);
			}
		}
		List<AlternativeProcess> enableProcessList =
				hasConditionProcessList.stream()
						.filter(item -> Boolean.TRUE.equals(item.getStartConditionStatus()))
						.collect(Collectors.toList());
		if (enableProcessList.size() > 1) {
			List<Long> payload = enableProcessList.stream().map(AlternativeProcess::getProcessDefinitionId)
					.collect(Collectors.toList());

			ReasonPayload<List<Long>> reasonPayload = new ReasonPayload<>();
			reasonPayload.setReason(ProcessNotExistReasonEnum.CONFLICT);
			reasonPayload.setData(payload);
			poJo.setPayload(reasonPayload);
			poJo.setErrorReason(ProcessNotExistReasonEnum.CONFLICT);
			return poJo;
		} else if (noConditionProcessList.size() > 1) {
			List<Long> payload =
					noConditionProcessList.stream()
							.map(AlternativeProcess::getProcessDefinitionId)
							.collect(Collectors.toList());
			ReasonPayload<List<Long>> reasonPayload = new ReasonPayload<>();
			reasonPayload.setReason(ProcessNotExistReasonEnum.CONFLICT);
			reasonPayload.setData(payload);
			poJo.setPayload(reasonPayload);
			poJo.setErrorReason(ProcessNotExistReasonEnum.CONFLICT);
			return poJo;
		} else {
			return buildNotFind(poJo);
		}
	}

	/**
	 * 取源单流转关系中的业务追踪号设置到变量中
	 */
	private void setSrcBillBizTraceNo(CommandContext commandContext, Map<String, Object> variables,
			Set<String> srcBillIds) {
		// Source bills are visited in the set's iteration order. The first relation with a
		// non-empty trace number wins and stops the loop; sources without relations are skipped.
		for (String billId : srcBillIds) {
			QFilter[] filters = { new QFilter("businesskey", "=", billId) };

			List<CirculateRelationEntity> relations = commandContext.getCirculateRelationEntityManager()
					.findByQueryFilters(filters, "biztraceno", null);

			if (!relations.isEmpty()) {
				String bizTraceNo = relations.get(0).getBizTraceNo();
				if (WfUtils.isNotEmpty(bizTraceNo)) {
					variables.put("biztraceno", bizTraceNo);
					break;
				}
			}
		}
	}

	/**
	 * A suspended earlier address message for the same process and operation drops this job. A
	 * running one rejects it with KDException.
	 */
	private void handleAddressMsg(CommandContext commandContext, ProcessStatusEnum status, JobEntity job,
			String businessKey) {
		if (status.isAddressMsgSuspend()) {
			removeSameJob(commandContext, job,
					ResManager.loadKDString("同一个流程同一个操作的前一个流程寻址消息出错，重复的消息已丢弃，请手动处理。",
							"AddressProcessJobHandler_17", "bos-wf-engine", new Object[0]));
		} else if (status.isAddressMsgRunning()) {
			throw new KDException(WFErrorCode.addressMsgAddJobException(), new Object[] {businessKey});
		}
	}

	/**
	 * The job is reloaded before it is marked exclusive. If it is already gone, nothing is
	 * updated.
	 */
	private void updateAsyncJob(CommandContext commandContext, JobEntity job) {
		JobEntity findedJob = commandContext.getJobEntityManager().findById(job.getId());
		if (findedJob != null) {
			findedJob.setExclusive(true);
			commandContext.getJobEntityManager().update(findedJob);
		}
	}

	/**
	 * With no tasks, the job is marked exclusive when the non-delay-trigger setting is on;
	 * otherwise AddressingProcessException reports that the flow is still moving. Audit tasks are
	 * skipped, and a user task is completed only if its entity and operation list match.
	 */
	private void completeTasks(List<TaskEntity> tasks, CommandContext commandContext, String entityNumber,
			String businessKey, String operation, Map<String, Object> variables, JobEntity job) {
		if ((tasks == null) || (tasks.isEmpty())) {
			logger.info("no task is found,may be the process is in continuing!");
			if (WfConfigurationUtil.isNotDelayTriggerOperation()) {
				updateAsyncJob(commandContext, job);
			} else {
				throw new AddressingProcessException(WFErrorCode.processInContinuingFlow(),
						new String[] {businessKey});
			}
			return;
		}
		// The bill number is refreshed once, from the first task, before any task is completed.
		TaskEntity taskEntity = tasks.get(0);
		ModifyWorkflowBillNoCmd modifyCmd = new ModifyWorkflowBillNoCmd(taskEntity);
		modifyCmd.execute(commandContext);
		boolean hasSuitableTask = false;
		for (TaskEntity task : tasks) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
					task.getProcessInstanceId());
			UserTask userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
			if (userTask instanceof AuditTask) {
				continue;
			}
			// The operation must appear as an exact item of the comma list. For example, operation
			// "submit" matches "submit,save" but not "submit, save", because the items are not
			// trimmed.
			boolean continueFlow = (userTask != null) && (entityNumber.equalsIgnoreCase(userTask.getEntityNumber()))
					&& (userTask.getOperationStr() != null)
					&& (Arrays.asList(userTask.getOperationStr().split(",")).contains(operation));
			logger.info("continueFlow is [" + continueFlow + "],the operation of node[" + (userTask != null ? userTask.getName() : "")
					+ "] is [" + (userTask != null ? userTask.getOperationStr() : "")
					+ "],and operation parameter is [" + operation + "]");
			if (continueFlow) {
				if (variables == null) {
					variables = new HashMap();
				}
				Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(task.getEntityNumber(),
						operation);

				String number = null;
				ILocaleString name = new LocaleString();
				// Without operation metadata the audit name stays an empty LocaleString and the
				// audit number stays null.
				if ((operate == null) || (operate.isEmpty()) || (operate.get("name") == null)) {
				} else {
					Map<String, String> operateName = (Map) operate.get("name");
					for (Map.Entry<String, String> entry : operateName.entrySet()) {
						name.setItem(entry.getKey(), entry.getValue());
					}
					number = (String) operate.get("key");
				}
				boolean firstNode = BpmnModelUtil.isFirstNodeByModel(userTask);

				ProcessEngineConfigurationImpl procEngineCfg = commandContext.getProcessEngineConfiguration();
				TaskHelper taskHelper = procEngineCfg.getTaskHelper();
				taskHelper.wrapBackToRejectVariables(commandContext, task, variables, bpmnModel, userTask);
				boolean isSubProcess = (task.getExecution().getSuperExecutionId() != null)
						&& (task.getExecution().getSuperExecutionId() != 0L);

				logger.debug(
						"是否满足是第一个人工节点，并且不是子流程：businesskey:" + businessKey + "firstNode result" + firstNode + "issubprocess result"
								+ isSubProcess);
				// Only a top-level first node may restart addressing. If the instance was
				// abandoned for a restart, the method returns at once and the remaining tasks stay
				// untouched; otherwise the address log is marked unwanted.
				if ((firstNode) && (!isSubProcess)) {
					boolean addressAndAbandonIfNeed = addressAndAbandonIfNeed(commandContext, businessKey, operation,
							entityNumber, variables, task.getProcessDefinitionId(), task.getProcessInstanceId(),
							bpmnModel);
					if (addressAndAbandonIfNeed) {
						return;
					}
					AddressLogger.get(commandContext).unwanted();
				}
				if (firstNode) {
					String userId = RequestContext.get().getUserId();
					// When someone other than the starter acts on the first node, the assignee is
					// written as "user(on behalf of starter)". The per-language version falls back
					// to the raw ids when display names are missing.
					if ((userId != null) && (!userId.equalsIgnoreCase(String.valueOf(task.getStarterId())))) {
						String userName = null;
						Map<Long, ILocaleString> usersNameFormat = ParticipantHelper.getParticipantDisplayInfo(task,
								Collections.singletonList(Long.valueOf(userId)));
						userName = RequestContext.get().getUserName();
						String startName = null;
						ILocaleString startNameFormat = task.getStartNameFormat();
						String displayInfo = null;
						ParticipatantModel participantModel = userTask.getParticipant();
						if (participantModel != null) {
							displayInfo = participantModel.getDisplayInfo();
						}
						if (WfUtils.isNotEmpty(displayInfo)) {
							// A participant display setting makes the per-language starter name
							// come from the participant display info instead of the task's stored
							// format.
							Map<Long, ILocaleString> startNameFormatMap = ParticipantHelper
									.getParticipantDisplayInfo(task, Collections.singletonList(task.getStarterId()));
							startNameFormat = startNameFormatMap.get(task.getStarterId());
						}
						startName = task.getStartName().getLocaleValue();
						variables.put("assignee", String.format(ResManager.loadKDString("%1$s(代%2$s)",
								"AddressProcessJobHandler_18", "bos-wf-engine", new Object[0]),
								new Object[] {userName, startName}));
						ILocaleString assigneeFormat = new LocaleString();
						for (Lang lang : WfUtils.getSupportLangs()) {
							ILocaleString userNameLString = usersNameFormat.get(Long.valueOf(userId));
							String userNameLang = userNameLString == null ? "" + userId
									: userNameLString.get(lang.toString());
							String startNameLang = startNameFormat == null ? "" + task.getStarterId()
									: startNameFormat.get(lang.toString());
							assigneeFormat.put(lang.toString(), String.format(
									ResManager.loadKDString("%1$s(代%2$s)", "AddressProcessJobHandler_18",
											"bos-wf-engine", new Object[0]),
									new Object[] {userNameLang, startNameLang}));
						}
						variables.put("assigneeFormat", assigneeFormat);
					}
				}
				variables.put(VariableConstants.AUDITNAME, name);
				variables.put(VariableConstants.AUDITNUMBER, number);
				Object auditMessageObj = variables.get("auditmessage");
				// A JSON audit message is parsed into a map, and an empty map counts as no
				// message. An empty message falls back to the operation's localised name.
				if ((null != auditMessageObj) && (WfUtils.isJSONFormat(auditMessageObj))) {
					try {
						Map auditMessageMap = SerializationUtils.fromJsonString(auditMessageObj.toString(),
								Map.class);
						if (auditMessageMap.isEmpty()) {
							auditMessageObj = null;
						} else {
							auditMessageObj = auditMessageMap;
						}
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
				}
				if (WfUtils.isEmptyString(auditMessageObj)) {
					auditMessageObj = name;
				}
				variables.put(VariableConstants.AUDITMESSAGE, auditMessageObj);

				hasSuitableTask = true;

				// Sensitive-field data is computed only if the variables do not already hold it
				// under this task's key, so an earlier computation is not repeated.
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
						task.getTaskDefinitionKey());
				if ((variables != null) && (variables.get(buildSensitiveFieldKey) == null)) {
					getSensitiveFieldInfos(task, variables);
				}
				procEngineCfg.getTaskService().complete(task.getId(), null, variables);
				logger.info(String.format("执行现有任务[%s]", new Object[] {task.getId()}));
			} else {
				logger.info(
						String.format("已经有流程在运行，现有任务[%s]不符合条件操作[%s]", new Object[] {task.getId(), operation}));
			}
		}
		// If no task matched, the job is marked exclusive when the non-delay-trigger setting is
		// on, and the mismatch is logged.
		if ((!hasSuitableTask) && (WfConfigurationUtil.isNotDelayTriggerOperation())) {
			updateAsyncJob(commandContext, job);
			logger.info(String.format("cannot find suitable task for execute[%s-%s-%s]",
					new Object[] {entityNumber, businessKey, operation}));
		}
	}

	/**
	 * 需要时重新寻址，并作废当前流程实例；已作废时返回true
	 */
	private boolean addressAndAbandonIfNeed(CommandContext commandContext, String businessKey, String operation,
			String entityNumber, Map<String, Object> variables, Long processDefinitionId, Long processInstanceId,
			BpmnModel bpmnModel) {
		// A new definition equal to the current one, with no new scheme, means no restart is
		// needed. For example, "1001" against 1001 removes the key and returns false. The value
		// must be a numeric String.
		Object newProcDefId = variables.get(VariableConstants.ADDRESS_NEWPROCDEFID);
		if ((newProcDefId != null) && processDefinitionId.equals(Long.valueOf((String) newProcDefId))
				&& (variables.get(VariableConstants.ADDRESS_NEWSCHEMEID) == null)) {
			variables.remove(VariableConstants.ADDRESS_NEWPROCDEFID);
			return false;
		}
		Object schemeId = variables.get(VariableConstants.ADDRESS_NEWSCHEMEID);
		// Without a full new target, a restart is tried only when the restart setting is on, the
		// run is not synchronous, the process does not declare a true NOTRESTARTADDRESS variable,
		// and the bill still exists. restartAddress then fills both keys.
		if ((newProcDefId == null) || (schemeId == null)) {
			// 非自动重新寻址和未勾选驳回重新寻址
			if ((!WfConfigurationUtil.isNeedRestart()) || (WfUtils.isSyncRun())) {
				logger.debug("AddressProcessjobHandled WfConfigurationUtil.isNeedRestart() is false");
				return false;
			}
			// 判断变量
			List<Variable> processVariables = bpmnModel.getMainProcess().getVariables();
			for (Variable variable : processVariables) {
				if ((VariableConstants.NOTRESTARTADDRESS.equals(variable.getName()))
						&& (Boolean.parseBoolean((String) variable.getDefaultValue()))) {
					logger.debug("当前流程存在变量，且不需要重新寻址");
					return false;
				}
			}
			DynamicObject businessModel = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (businessModel == null) {
				logger.debug("驳回重新寻址没有找业务模型businessModel");
				return false;
			}
			AddressProcessUtils.restartAddress(commandContext, businessKey, operation, entityNumber, variables,
					processDefinitionId, processInstanceId, businessModel);
			newProcDefId = variables.get(VariableConstants.ADDRESS_NEWPROCDEFID);
			schemeId = variables.get(VariableConstants.ADDRESS_NEWSCHEMEID);
		}
		// Both keys are removed so they do not reach the restarted process through
		// restartVariables. The new definition, scheme, operation and submit type are stored on
		// the instance that is being abandoned.
		if ((newProcDefId != null) && (schemeId != null)) {
			variables.remove(VariableConstants.ADDRESS_NEWPROCDEFID);
			variables.remove(VariableConstants.ADDRESS_NEWSCHEMEID);
			ExecutionEntity procinst = commandContext.getExecutionEntityManager()
					.findProcessInstanceById(processInstanceId);
			// 把寻址出来的流程信息赋到要终止的流程实例里面
			procinst.setVariable("wfProcessDefineId", newProcDefId);
			procinst.setVariable("wfSchemeId", schemeId);
			// 去除动态流程相关变量
			variables.remove(VariableConstants.NEXTNODEID);
			variables.remove(VariableConstants.DYNTYPENAME);
			variables.remove(VariableConstants.DYNTYPE);
			// 把后续流程的控制变量序列化成json传给流程实例
			procinst.setVariable("restartVariables", SerializationUtils.toJsonString(variables));
			procinst.setVariable("wfOperation", operation);
			procinst.setVariable("wfSubmitType", "processrestart");
			logger.debug(String.format("驳回重新寻址的流程实例id、流程id和方案id为：%1$s，%2$s，%3$s", processInstanceId,
					newProcDefId, schemeId));
			ILocaleString operationDesc = WfUtils.getPromptWordLocaleString("重新寻址",
					"AddressProcessJobHandler_47", "bos-wf-engine");
			Map<String, Object> param = new HashMap();
			// 标记为重新启动流程
			param.put("isRestartProcess", Boolean.toString(true));
			// The instance is force-aborted with isRestartProcess set, which is how a restart with
			// the stored definition and scheme is marked.
			commandContext.getProcessEngineConfiguration().getCommandExecutor()
					.execute(new AbandonProcessCmd(processInstanceId, operationDesc, VariableConstants.DYNTYPE_FORCEABORT, param));
			return true;
		}
		return false;
	}

	/**
	 * Needs an audit number and an existing bill. For each changed sensitive field whose params
	 * carry a "changkey", it stores under that key the JSON of the list's first entry.
	 */
	private void getSensitiveFieldInfos(TaskEntity task, Map<String, Object> variables) {
		String decOptionNumber = (String) variables.get(VariableConstants.AUDITNUMBER);
		if (WfUtils.isNotEmpty(decOptionNumber)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (dataEntity == null) {
				return;
			}
			CommandContext commandContext = Context.getCommandContext();

			Map<String, Object> map = new EnterSensitiveFieldChangeCmd(task.getEntityNumber(),
					new DynamicObject[] {dataEntity}, decOptionNumber, null, task.getCategory(), true)
							.execute(commandContext);
			if (!map.isEmpty()) {
				String sensitiveFieldInfosStr = (String) map.get("sensitiveFieldInfos");
				if (WfUtils.isNotEmpty(sensitiveFieldInfosStr)) {
					List<Map<String, Object>> sensitiveFieldInfos = SerializationUtils
							.fromJsonString(sensitiveFieldInfosStr, List.class);
					for (Map<String, Object> sensitiveFieldInfo : sensitiveFieldInfos) {
						if (((Boolean) sensitiveFieldInfo.get("isSensitiveChange")).booleanValue()) {
							Map<String, Object> params = (Map) sensitiveFieldInfo.get("params");
							if ((params != null) && (!params.isEmpty())) {
								String changkey = (String) params.get("changkey");
								if (WfUtils.isNotEmpty(changkey)) {
									variables.put(changkey,
											SerializationUtils.toJsonString(sensitiveFieldInfos.get(0)));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the job configuration as JSON. When a stored request context carries a language, it
	 * is applied to the current request; failures only log a warning. The context entry is then
	 * removed, so the returned map holds only payload fields.
	 */
	@Override
	protected Map<String, Object> restoreContext(String configuration) {
		Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
		if ((payload != null) && (payload.get("_requestContext_") != null)) {
			try {
				Map<String, Object> context = (Map) payload.get("_requestContext_");
				String lang = (String) context.get("lang");
				if (WfUtils.isNotEmpty(lang)) {
					RequestContext requestContext = RequestContext.get();
					requestContext.setLang(Lang.from(lang));
				}
			} catch (Throwable throwable) {
				logger.warn("寻址设置多语言失败。");
			}
			payload.remove("_requestContext_");
		}
		return payload;
	}
}
