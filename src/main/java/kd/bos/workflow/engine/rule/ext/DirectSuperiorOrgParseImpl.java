/*
 * Resolves organizations to their direct superior in the given view schema and returns the
 * superior ids joined by commas.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 直属上级组织解析
 */
public class DirectSuperiorOrgParseImpl extends AbstractOrgParseImpl {

    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        StringJoiner sj = new StringJoiner(COMMA);
        if (WfUtils.isNotEmptyForCollection(orgIds)) {
            Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg(viewSchemaNumber, orgIds);
            // Empty superiors are filtered out; two inputs that share a superior list it twice.
            directSuperiorOrg.values().stream().filter(WfUtils::isNotEmpty).forEach(org -> sj.add(org.toString()));
        }
        return sj.toString();
    }
}
