/*
 * Moves a transferor's memberships in a set of workflow roles to one or more receivers. execute
 * first builds the de-duplicated role id set through getTotal and records each role's existing
 * user and org pairs. It then runs the inherited batch query, whose SQL selects the role entries
 * the transferor holds in those roles. Each returned row goes to handleResult, which builds update
 * parameters that hand the entry to the first receiver and insert parameters that add copies of
 * the entry for the other receivers. The collected parameters are then queued as batch SQL on the
 * role entity manager, one transfer log is written per role, and a title and details map is
 * returned.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

public class TransferWorkflowRolesCmd extends AbstractBatchQueryCmd<Map<String, String>> {
    private String roleIds;
    private String roleEntryIds;
    private String transferId;
    private String receiverIds;
    private List<Object[]> updateParamsList;
    private List<Object[]> insertParamsList;

    private Set<String> roleIdsSet;
    /**
     * Maps each role id to the user and org id pairs its entries held before this transfer; filled
     * once by initRoleUserOrgs and read when deciding which receivers still need a new entry.
     */
    private Map<Long, List<Map<String, Long>>> roleUserOrgs = new HashMap<>();
    private static final String USERID = "userId";
    private static final  String ORGID = "orgId";

    /**
     * Receiver last written into an updated entry, kept so createInsertParamsList does not add a
     * second entry for that user; stays 0 when no update parameter was built.
     */
    private Long hasUpdateUserId = 0L;

    /**
     * Without role entry ids, every entry the transferor holds in the given roles is transferred;
     * roleIds and receiverIds are comma-separated id strings, and transferId is a single id.
     */
    public TransferWorkflowRolesCmd(String roleIds, String transferId, String receiverIds) {
        this.roleIds = roleIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    /**
     * roleEntryIds limits the transfer to the listed entries of those roles.
     */
    public TransferWorkflowRolesCmd(String roleIds, String roleEntryIds, String transferId, String receiverIds) {
        this.roleIds = roleIds;
        this.roleEntryIds = roleEntryIds;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> results = new HashMap<>();
        if (WfUtils.isEmpty(roleIds)) {
            return results;
        }
        // The reported count is the number of distinct role ids, not the number of entries
        // changed; with roleIds "1,2,2" it is 2.
        int updateCount = 0;
        Collection<String> totalCollection = getTotal();
        if (totalCollection != null && !totalCollection.isEmpty()) {
            updateCount = totalCollection.size();
        }
        // Must follow getTotal, which creates roleIdsSet, and must come before the rows are
        // handled, because the existence check in createInsertParamsList reads this snapshot.
        initRoleUserOrgs(commandContext);
        super.execute(commandContext);

        StringBuilder resultsb = new StringBuilder();
        String title = "";
        try {
            // 填充修改的数据和需要新增的数据
            this.batchUpdateRole(commandContext, updateParamsList, 5000);
            this.batchInsertRoles(commandContext, insertParamsList, 5000);
            insertWorksTransferLog(commandContext);
            // Reached only when queuing and logging all succeed, so every role is counted as a
            // success; any exception instead counts every role as failed.
            title = String.format(ResManager.loadKDString("移交%1$s条涉及的工作流角色，成功%2$s条，失败%3$s条。",
                    "TransferWorkflowRolesCmd_0", "bos-wf-engine", new Object[0]),
                    updateCount, updateCount, 0);
        } catch (Exception e) {
            // 失败时重新组装提示信息
            title = String.format(ResManager.loadKDString("移交%1$s条涉及的工作流角色，成功%2$s条，失败%3$s条。",
                    "TransferWorkflowRolesCmd_0", "bos-wf-engine", new Object[0]),
                    updateCount, 0,updateCount);
            resultsb.append(e.getMessage()).append("\r\n");
            logger.info("移交涉及的工作流角色失败，原因：" + WfUtils.getExceptionStacktrace(e));
        }
        StringBuilder details = new StringBuilder();
        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因:\r\n", "TransferWorkflowRolesCmd_1",
                    "bos-wf-engine", new Object[0]))
                    .append(resultsb);
        }
        results.put("title", title);
        results.put("details", details.toString());
        return results;
    }

    /**
     * 初始化<roleId, 角色存在的成员行信息>，
     * 用于判断接收人是否与当前角色中已存的执行人重复
     *
     * @param commandContext commandContext
     */
    private void initRoleUserOrgs(CommandContext commandContext){
        // Role ids are parsed to longs for the in filter; a non-numeric id throws
        // NumberFormatException here, outside the try block in execute.
        Set<Long> roleIdz = new HashSet<>(roleIdsSet.size());
        for (String roleId : roleIdsSet) {
            roleIdz.add(Long.parseLong(roleId));
        }
        List<RoleEntity> roleEntities = commandContext.getRoleEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("id", "in", roleIdz)});
        for (RoleEntity roleEntity : roleEntities) {
            Long roleId = roleEntity.getId();
            DynamicObjectCollection users = roleEntity.getRoleEntry();
            // Roles with no entries get no map key, which createInsertParamsList treats the same
            // as having no matching member.
            if (users != null && !users.isEmpty()) {
                List<Map<String, Long>> userInfos = new ArrayList<>();
                for (DynamicObject user : users) {
                    Map<String, Long> userInfo = new HashMap<>();
                    userInfo.put(USERID, user.getLong("user_id"));
                    userInfo.put(ORGID, user.getLong("org_id"));
                    userInfos.add(userInfo);
                }
                roleUserOrgs.put(roleId, userInfos);
            }
        }
    }

    private void batchUpdateRole(CommandContext commandContext, List<Object[]> paramsList, Integer batchCount){
        if (paramsList == null || paramsList.isEmpty()){
            return;
        }
        // Each parameter pair is the first receiver id followed by an entry id, and the user
        // position is reset to 0 along with the new user.
        String batchSql = "update t_wf_roleentry set fuser = ? , fuserposition = 0 where fentryid = ?";
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
        commandContext.getRoleEntityManager().addBatchSQLInfo(batchSQLInfo);
    }

    private void batchInsertRoles(CommandContext commandContext, List<Object[]> insertParamsList, int batchCount){
        if (insertParamsList == null || insertParamsList.isEmpty()){
            return;
        }
        // 只有多个接收人时才需要新增条目
        if (!WfUtils.isEmpty(receiverIds) && receiverIds.split(",").length > 1){
            StringBuilder batchSql = new StringBuilder();
            // Column order matches the seven values built in createInsertParamsList: role id, new
            // entry id, seq, org, user, alternate type and alternate user.
            batchSql.append("insert into t_wf_roleentry(fid,fentryid,fseq,forg,fuser,falternatetype,falternateuser) values (?,?,?,?,?,?,?)");
            BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, batchCount);
            commandContext.getRoleEntityManager().addBatchSQLInfo(batchSQLInfo);
        }
    }

    /**
     * Writes one log record per distinct role id, each listing all receivers; a non-numeric
     * transferId fails here and makes execute report every role as failed.
     */
    private void insertWorksTransferLog(CommandContext commandContext){
        for (String roleId : roleIdsSet) {
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(this.transferId), receiverIds,
                    0L, 0L, Long.valueOf(roleId), "", "role");
        }
    }

    @Override
    protected void handleResult(Map<String, String> ret, Row row) {
        // Update parameters are built first because they set hasUpdateUserId, which the insert
        // step uses to skip the receiver already placed in an entry.
        createUpdateParamsList(row);
        createInsertParamsList(row);
    }

    /**
     * 更新角色现有条目的执行人
     * @param row row
     */
    private void createUpdateParamsList(Row row){
        Long updateUserId = 0L;
        // 只替换第一个
        if (!WfUtils.isEmpty(receiverIds)){
            // With receiverIds "11,22,33" the entry is handed to 11, and the other receivers are
            // added by createInsertParamsList.
            updateUserId = Long.valueOf(receiverIds.split(",")[0]);
        }
        Long entryId = row.getLong("fentryid");
        // 只替换选择的岗位
        if (WfUtils.isNotEmpty(roleEntryIds) && !roleEntryIds.contains(String.valueOf(entryId))){
            return;
        }
        // The list is created before the skip checks, so it exists even when no entry qualifies.
        if (updateParamsList == null) {
            updateParamsList = new ArrayList<>();
        }
        // 接收人中包含当前执行人时，不需要再次操作。
        if (WfUtils.isEmpty(updateUserId) || WfUtils.isEmpty(entryId) || receiverIds.contains(transferId)) {
            return;
        }
        hasUpdateUserId = updateUserId;
        updateParamsList.add(new Object[]{updateUserId, entryId});
    }

    /**
     * 新增的执行人
     * @param row row
     */
    private void createInsertParamsList(Row row){
        if (WfUtils.isEmpty(receiverIds)){
            return;
        }
        Long entryId = row.getLong("fentryid");
        // 只为选择的岗位新增
        if (WfUtils.isNotEmpty(roleEntryIds) && !roleEntryIds.contains(String.valueOf(entryId))){
            return;
        }
        String[] receiverIdsArray = receiverIds.split(",");
        int length = receiverIdsArray.length;
        // With a single receiver only the update applies and nothing is inserted.
        if (length > 1){
            if (insertParamsList == null) {
                insertParamsList = new ArrayList<>(length);
            }
            Long roleId = row.getLong("fid");
            // One new entry id is drawn per receiver, including receivers that are later skipped,
            // so entryIds[i] stays paired with receiverIdsArray[i].
            long[] entryIds = ORM.create().genLongIds("wf_role", length);
            int seq = 0;
            // Sequence, org and alternate settings are copied from the transferor's entry, and a
            // null seq, org or alternate user becomes 0.
            if (row.getInteger("fseq") != null) {
                seq = row.getInteger("fseq");
            }
            Long orgId = 0L;
            if (!WfUtils.isEmpty(row.getLong("forg"))) {
                orgId = row.getLong("forg");
            }
            String alternateType = row.getString("falternatetype");
            Long alternateUserId = 0L;
            if (!WfUtils.isEmpty(row.getLong("falternateuser"))) {
                alternateUserId = row.getLong("falternateuser");
            }

            for (int i = 0; i < length; i++){
                Long insertUserId = Long.valueOf(receiverIdsArray[i]);
                boolean exist = false;
                List<Map<String, Long>> list = roleUserOrgs.get(roleId);
                if (list != null && !list.isEmpty()){
                    for (Map<String, Long> map : list) {
                        // A receiver counts as existing only when the role already has an entry
                        // with the same user and the same org as this row.
                        if (insertUserId != null && insertUserId.equals(map.get(USERID)) && orgId != null && map.get(ORGID).equals(orgId)){
                            exist = true;
                            break;
                        }
                    }
                }
                // Tracing "11,22,33" where 11 replaced the entry and the role already holds 33 in
                // this org: only 22 is inserted.
                if (!exist && !hasUpdateUserId.equals(insertUserId)){
                    Object[] param = {roleId, entryIds[i], seq, orgId, insertUserId,alternateType,alternateUserId};
                    insertParamsList.add(param);
                }
            }

        }
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        // Slot 0 binds fuser and the remaining slots bind the fid list in order, matching
        // createSQL's placeholder count of subList size plus one.
        Object[] params = new Object[subList.size() + 1];
        // 第一个参数为移交人
        params[0] = transferId == null ? null : Long.valueOf(transferId);
        int i = 1;
        for (String t : subList) {
            params[i] = Long.parseLong(t);
            ++i;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fid,fentryid,fseq,forg,fuser,falternatetype,falternateuser from t_wf_roleentry ");
        // For a sublist of three ids this yields "where fuser = ? and fid in ( ?, ?, ?)".
        sql.append("where fuser = ? and fid in (");
        int length = subList.size();

        for (int i = 0; i < length; ++i) {
            sql.append(" ?");
            if (i != length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        // Built lazily from the comma-split roleIds, so duplicates collapse; execute calls this
        // before initRoleUserOrgs and insertWorksTransferLog, which read roleIdsSet directly.
        if (roleIdsSet == null){
            roleIdsSet = new HashSet<>(roleIds.split(",").length);
            roleIdsSet.addAll(Arrays.asList(roleIds.split(",")));
        }
        return roleIdsSet;
    }


    @Override
    protected Map<String, String> createRet() {
        return new HashMap<String, String>();
    }

}
