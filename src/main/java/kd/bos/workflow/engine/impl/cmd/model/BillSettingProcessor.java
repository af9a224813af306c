/*
 * Stores and restores the bill (form) settings of a task node when a deployed process is adjusted
 * dynamically. The procDefId variant of process writes the node's PC and mobile page attribute
 * configs and one dyn info row. The scheme variant reads the scheme's JSON patch. If the patch
 * touches this audit node's submit or reject operation, it queues an update of the
 * validate-operation column on the matching task rows. updateBpmnModel goes the other way: it
 * rebuilds a BillSetting from each stored dyn info row and its looked-up page configs, then writes
 * it and the subject back onto the flow element.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillDynInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 交易环节属性配置的处理器
 * 
 */
public class BillSettingProcessor extends AbstractProcessor {

	/**
	 * Property path that updateBpmnModel uses to put the stored subject JSON back onto the flow
	 * element.
	 */
	private static final String SUBJECT_PROPERTY = "subject.customSubject";

	/**
	 * 单据相关属性配置项
	 */
    private static final String BILLSETTING_PROPERTY ="billSetting";

	/**
	 * 模板配置项
	 * %s: 环节ID
	 */
	private static final String OPERATIONWHENSUBMIT = "/childShapes/[resourceId:%s]/properties/billSetting/operationWhenSubmit";

	/**
	 * 模板配置项
	 * %s: 环节ID
	 */
	private static final String OPERATIONWHENREJECT = "/childShapes/[resourceId:%s]/properties/billSetting/operationWhenReject";

	/**
	 * No-op: bill settings are only stored against a process definition or a scheme, never against
	 * a bare model id.
	 */
	@Override
	public void process(ModelProcessorContext context, Long modelId, DynamicModelPartial partial) {
	}

	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial dynPartial, Long procDefId) {
		// Any failure here, such as an element that is not a UserTask or a node with no bill
		// setting, is caught below and rethrown as a save-error KDException carrying the original
		// message.
		try {
			// 获取命令上下文
			CommandContext commandContext = Context.getCommandContext();
			// 获取当前点FlowElement
			UserTask flowElement = (UserTask) dynPartial.getFlowElement();
			BillSetting billSetting = flowElement.getBillSetting();
			List<BillPageAttributeConfigEntity> list = billSetting.getPageAttrConfig();
			List<BillPageAttributeConfigEntity> mobileList = billSetting.getMobilePageAttrConfig();
			// The user id comes from the current request and the time from the engine clock;
			// saveDynInfo stamps both into the creator and modifier fields.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
			// The same routine runs twice: once with the PC form key and once with the mobile form
			// key, and that key becomes each config's page number; a null or empty list inserts
			// nothing.
			savePageAttributeConfig(commandContext, flowElement, procDefId, list, userId, date, flowElement.getBillSetting().getFormKey());
			savePageAttributeConfig(commandContext, flowElement, procDefId, mobileList, userId, date, flowElement.getBillSetting().getMobilFormKey());
			saveDynInfo(commandContext, flowElement, procDefId, userId, date);
		} catch (Exception e) {
			// The original exception is not kept as the cause; only its message is passed as the
			// error argument.
			throw new KDException(WFErrorCode.saveBillPageAttributeConfigError(), new Object[]{e.getMessage()});
		}
	}
	
	/**
	 * Only reacts when the scheme's JSON patch mentions this audit node's submit or reject
	 * operation. In that case it queues an UPDATE that copies the node's current operations onto
	 * the matching task rows.
	 */
	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial partial, Long procDefId, Long schemeId) {
        // Submit and reject operations exist only on audit tasks, so every other element type is
        // ignored.
        if (!BpmnModelUtil.instanceofAuditTask(partial.getFlowElement().getType())) {
            return;
        }

        CommandContext commandContext = Context.getCommandContext();

        DynamicConfigSchemeEntity entity = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);

    	// If the scheme is missing or has no JSON patch id, nothing can have changed, so nothing
    	// is updated.
    	if (entity == null || !WfUtils.isNotEmpty(entity.getJsonPatchId())) {
    		return;
    	}

    	// The resource row holds the raw patch text under the scheme's patch id.
    	ResourceEntity rs = commandContext.getResourceEntityManager().findById(entity.getJsonPatchId());
        if (rs == null || rs.getData() == null) {
			return;
		}

		// The node id fills the template. For id "audit1" this gives
		// "/childShapes/[resourceId:audit1]/properties/billSetting/operationWhenSubmit".
		String opWhenSubmit = String.format(OPERATIONWHENSUBMIT, partial.getFlowElement().getId());
		String opWhenReject = String.format(OPERATIONWHENREJECT, partial.getFlowElement().getId());

		String patch = rs.getData();
		// This is a plain substring test on the patch text, with no JSON parsing; a match on
		// either path is enough to trigger the update.
		if (patch.indexOf(opWhenSubmit) > -1 || patch.indexOf(opWhenReject) > -1) {
            AuditTask auditTask = (AuditTask)partial.getFlowElement();
            BillSetting billSetting = auditTask.getBillSetting();
            // An audit task without a bill setting has no operations to copy.
            if (billSetting == null) {
                return;
            }
            
            String operationWhenSubmit = billSetting.getOperationWhenSubmit();
            String operationWhenReject = billSetting.getOperationWhenReject();

            StringBuilder sb = new StringBuilder();
            sb.append(operationWhenSubmit).append(",").append(operationWhenReject);
            // The two operations are joined with a comma. For example, submit "a" and reject "b"
            // give "a,b", and submit "a" with reject "" gives "a,". Only when the joined text is
            // exactly "," is a single space stored instead.
            String validateOperation = ",".equalsIgnoreCase(sb.toString()) ? " " : sb.toString();

            //满足逻辑，更新动态数据
            String sql = "UPDATE T_WF_TASK SET FVALIDATEOPERATION = ? WHERE FID=? ";
            // Selects the ids of tasks defined by this node whose process-instance id matches an
            // execution flagged FISSCOPE '1' and bound to this scheme.
            String qSql = "SELECT a.FID FROM T_wf_task a,t_wf_execution b where b.FISSCOPE = '1' and b.FSCHEMEID = ? and b.fid=a.FPROCINSTID and a.FTASKDEFID = ?";
            // Each row becomes one parameter pair in the UPDATE's order: the validate operation
            // first, then the task FID.
            List<Object[]> params = DB.query(DBRoute.workflow, qSql, new Object[] {schemeId, auditTask.getId()}, new ResultSetHandler<List<Object[]>>(){
                @Override
                public List<Object[]> handle(ResultSet rs) throws Exception {
                    List<Object[]> ids = new ArrayList<>();
                    try {
                        while (rs.next()) {
                            ids.add(new Object[] {validateOperation, rs.getLong("FID")});
                        }
                        return ids;
                    } catch (SQLException e) {
                        // SQL errors while reading rows are wrapped as a KDException with the BOS
                        // SQL error code.
                        throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
                    }
                }
            });
            // The UPDATE is not run here; it is added to the task entity manager's batch SQL list
            // together with all collected parameter pairs.
            commandContext.getTaskEntityManager().addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(2000)));
        }
    }
	
	/**
	 * 保存页面属性配置
	 * 
	 * @param commandContext
	 * @param flowElement
	 * @param procDefId
	 * @param list
	 * @param userId
	 * @param date
	 * @param pageNumber
	 *            表达流程某环节绑定单据的编码、手机表单的编码
	 */
	private void savePageAttributeConfig(CommandContext commandContext, UserTask flowElement, Long procDefId, List<BillPageAttributeConfigEntity> list, Long userId, Date date, String pageNumber) {
		// Null or empty lists insert nothing.
		if (null == list || list.isEmpty()) {
			return;
		}
		for (BillPageAttributeConfigEntity entity : list) {
			// Each config object is changed in place before insert, so the caller's BillSetting
			// list also ends up carrying the entity number, page number, definition id, task key
			// and name.
			entity.setNumber(flowElement.getEntityNumber());
			//页面编码
			entity.setPagenumber(pageNumber);
			//流程定义ID
			entity.setProcessdefinitionid(procDefId);
			//流程任务节点标识
			entity.setTaskdefinitionkey(flowElement.getId());
			//绑定单据名称
			entity.setName(flowElement.getEntityName());
			commandContext.getBillPageAttributeConfigEntityManager().insert(entity);
		}
	}

	/**
	 * 保存单据相关配置信息
	 * 
	 * @param commandContext
	 * @param flowElement
	 * @param procDefId
	 * @param userId
	 * @param date
	 */
	private void saveDynInfo(CommandContext commandContext, UserTask flowElement, Long procDefId, Long userId, Date date) {
		// Exactly one dyn info row is inserted per call, keyed by process definition id and
		// activity id.
		BillDynInfoEntity billDynInfoEntity = new BillDynInfoEntityImpl();
		//流程定义Id
		billDynInfoEntity.setProcessDefinitionId(procDefId);
		//流程任务节点标识
		billDynInfoEntity.setActivityId(flowElement.getId());
		// Without a bill setting, only the ids, the subject and the creator/modifier stamps are
		// filled.
		if (null != flowElement.getBillSetting()) {
			//绑定单据表单标识
			billDynInfoEntity.setFormkey(flowElement.getBillSetting().getFormKey());
			//绑定的手机单据表单标识
			billDynInfoEntity.setMobileFormkey(flowElement.getBillSetting().getMobilFormKey());
			//保存时操作
			billDynInfoEntity.setOperationWhenSave(flowElement.getBillSetting().getOperationWhenSave());
			//单据字段是否受此环节影响
			billDynInfoEntity.setFieldModified(flowElement.getBillSetting().isFieldModified());
		}
		// The subject list is stored as one JSON string; a null or empty list leaves the subject
		// unset.
		if (null != flowElement.getSubject()  && !flowElement.getSubject().isEmpty()) {
			List<BillSubjectModel> subjects = flowElement.getSubject();
			String subjectsJsonString = SerializationUtils.toJsonString(subjects);
			//业务主题
			billDynInfoEntity.setSubject(subjectsJsonString);
		}
		//创建人
		billDynInfoEntity.setCreatorId(userId);
		//创建日期
		billDynInfoEntity.setCreateDate(date);
		//修改人
		billDynInfoEntity.setModifierId(userId);
		//修改时间
		billDynInfoEntity.setModifyDate(date);
		commandContext.getBillDynInfoEntityManager().insert(billDynInfoEntity);
	}
	
	/**
	 * Every entity is cast to BillDynInfoEntity, so the list must hold only dyn info rows. Each
	 * row yields a fresh BillSetting plus its subject, and both are written onto the element with
	 * the row's activity id.
	 */
	@Override
	public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
		BillDynInfoEntity billDynInfo = null;
		BillSetting billSetting = null;
		FlowElement flowElement = null;
		for (AbstractEntity entity : entities) {
			billDynInfo = (BillDynInfoEntity) entity;
			//构建处理用BillSetting对象
			billSetting = returnBillSetting(billDynInfo);
			// The element is resolved from the activity id saved by saveDynInfo.
			flowElement = bpmnModel.getFlowElement(billDynInfo.getActivityId());
			//更新billSetting到主体模型model
			updateBpmnModelProperty(flowElement, BILLSETTING_PROPERTY, billSetting);
			//更新subject到主体模型model
			updateBpmnModelProperty(flowElement, SUBJECT_PROPERTY, billDynInfo.getSubject());
		}
	}

	/**
	 * This entity number and the process-definition field are what this processor reports;
	 * updateBpmnModel expects rows of this kind.
	 */
	@Override
	public String getEntityNumber() {
		return "wf_billdyninfomodel";
	}

	@Override
	public String getProcessDefinitionField() {
		return "processDefinitionId";
	}

	/**
	 * 根据流程定义Id、业务环节标识、绑定单据表单标识来查询流程在相应环节上的绑定表单的显示属性配置
	 * 
	 * @param processDefinitionId
	 *            流程定义Id
	 * @param activityId
	 *            流程任务节点标识
	 * @param pageNumber
	 *            绑定单据表单的标识
	 * @return List<BillPageAttributeConfigEntity> 流程某环节绑定单据表单的显示属性配置
	 */
	private List<BillPageAttributeConfigEntity> findBillPageAttrConfigsByCondition(Long processDefinitionId, String activityId, String pageNumber) {
		// A null definition id returns an empty, modifiable list without querying.
		if (processDefinitionId == null) {
			return new ArrayList<>();
		}
		// The filters match on process definition, task key and, when given, the page number,
		// which is the form key that savePageAttributeConfig stored.
		QFilter filter1 = new QFilter("processDefinitionId", "=", processDefinitionId);
		QFilter filter2 = new QFilter("taskdefinitionkey", "=", activityId);
		QFilter filter3 = null;

		// Without a page number, the third slot of the filter array stays null.
		if (null != pageNumber) {
			filter3 = new QFilter(ManagementConstants.PAGENUMBER, "=", pageNumber);
		}

		QFilter[] filters = { filter1, filter2, filter3 };
		return getRepositoryService().findEntitiesByFilters("wf_billpageattrcfgmodel", filters);
	}

	/**
	 * 基于当前环节实体本身，构建一个用于形成流程模型model的BillSetting对象
	 * 
	 * @param billDynInfo
	 * @return
	 */
	private BillSetting returnBillSetting(BillDynInfoEntity billDynInfo) {
		// Restores the fields saveDynInfo persisted. The PC and mobile page configs are queried
		// separately, using the form key and the mobile form key as page numbers.
		BillSetting billSetting = new BillSetting();
		Long processDefinitionId = billDynInfo.getProcessDefinitionId();
		String activityId = billDynInfo.getActivityId();
		//业务环节绑定表单属性配置
		billSetting.setPageAttrConfig(findBillPageAttrConfigsByCondition(processDefinitionId, activityId, billDynInfo.getFormkey()));
		//业务环节绑定移动端表单属性配置
		billSetting.setMobilePageAttrConfig(findBillPageAttrConfigsByCondition(processDefinitionId, activityId, billDynInfo.getMobileFormkey()));
		//单据字段是否受此环节的影响
		billSetting.setFieldModified(billDynInfo.isFieldModified());
		//保存时操作
		billSetting.setOperationWhenSave(billDynInfo.getOperationWhenSave());
		//业务环节绑定表单
		billSetting.setFormKey(billDynInfo.getFormkey());
		//业务环节绑定移动端表单
		billSetting.setMobilFormKey(billDynInfo.getMobileFormkey());
		return billSetting;
	}
	
	/**
	 * 获取仓库服务
	 * 
	 * @return
	 */
	private RepositoryService getRepositoryService() {
		// The repository service is fetched from the workflow service on each call.
		return WfUtils.getWfService().getRepositoryService();
	}
	
}
