/*
 * Returns the negation of WfRoleCompareTypeParserImpl's result for the same operands after logging
 * them; any exception from the parent check propagates unchanged.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WfNotRoleCompareTypeParserImpl extends WfRoleCompareTypeParserImpl {
    private static Log logger = LogFactory.getLog(WfNotRoleCompareTypeParserImpl.class);

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        logger.debug("不属于工作流角色比较符解析开始：参数left：" + left + "，right：" + right);
        return !super.parser(left, right, converter);
    }
}
