/*
 * Removes the two pre-computation entries from a variables map, copying only when at least one of
 * them is present.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class VariablesUtil{

    private VariablesUtil(){

    }

    /**
     * Returns the variables without the pre-computation context entries; the original map if none are present.
     */
    public static Map<String, Object> initVaribles(Map<String, Object> variables){
        // A null map throws here; in the fast path the same instance is returned, so later changes
        // to the result also change the input.
        if((!variables.containsKey(VariableConstants.PERCOMPUTATION_VARIABLE) && !variables.containsKey(VariableConstants.PERCOMPUTATION_CNODE))){
            return variables;
        }
        // The input map is never modified. For example, {a=1, PERCOMPUTATION_VARIABLE=x} gives a
        // new map {a=1}.
        Map<String, Object> newVariables = new HashMap<String, Object>(variables.size());
        Iterator<Entry<String, Object>> iter = variables.entrySet().iterator();
        while(iter.hasNext()){
            Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            // Both keys are skipped, so neither survives even when only one of them triggered the
            // copy.
            if(VariableConstants.PERCOMPUTATION_VARIABLE.equals(key) || VariableConstants.PERCOMPUTATION_CNODE.equals(key)){
                continue;
            }
            newVariables.put(key, entry.getValue());
        }
        return newVariables;
    }

}
