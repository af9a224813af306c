/*
 * Returns true as soon as any left value, as a string, appears among the right values, e.g. left
 * "a,b" with right "b,c"; no match or an empty left gives false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

public class AnyBelongCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<String> leftList = transforStrList(left);
        List<String> rightList = transforStrList(right);
        for (String v : leftList) {
            // Matching is exact, with no trimming, so "a" does not match the item " a" from "x,
            // a".
            if (rightList.contains(v)) {
                return true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
