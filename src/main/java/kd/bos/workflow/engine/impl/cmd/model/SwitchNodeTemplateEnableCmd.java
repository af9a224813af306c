/*
 * Enables or disables node templates by number and returns a localized result message instead of
 * throwing. It loads the templates whose number is in the list, sets each enable flag to 1 or 0,
 * and saves it. For each template it then writes an enable or disable log entry and clears the
 * cached expanded data for its stencil type. An exception stops the loop, is logged as a warning
 * and produces a failure message that includes the exception message.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityConstants;

public class SwitchNodeTemplateEnableCmd implements Command<String> ,Serializable {

    private transient Log log = LogFactory.getLog(this.getClass());
    private  static final long serialVersionUID =-5626658584118219990L;

    // 节点模板编码
    private List<String> nodeTemplateNumbers = new ArrayList<String>();
    private Boolean isEnabled;

    public SwitchNodeTemplateEnableCmd(List<String> nodeTemplateNumbers, Boolean isEnabled) {
        this.nodeTemplateNumbers = nodeTemplateNumbers;
        this.isEnabled = isEnabled;
    }

    @Override
    public String execute(CommandContext commandContext) {
    	// The localized verb is computed before the try block so both the success and the failure
    	// message can use it.
    	String enableOrDisable = isEnabled
    			? ResManager.loadKDString("启用", "SwitchNodeTemplateEnableCmd_1", "bos-wf-engine", new Object[0])
    					: ResManager.loadKDString("禁用", "SwitchNodeTemplateEnableCmd_2", "bos-wf-engine", new Object[0]);
        try {
			NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
			log.debug(String.format("nodeTemplate's numbers are %s", nodeTemplateNumbers));
			// 根据编码获得nodeTemplate实体集合
			QFilter[] filters = new QFilter[]{new QFilter("number", "in", nodeTemplateNumbers)};
			List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
			for (NodeTemplateEntity nodeTemplate : nodeTemplates) {
				// 启用或禁用
				String enableValue = (isEnabled == true) ? "1" : "0";
				nodeTemplate.setEnable(enableValue);
				nodeTemplateEntityManager.update(nodeTemplate);

                String operationValue = (isEnabled == true) ? NodeTemplateLogEntityConstants.OPERATION_ABLED : NodeTemplateLogEntityConstants.OPERATION_DISABLED;
                // The log entry is written through AddNodeTemplateLogCmd in the same command
                // context, with a null first argument.
                AddNodeTemplateLogCmd addNodeTemplateLogCmd = new AddNodeTemplateLogCmd(null, nodeTemplate, operationValue);
                addNodeTemplateLogCmd.execute(commandContext);
                // 清除自身缓存项
                WfCacheHelper.removeNodeTemplateExpendData(nodeTemplate.getStencilType());
			}
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
			// The failure text combines the verb with the exception message as its reason.
			return String.format(ResManager.loadKDString("%1s失败，原因：%2s。", "SwitchNodeTemplateEnableCmd_3", "bos-wf-engine", new Object[0]), enableOrDisable, e.getMessage());
		}

		// Success is reported even when no number matched a template.
		return String.format(ResManager.loadKDString("%s成功。", "SwitchNodeTemplateEnableCmd_4", "bos-wf-engine", new Object[0]), enableOrDisable);
    }
}
