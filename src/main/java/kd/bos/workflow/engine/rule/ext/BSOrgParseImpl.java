/*
 * Resolves organizations to all of their superior organizations in the business organization tree
 * and returns them as a single comma-separated id string.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;

/**
 * 业务组织树解析
 *
 */
public class BSOrgParseImpl extends AbstractOrgParseImpl {


    @Override
    protected Object getOrgIds(String viewSchemaNumber, List orgIds) {
        // With an empty id list the joiner stays empty and the result is an empty string.
        StringJoiner sj = new StringJoiner(COMMA);

        if (WfUtils.isNotEmptyForCollection(orgIds)) {
            Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewSchemaNumber, orgIds);

            // 多个组织的上级组织直接拼接，重复的组织不去重
            allSuperiorOrgs.values().forEach(tmpList -> tmpList.forEach(orgId -> Optional.ofNullable(orgId).ifPresent(org -> sj.add(String.valueOf(org)))));

        }
        return sj.toString();
    }


    /**
     * 获取业务组织树向上结构的所有业务组织（不含组织自身）
     *
     * @param orgId     组织id
     * @param execution 执行对象
     * @return 以逗号分隔的业务组织id
     */
    @Deprecated
    public String getBSOrgIdsByOrgId(Long orgId, AgentExecution execution) {
        // The older single-org lookup also uses view "01", drops the org itself from the set, and
        // joins the rest with commas, giving an empty string when nothing remains.
        String orgViewType = "01";
        Set<String> dBSOrgIds = OrgRelationUtil.getBSOrgIdsByOrgId(orgId, orgViewType);

        // 只有一个orgId时需要排除〝自己〞的组织
        dBSOrgIds.remove(orgId.toString());
        StringBuilder sb = new StringBuilder();
        String orgIds = "";
        for (String i : dBSOrgIds) {
            sb.append(i).append(COMMA);
        }
        if (sb.length() > 0) {
            orgIds = sb.substring(0, sb.length() - 1);
        }
        return orgIds;

    }

}
