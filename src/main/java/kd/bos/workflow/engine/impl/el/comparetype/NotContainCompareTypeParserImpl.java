package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

/**
 * True when some right string is missing from the left list; an empty right list yields false.
 */
public class NotContainCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<String> leftList = transforStrList(left);
        List<String> rightList = transforStrList(right);
        for (String v : rightList) {
            if (!leftList.contains(v)) {
                return true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
