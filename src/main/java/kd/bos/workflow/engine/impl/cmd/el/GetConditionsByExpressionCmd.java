/*
 * Turns an EL expression string into a list of condition maps. The engine's expression manager
 * parses the string into a tree, and ConditionsConversion walks the first child of that tree. The
 * walk fills the result list and uses two working deques for its state along the way.
 */
package kd.bos.workflow.engine.impl.cmd.el;

import de.odysseus.el.ConditionsConversion;
import de.odysseus.el.tree.ExpressionNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetConditionsByExpressionCmd implements Command<List<Map<String,Object>>> {

    private String expression;

    public GetConditionsByExpressionCmd(String expression){
        this.expression = expression;
    }

    @Override
    public List<Map<String,Object>> execute(CommandContext commandContext) {
        // When WfUtils.isEmpty reports the expression empty, an immutable empty list comes back,
        // so callers must not add to the result.
        if(WfUtils.isEmpty(expression)){
            return Collections.emptyList();
        }
        ExpressionNode node = commandContext.getProcessEngineConfiguration().getExpressionManager().createExpressionNode(expression);
        // Both deques are created fresh on each call, so no state carries over between executions.
        LinkedList<String> leftbracketDeque = new LinkedList<>();
        LinkedList<String> logaicDeque = new LinkedList<>();
        List<Map<String,Object>> conditions = new ArrayList<>();
        ConditionsConversion.createConditionItem(node.getChild(0),leftbracketDeque, logaicDeque, conditions );
        return conditions;
    }
}
