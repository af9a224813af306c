/*
 * Lists, for each child configuration scheme of a given scheme, the decision option numbers that
 * the child's own JSON resource holds for one item. execute queries the children by parent scheme
 * id and parses each child's resource data. getConditionPatchNode then finds the shape in the
 * top-level "childShapes" array whose "resourceId" equals the item id. getDecisionOptionNumbers
 * appends the lower-cased numbers of that shape's decision options to the list it is given. The
 * result maps "name[number]" of each child to that list.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetChildrenSchemesDecisionsCmd implements Command<Map<String, List<String>>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long schemeId;
    private String itemId;

    public GetChildrenSchemesDecisionsCmd(Long schemeId, String itemId) {
        this.schemeId = schemeId;
        this.itemId = itemId;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        Map<String, List<String>> result = null;
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();

        QFilter[] filters = { new QFilter(ManagementConstants.PARENTSCHEMEID, "=", this.schemeId) };
        List<DynamicConfigSchemeEntity> childrenSchemes =
            commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(filters);
        if (childrenSchemes == null || childrenSchemes.isEmpty()) {
            // With no child schemes the caller gets a new empty map rather than null, so it can
            // iterate without a check.
            return new HashMap<String, List<String>>();
        }
        ResourceEntity resource = null;
        String data = null;

        // The capacity is the child count, but children skipped below leave fewer entries than
        // that.
        result = new HashMap<String, List<String>>(childrenSchemes.size());
        for (DynamicConfigSchemeEntity entity : childrenSchemes) {
            resource = resourceManager.findById(entity.getJsonResourceId());
            data = resource.getData();
            // A child whose resource data is empty contributes no entry at all.
            if (WfUtils.isEmpty(data)) {
                continue;
            }
            JSONObject node = JSON.parseObject(data);
            List<String> numberList = getConditionPatchNode(node, this.itemId);
            // Null comes back only when "childShapes" is missing or empty; a child whose shapes do
            // not include the item still gets an entry, with an empty list.
            if (numberList == null) {
                continue;
            }

            // A child named "Branch A" with number "S01" gets the key "Branch A[S01]"; two
            // children with the same name and number share one key, and the later one overwrites
            // the earlier.
            result.put(String.format("%s[%s]", entity.getName(), entity.getNumber()), numberList);
        }
        return result;
    }

    /**
     * Returns null when there are no shapes, otherwise a list that may be empty, either because no
     * shape matches the item id or because the matching shape has no usable options.
     */
    private List<String> getConditionPatchNode(JSONObject node, String itemId) {
        JSONArray childShapes = node.getJSONArray("childShapes");
        if (childShapes == null || childShapes.isEmpty()) {
            return null;
        }
        List<String> resultList = new ArrayList<String>();
        JSONObject child;
        for (int i = 0; i < childShapes.size(); i++) {
            child = childShapes.getJSONObject(i);
            if (itemId.equals(child.getString("resourceId"))) {
                JSONArray decisionOptions = (JSONArray)BpmnModelUtil.getProperty(child, "properties.decisionOptions");
                this.getDecisionOptionNumbers(resultList, decisionOptions);
                // Only the first shape with a matching resourceId is read.
                break;
            }
        }
        return resultList;
    }

    /**
     * Fills the caller's list in place and adds nothing when the options array is null or empty.
     */
    private void getDecisionOptionNumbers(List<String> resultList, JSONArray decisionOptions) {
        if (decisionOptions == null || decisionOptions.isEmpty()) {
            return;
        }
        JSONObject decisionOption;
        String number;
        for (int j = 0; j < decisionOptions.size(); j++) {
            decisionOption = decisionOptions.getJSONObject(j);
            number = decisionOption.getString("number");
            // Options whose "_independent_" flag is true are skipped, as are options whose number
            // is empty; getBooleanValue reads a missing flag as false, so such options are kept.
            if (decisionOption.getBooleanValue("_independent_") || WfUtils.isEmpty(number)) {
                continue;
            }
            // Numbers are stored lower-cased, so "AGREE" is returned as "agree".
            resultList.add(number.toLowerCase());
        }
    }

}
