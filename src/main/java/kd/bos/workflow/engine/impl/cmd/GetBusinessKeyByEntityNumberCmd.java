/*
 * Collects the distinct business keys of records of one entity type on which any of the given
 * users is a visible participant, and converts each key to the type of that entity's primary key.
 * A workflow configuration switch picks the shape of the query. When it is on, participant rows
 * are read alone, because they carry the entity number, business key and display flag themselves;
 * when it is off, they are joined to the task rows that supply those columns. Query failures are
 * logged and give an empty list instead of an exception.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.DbTypeConverter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;

public class GetBusinessKeyByEntityNumberCmd implements Command<List<Object>>, Serializable {
    private static final Log log = LogFactory.getLog(GetBusinessKeyByEntityNumberCmd.class);
    private BusinessKeyQueryParams businessKeyQueryParams;

    public GetBusinessKeyByEntityNumberCmd(BusinessKeyQueryParams businessKeyQueryParams) {
        this.businessKeyQueryParams = businessKeyQueryParams;
    }

    @Override
    public List<Object> execute(CommandContext commandContext) {
        // Both a non-empty user id array and an entity number are required; otherwise a warning is
        // logged and an immutable empty list is returned without touching the database.
        if (WfUtils.isEmptyForArrays(businessKeyQueryParams.getUserIds()) || WfUtils.isEmpty(businessKeyQueryParams.getEntitynumber())) {
            log.warn("参数为空，usersIds=" + Arrays.toString(businessKeyQueryParams.getUserIds()) + "；entitynumber=" + businessKeyQueryParams.getEntitynumber());
            return Collections.emptyList();
        }

        boolean isFixed = WfConfigurationUtil.isUpdateTaskToParticipantComplete();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The result is capped at 100000 distinct keys, and the table alias decides whether the
        // key is read from the participant row or the task row.
        sqlBuilder.append(String.format("select distinct top 100000 %s.fbusinesskey from ", isFixed ? "twp" : "twt"));
        sqlBuilder.append(isFixed ? "t_wf_participant twp " : "t_wf_task twt inner join t_wf_participant twp on twt.fid = twp.ftaskid ");
        sqlBuilder.appendIn("where twp.fuserid ", businessKeyQueryParams.getUserIds());
        sqlBuilder.append("and twp.ftype = 'participant' ");
        // In the joined form both the participant and its task must be displayed; in the
        // participant-only form the later fisdisplay condition already targets the participant
        // row.
        sqlBuilder.append(isFixed ? " " : "and twp.fisdisplay = '1' ");
        sqlBuilder.append(String.format("and %1$s.fentitynumber = ? and %1$s.fisdisplay = '1' ", isFixed ? "twp" : "twt"), new Object[]{businessKeyQueryParams.getEntitynumber()});
        List<Object> results = Collections.emptyList();
        try {
            // The key type is resolved before querying so that each string key can be converted; a
            // failure here is caught like a query failure and leaves the empty list.
            int dbType = getEntityDbType(businessKeyQueryParams.getEntitynumber());
            results = DB.query(DBRoute.workflow, sqlBuilder, rs -> {
                List<Object> idSet = Lists.newArrayListWithExpectedSize(16);
                while (rs.next()) {
                    idSet.add(DbTypeConverter.safeConvert(dbType, rs.getString("fbusinesskey")));
                }

                return idSet;
            });
        } catch (Exception e) {
            log.error(String.format("根据当前审批人条件查询流程库异常error：%1$s；sql：%2$s", e.getMessage(), sqlBuilder), e);
        }

        return results;
    }

    /**
     * Looks up the entity's metadata by number and returns the database type code of its primary
     * key, which DbTypeConverter needs to convert the keys.
     */
    private int getEntityDbType(String entityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        return entityType.getPrimaryKey().getDbType();
    }
}
