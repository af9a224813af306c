/*
 * Returns the page attribute configuration for one node from one of two sources. With no business
 * key it reads stored config records; with one it reads the UserTask's BillSetting in the BPMN
 * model. The three-argument constructor leaves businessKey null, so it always reads stored
 * records.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取页面属性界面配置
 */
public class GetPageAttrCfgCmd implements Command<Object> {

	private Long procdefId;
	private String actId;
	private String pageNumber;

	/**
	 * Used only to choose the source in execute.
	 */
	private String businessKey;

	/**
	 * Chooses the PC configuration when true and the mobile one when false, on the BPMN model path
	 * only.
	 */
	private Boolean pcShow;

	/**
	 * Used on the BPMN path with procdefId when ProcessDefinitionUtil resolves the model.
	 */
	private Long procInstanceId;

	public GetPageAttrCfgCmd(Long procdefId, String actId, String pageNumber) {
		this.procdefId = procdefId;
		this.actId = actId;
		this.pageNumber = pageNumber;
	}

	public GetPageAttrCfgCmd(String businessKey,Long procdefId, Long procInstanceId, String actId, String pageNumber,Boolean isPcShow) {
		this(procdefId,actId,pageNumber);
		this.businessKey=businessKey;
		this.pcShow=isPcShow;
		this.procInstanceId=procInstanceId;
	}

	@Override
	public Object execute(CommandContext commandContext) {

		if(WfUtils.isEmpty(businessKey))
			return getPageAttrConfigFromDB(commandContext);

		return getPageAttrConfigFromBpmnModel(commandContext);
	}

	@Deprecated
	private List<BillPageAttributeConfigEntity> compatable(CommandContext commandContext) {
		return null;
	}

	/**
	 * Looks up the stored records by process definition, activity id and page number, passing true
	 * as the final flag.
	 */
	private Object getPageAttrConfigFromDB(CommandContext commandContext) {
		return commandContext.getBillPageAttributeConfigEntityManager().findEntitysByProcdefidAndTaskdefid(procdefId,
				actId, pageNumber, true);
	}
	
	/**
	 * Each missing link returns an empty list: both ids null, no model, no node for actId, or no
	 * BillSetting. The return type is Object because a found configuration is returned as
	 * BillSetting holds it.
	 */
	private Object getPageAttrConfigFromBpmnModel(CommandContext commandContext) {

		// At least one of the two ids is needed to resolve the model.
		if(procdefId==null && procInstanceId==null){
			return new ArrayList<>();
		}

		BpmnModel bpmnModel= ProcessDefinitionUtil.getBpmnModel(procdefId, procInstanceId);

		if(null==bpmnModel)
			return new ArrayList<>();

		UserTask currentNode = (UserTask) bpmnModel.getFlowElement(actId);
		if(null==currentNode)
			return new ArrayList<>();

		BillSetting billSetting = currentNode.getBillSetting();

		if(billSetting==null)
			return new ArrayList<>();

		Object configs=null;
		// The "Model" getter wins; the plain config getter is read only when that returns null,
		// with the same order used for mobile.
		if(pcShow){
			configs=billSetting.getPageAttrConfigModel();
			if(null==configs){
				configs=billSetting.getPageAttrConfig();
			}
		}else{
			configs=billSetting.getMobilePageAttrConfigModel();
			if(null==configs){
				configs=billSetting.getMobilePageAttrConfig();
			}
		}

		return configs;
	}
}
