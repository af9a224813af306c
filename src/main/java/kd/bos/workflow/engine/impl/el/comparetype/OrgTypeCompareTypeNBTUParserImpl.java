/*
 * Negates its parent's user-belongs-to-organisation-type check, so every parent path that yields
 * false, such as an empty string, an empty list or an unsupported left type, yields true.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 组织类型比较符【人员不属于组织类型】
 */
public class OrgTypeCompareTypeNBTUParserImpl extends OrgTypeCompareTypeBTUParserImpl {
    private static Log logger = LogFactory.getLog(OrgTypeCompareTypeNBTUParserImpl.class);

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        logger.debug("不属于组织类型比较符解析开始：参数left：" + left + "，right：" + right);
        return !super.parser(left, right, converter);
    }
}
