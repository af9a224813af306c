/*
 * Returns true when every right value, compared as a string, is present in the left values: left
 * "a,b,c" with right "a,c" gives true, and an empty right list gives false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

public class ContainAllCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<String> leftList = transforStrList(left);
        List<String> rightList = transforStrList(right);
        for (String v : rightList) {
            if (!leftList.contains(v)) {
                return false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
