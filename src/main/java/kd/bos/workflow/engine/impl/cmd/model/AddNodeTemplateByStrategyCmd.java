/*
 * Dispatches node template creation by development type. The copy type runs AddNodeTemplateCopyCmd
 * with the information map, the "expend" type runs AddNodeTemplateExtendCmd with the entity, and
 * the add-new type or any other value does nothing. Any exception is caught and its message
 * returned instead of thrown, so a null result means either success or no action.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants;

/**
 * 根据开发方式执行不同的新建节点模板方式的命令类。
 */
public class AddNodeTemplateByStrategyCmd implements Command<String> {
    private Log logger = LogFactory.getLog(ProcessCagetoryNameUpdateCmd.class);
    private String developmentType;
    private Map<String, Object> nodeInformationMap;
    private NodeTemplateEntity nodeTemplateEntity;

    /**
     * Fills only the map, so the extend branch would receive a null entity when this constructor
     * is used.
     */
    public AddNodeTemplateByStrategyCmd(String developmentType, Map<String, Object> nodeInformationMap) {
        this.developmentType = developmentType;
        this.nodeInformationMap = nodeInformationMap;
    }

    /**
     * Fills only the entity, so the copy branch would receive a null map when this constructor is
     * used.
     */
    public AddNodeTemplateByStrategyCmd(String developmentType, NodeTemplateEntity nodeTemplateEntity) {
        this.developmentType = developmentType;
        this.nodeTemplateEntity = nodeTemplateEntity;
    }

    @Override
    public String execute(CommandContext commandContext) {
        try {
            // A null development type makes the String switch throw NullPointerException; it is
            // caught below and turned into a returned message.
            switch (developmentType) {
                case NodeTemplateEntityConstants.DEVELOPMENTTYPE_COPY:
                    logger.debug(String.format("developmentType is %s", "copy"));
                    // 以副本的方式新建节点模板
                    new AddNodeTemplateCopyCmd(nodeInformationMap).execute(commandContext);
                    break;
                case NodeTemplateEntityConstants.DEVELOPMENTTYPE_EXPEND:
                    logger.debug(String.format("developmentType is %s", "expend"));
                    // 以扩展的方式新建节点模板
                    new AddNodeTemplateExtendCmd(nodeTemplateEntity).execute(commandContext);
                    break;
                case NodeTemplateEntityConstants.DEVELOPMENTTYPE_ADDNEW:
                default:
                    break;
            }
            return null;
        } catch (Exception e) {
            // The full stack trace is logged at warn level, and the caller gets only the
            // exception's message and must check the return value to detect failure.
            logger.warn("AddNodeTemplateByStrategyCmd has error :" + WfUtils.getExceptionStacktrace(e));
            return e.getMessage();
        }
    }

}
