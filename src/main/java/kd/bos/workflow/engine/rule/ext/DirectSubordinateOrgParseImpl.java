/*
 * Resolves organizations to their direct subordinates through OrgServiceHelper and returns the ids
 * joined by commas, or an empty string for an empty input list.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 直属下级组织解析
 */
public class DirectSubordinateOrgParseImpl extends AbstractOrgParseImpl {

    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        StringJoiner sj = new StringJoiner(COMMA);
        if (WfUtils.isNotEmptyForCollection(orgIds)) {
            List<Long> orgs = OrgServiceHelper.getSubordinateOrgs(orgIds);
            orgs.stream().filter(WfUtils::isNotEmpty).forEach(org -> sj.add(org.toString()));
        }
        return sj.toString();
    }
}
