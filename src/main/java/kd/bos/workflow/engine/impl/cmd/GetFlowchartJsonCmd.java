/*
 * Builds the flowchart JSON for the most recent historic process instance of a business key,
 * optionally limited to one process definition. The instance's definition, scheme and id select
 * the BPMN model, which is serialized to graph JSON; for no-code flows that JSON is then converted
 * to the no-code format. Null is returned when no instance or no model is found.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class GetFlowchartJsonCmd implements Command<String> {

	private String businessKey;
	private Long procDefId;

	public GetFlowchartJsonCmd(String businessKey, Long procDefId) {
		this.businessKey = businessKey;
		this.procDefId = procDefId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		QFilter filter = new QFilter("businessKey", "=", businessKey);
		// Without a definition id, instances of every definition for the business key are
		// considered.
		if (WfUtils.isNotEmpty(procDefId)) {
			filter.and(new QFilter("processDefinitionId", "=", procDefId));
		}

		String fields = String.format("%s,%s,%s", "id", "processDefinitionId", "schemeId");
		// Only the three fields needed to locate the model are loaded, and descending id order
		// puts the newest instance first.
		List<HistoricProcessInstanceEntity> procInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { filter }, fields, "id desc");

		if (procInsts.isEmpty()) {
			return null;
		}

		HistoricProcessInstanceEntity procInst = procInsts.get(0);
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(),
				procInst.getSchemeId(), procInst.getId());
		if (bpmnModel == null) {
			return null;
		}

		String json = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		// The process type of the main process decides the output format; any other type keeps the
		// graph JSON unchanged.
		if (ModelType.NoCodeFlow.name().equals(bpmnModel.getMainProcess().getProcessType())) {
			// 转换为低代码流程json格式
			JSONObject noCodeJson = NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(JSONObject.parseObject(json));
			json = noCodeJson.toJSONString();
		}
		return json;
	}

}
