/*
 * Stores and reads third-party comments in "wf_trdhicomment". insert first fills in node data from
 * the process model when the comment has no node name: business identifier key, result name,
 * localized activity name and back-to-back flag. It then copies the business key and entity number
 * from the comment's task, persists the record and dispatches ENTITY_CREATED and
 * ENTITY_INITIALIZED events. calculateStep gives out the next step number per process instance.
 * findApprovalRecordByAuth may pass query results through a filter plugin found in configuration
 * or in the bill subject model.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ThirdCommentEntityManagerImpl extends AbstractEntityManager<ThirdCommentEntity>
		implements ThirdCommentEntityManager {

	protected CachedEntityMatcher<CommentEntity> commentsByTaskIdMatcher = new CommentsByTaskIdMatcher();

	public ThirdCommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public ThirdCommentEntity create() {
		return new ThirdCommentEntityImpl();
	}

	@Override
	public ThirdCommentEntity create(DynamicObject dynamicObject) {
		// Wraps an existing DynamicObject instead of starting a blank entity.
		return new ThirdCommentEntityImpl(dynamicObject);
	}

	@Override
	public String getEntityName() {
		return "wf_trdhicomment";
	}

	@Override
	public String getSelectFields() {

		// Default column list for queries. It includes sourcesystem and sourceapp, which
		// ThirdCommentEntityImpl reads from the DynamicObject; findApprovalRecordByAuth adds
		// richTextMessage to it.
		return "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,"
				+ "decisionType,groupId,backToBack,activityName,subactivityname,entityNumber,"
				+ "businessKey,ownerId,source,sourcename,bizidentifykey,"
				+ "step,usernameformatter,terminalway,assignorname,sourcesystem,sourceapp,ispublic,"
				+ "subprocessinstanceid,signature";
	}

	@Override
	public void insert(ThirdCommentEntity trdCommentEntity) {
		ILocaleString activityName = trdCommentEntity.getNodeName();
		// Model enrichment runs only when no node name is set. A caller that supplies one keeps
		// its own values, while the task-based copy below runs in every case.
		if (WfUtils.isEmpty(activityName)) {
			CommandContext commandContext = Context.getCommandContext();
			Long proinstId = trdCommentEntity.getProcessInstanceId();
			HistoricProcessInstanceEntity processInstanceEntity = commandContext
					.getHistoricProcessInstanceEntityManager().findById(proinstId);
			// If the historic process instance is not found, enrichment is skipped without error.
			if (processInstanceEntity != null) {
				Long processDefinitionId = processInstanceEntity.getProcessDefinitionId();

				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, proinstId);
				// Assumes the process model exists. If the activity is not found, element is null
				// and the activity name is left unset.
				FlowElement element = bpmnModel.getMainProcess().getFlowElement(trdCommentEntity.getActivityId(), true);
				if (element instanceof UserTask) {
					String bizIdentifyKey = ((UserTask) element).getBizIdentifyKey();
					if (WfUtils.isNotEmpty(bizIdentifyKey)) {
						trdCommentEntity.setBizIdentifyKey(bizIdentifyKey);
					}

					String resultNumber = trdCommentEntity.getResultNumber();
					String resultName = trdCommentEntity.getResultName();
					// A result name is resolved only when none was given and a result number
					// is set.
					if (WfUtils.isEmpty(resultName) && resultNumber != null) {
						List<DecisionOption> decisionOptions = element.getDecisionOptions();
						for (DecisionOption decision : decisionOptions) {
							// The match ignores case and the first one wins; for example,
							// resultNumber "consent" matches a decision numbered "Consent".
							if (resultNumber.equalsIgnoreCase(decision.getNumber())) {
								// The localized decision name is looked up with a key built from
								// the element id and decision id, with the model's decision name
								// also passed in.
								String designMultiKey = BpmnModelUtil.getDecisionNameMultiKey(element.getId(),
										decision.getId());
								ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(proinstId,
										designMultiKey, decision.getName());
								trdCommentEntity.setResultName(decisionName);
								break;
							}
						}
					}
				}

				String activityId = trdCommentEntity.getActivityId();
				// The null check on element guards only this step; activityName stays unset when
				// the activity is not in the model.
				if (WfUtils.isNotEmpty(activityId) && element != null) {
					String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
					trdCommentEntity.setActivityName(
							BpmnModelUtil.getMultiLangFieldValue(proinstId, multiKey, element.getName()));
				}

				if (element instanceof YunzhijiaTask) {
					YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) element;
					trdCommentEntity.setBackToBack(yunzhijiaTask.getBackToBackVote());
				}
			}
		}

		// When the task is found, its business key and entity number overwrite any values the
		// caller set on the comment.
		if (WfUtils.isNotEmpty(trdCommentEntity.getTaskId())) {
			TaskEntity entity = getTaskEntityManager().findById(trdCommentEntity.getTaskId());
			if (entity != null) {
				trdCommentEntity.setBusinessKey(entity.getBusinessKey());
				trdCommentEntity.setEntityNumber(entity.getEntityNumber());
			}
		}

		// Persisting happens after all enrichment so the stored row carries the derived fields,
		// and the events below fire only after the insert.
		insert(trdCommentEntity, false);

		if (getEventDispatcher().isEnabled()) {
			// processDefinitionId stays null when no execution is found for the instance; the
			// events are still dispatched with it null.
			Long processDefinitionId = null;
			Long processInstanceId = trdCommentEntity.getProcessInstanceId();
			if (trdCommentEntity.getProcessInstanceId() != null) {
				ExecutionEntity process = getExecutionEntityManager()
						.findById(trdCommentEntity.getProcessInstanceId());
				if (process != null) {
					processDefinitionId = process.getProcessDefinitionId();
				}
			}

			// processInstanceId is passed twice, in two argument positions of createEntityEvent.
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED,
					trdCommentEntity, processInstanceId, processInstanceId, processDefinitionId));
			getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED,
							trdCommentEntity, processInstanceId, processInstanceId, processDefinitionId));
		}
	}

	/**
	 * Lower bound for step numbers, so the first comment of an instance gets step 10.
	 */
	public static final int STARTSTEP = 9;

	@Override
	public int calculateStep(Long processInstanceId) {
		// Only the first row of the descending query, the highest step, is read. With no rows, 9 +
		// 1 = 10; with highest 4, max(9, 4) + 1 = 10; with highest 15, the result is 16.
		int step = STARTSTEP;
		String sql = "SELECT fstep FROM t_wf_trdhicomment WHERE fprocinstid = ? ORDER BY fstep DESC";
		try (DataSet ds = DB.queryDataSet("wf.calculateStep", DBRoute.workflow, sql, new Object[] { processInstanceId });) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				step = Math.max(step, row.getInteger("fstep"));
			}
		}
		step += 1;

		return step;
	}

	@Override
	public Class<? extends ThirdCommentEntity> getManagedEntityClass() {
		return ThirdCommentEntityImpl.class;
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy) {
		// richTextMessage is selected only here, on top of the default fields.
		List<ThirdCommentEntity> comments = findByQueryFilters(qfs, getSelectFields() + "," + "richTextMessage", orderBy);
		// A null query result is passed on as null, while an empty one becomes a new empty list.
		if (comments == null) {
			return null;
		}
		if (comments.isEmpty()) {
			return new ArrayList<>(0);
		}
		// The plugin is chosen from the first comment's entity number only; the other comments'
		// entity numbers are not checked.
		CommentEntity comment = comments.get(0);
		String entityNumber = comment.getEntityNumber();
		String plugin = fetchPlugin(entityNumber);
		if (StringUtils.isBlank(plugin)) {
			// With no plugin, the records are copied into a new list typed as CommentEntity and
			// returned unfiltered.
			return new ArrayList<>(comments);
		}
		// Whatever the plugin returns is cast to the result list without a check.
		Object o = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FILTERAPPROVALRECORDBYAUTH, plugin, comments);
		return (List<CommentEntity>)o;
	}

	private String fetchPlugin(String entityNumber) {
		// Configuration is tried first; the bill subject model is consulted only when
		// configuration gives a blank plugin.
		if (StringUtils.isBlank(entityNumber)) {
			return "";
		}
		String plugin = WfConfigurationUtil.fetchFilterApprovalRecordPlugin(entityNumber);
		if (StringUtils.isNotBlank(plugin)) {
			return plugin;
		}
		return fetchPluginByBillSubjectModel(entityNumber);
	}

	private String fetchPluginByBillSubjectModel(String entityNumber) {
		if (StringUtils.isBlank(entityNumber)) {
			return "";
		}
		QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
		// Reads one bill subject model row whose entitynumber equals the given value.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_billsubjectmodel", "id,filterapprovalrecordplg",
				qFilter.toArray());
		if (dynamicObject == null) {
			return "";
		}
		// The plugin is returned as stored; only an empty value maps to "", and the caller's
		// isBlank check handles values that are only whitespace.
		String plugin = dynamicObject.getString(ManagementConstants.FILTER_APPROVAL_RECORD_PLUGIN);
		if (StringUtils.isEmpty(plugin)) {
			return "";
		}
		return plugin;
	}

    @Override
    public void delete(Long taskId) {
        // Loads every comment for the task and deletes them one by one; when nothing matches,
        // nothing happens.
        List<ThirdCommentEntity> thirdCommentEntities =
            findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId)});
        if (null != thirdCommentEntities && !thirdCommentEntities.isEmpty()) {
            for (ThirdCommentEntity thirdCommentEntity : thirdCommentEntities) {
                delete(thirdCommentEntity, true);
            }
        }
    }

}
