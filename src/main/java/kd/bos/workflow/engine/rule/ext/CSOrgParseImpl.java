/*
 * Resolves organizations to all of their subordinates in the control organization tree and returns
 * them as one comma-separated id string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 管控组织树解析
 *
 */
public class CSOrgParseImpl extends AbstractOrgParseImpl {

    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        StringJoiner sj = new StringJoiner(COMMA);
        if (WfUtils.isNotEmptyForCollection(orgIds)) {
            List<Long> op = OrgServiceHelper.getAllSubordinateOrgs(orgIds, false);
            // Empty ids in the service result are filtered out; an empty input list yields an
            // empty string.
            op.stream().filter(WfUtils::isNotEmpty).forEach(org -> sj.add(org.toString()));
        }
        return sj.toString();
    }

    /**
     * 获取管控组织树向下结构的所有业务组织
     *
     * @param orgId
     * @return
     */
    @Deprecated
    public String getCSOrgIdsByOrgId(Long orgId) {

        String orgIds = "";
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        // Each id is prefixed with a comma and the first character is then dropped, so [5, 7]
        // becomes "5,7"; a null or empty result gives an empty string.
        List<Long> op = OrgServiceHelper.getAllSubordinateOrgs(orgs, false);
        if (op != null && !op.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Long s : op) {
                sb.append(COMMA).append(s);
            }
            orgIds = sb.substring(1);
        }

        return orgIds;
    }
}
