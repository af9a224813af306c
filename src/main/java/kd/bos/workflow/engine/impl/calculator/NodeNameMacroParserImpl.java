/*
 * Returns the configured name of a node, looked up in the process of the execution's definition
 * and instance; the macro is the node id followed by "NodeName". It returns "" when the process
 * has no such node.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * <p>
 * 节点名称。<br>
 * </p>
 * <p>
 * see also {@linkplain DefaultMacroParserImpl}。
 * </p>
 */
// '''N2'''NodeName
public class NodeNameMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    // 初始化时，获取到宏变量，后续不再更改。
    public NodeNameMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // For example, "UserTask2NodeName" loses its 8-character suffix, giving "UserTask2".
        String activityId = macro.substring(0, macro.length() - "NodeName".length());
        // 取节点配置
        kd.bos.workflow.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        FlowElement flowElement = process.getFlowElement(activityId);
        if (flowElement == null) {
            return "";
        }
        return flowElement.getName();
    }

}
