/*
 * Records base-data references for a process definition and scheme in three steps: references
 * found in the scheme's BPMN JSON filter entries, then the process start-up conditions, then the
 * scheme start-up conditions.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 初始化基础资料引用记录
 *
 */
public class InitBaseDataRefRecordCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = -1954011008745008968L;
	
	private Long proDefId;
	private Long schemeId;
	
	public InitBaseDataRefRecordCmd(Long proDefId,Long schemeId){
		this.proDefId = proDefId;
		this.schemeId = schemeId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// The scheme's model JSON is fetched by running GetConfigSchemeBpmnJsonStringCmd directly
		// inside this command context, passing null as its second argument.
		String modelJson = new GetConfigSchemeBpmnJsonStringCmd(schemeId,null).execute(commandContext);
		BpmnModelUtil.recordBaseDataRef(modelJson, proDefId, schemeId);//过滤器子表
		BaseDataHelper.recordProcStartUpCondForInit(proDefId);//流程基础资料配置
		BaseDataHelper.recordSchemeStartUpCondForInit(proDefId, schemeId);//方案基础资料配置

		return null;
	}

}
