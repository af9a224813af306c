/*
 * Finds, counts and deletes workflow process definitions, mostly for picking which enabled
 * definitions may start for a business entity and operation. Simple lookups go through the
 * inherited query builder or QFilter helpers, and three of them also pass a cache matcher with a
 * filter map mirroring the query. Start-candidate lookups instead run SQL over the process config
 * table joined to the definition table, and then filter each row's comma-separated operation list
 * in Java with hasOperation. The participant-list pair first sorts caller filters into definition
 * filters, participant filters and a text where clause, then left joins the two queried data sets.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByDeploymentIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.LatestProcDefByModelIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcDefByModelIdAndVersionMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * Entity manager for ProcessDefinitionEntity rows; every method builds its own query or SQL per
 * call, and the only instance state is the three cache matchers.
 */
public class ProcessDefinitionEntityManagerImpl extends AbstractEntityManager<ProcessDefinitionEntity>
    implements ProcessDefinitionEntityManager {

    private final static String NUMBER = "number";
    private final static String VALUE = "value";
    private final static String PROCDEFID = "procdefid";
    private final static String AND = " and ";
    /**
     * Fixed algo key passed to DB.queryDataSet by the two start-candidate queries; the other
     * queries use createAlgoKey() instead.
     */
    private final static String ALGOKEY = "wf.engine.findLatestProcessDefinition";
    /**
     * Used both as the stored value of an enabled definition's enable column and, in
     * getAllProcdefIds, as the column name read from the row.
     */
    private final static String ENABLE = "enable";
    
    /**
     * Matcher handed to getList for the latest-by-model lookup; the filter map built there uses
     * the key "modelId" for it.
     */
    protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByModelId = new LatestProcDefByModelIdMatcher();

    /**
     * Matcher for the model id plus version lookup, paired with a map keyed "modelid" and
     * "version".
     */
    protected CachedEntityMatcher<ProcessDefinitionEntity> byMidAndVerMatcher =
        new ProcDefByModelIdAndVersionMatcher();

    /**
     * Matcher for the latest-by-deployment lookup, paired with a map keyed "deploymentId".
     */
    protected CachedEntityMatcher<ProcessDefinitionEntity> matcherByDeploymentId =
        new LatestProcDefByDeploymentIdMatcher();

    public ProcessDefinitionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @SuppressWarnings("unchecked")
	@Override
    public ProcessDefinitionEntity findLatestProcessDefinitionByKey(final String processDefinitionKey) {
        // Picks the highest version for the key while excluding definitions in the testing state,
        // so a disabled but non-testing definition can still be returned.
        EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder()
            .addFilter("key", processDefinitionKey)
            .addFilter("enable", "!=", ManagementConstants.ENABLE_TESTING)
            .orderBy("version desc").setLimit(1);
        return findOneByCondition(eb);
    }

    /**
     * @return 启用
     */
    @Override
    public ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String processDefinitionKey) {
        // Unlike findLatestProcessDefinitionByKey, only definitions whose enable value equals
        // ENABLE qualify; returns the highest such version.
        EntityQueryBuilder<ProcessDefinitionEntity> eb = createQueryBuilder()
            .addFilter("key", processDefinitionKey)
            .addFilter("enable", "=", ENABLE)
            .orderBy("version desc").setLimit(1);
        return findOneByCondition(eb);
    }

    @Override
    public List<String> findOtherProcessEnableByEntrabillid(String entrabillId) {
        // Enabled AuditFlow definitions for the bill; the LEFT JOIN yields one row per matching
        // config row, so a definition with several config rows can appear more than once in the
        // result.
        StringBuilder sql = new StringBuilder();
        sql.append(
                "SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid")
                .append(" WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '" + ENABLE)
                .append("'");
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
                new Object[] {entrabillId})) {
            List<String> ret = new ArrayList<>(10);
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                String startCondition = row.getString("startCondition");
                // Only definitions whose config has no start condition are returned, so
                // unconditional audit flows are the ones reported.
                if (WfUtils.isEmpty(startCondition)) {
                    // 配置了发起条件的不做考虑
                    ret.add(row.getString("id"));
                }
            }
            return ret;
        }
    }

    @Override
    public List<String> findOtherProcessEnableByEntrabillidAndOrg(String entrabillId, String orgs) {
        StringBuilder sql = new StringBuilder();
        sql.append(
                "SELECT a.FID as id,b.FSTARTCONDITION as startCondition FROM t_wf_procdef a LEFT JOIN t_wf_processconfig b ON b.fprocdefid = a.fid")
                .append(" WHERE a.fentrabillid = ? AND a.FTYPE='AuditFlow' AND a.fenable = '" + ENABLE)
                .append("'");
        List<Object> params = new ArrayList<>();
        params.add(entrabillId);
        // An empty orgs string, or one containing the root org id, leaves the org unit
        // unrestricted.
        if (WfUtils.isNotEmpty(orgs)) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (orgs.contains(rootOrgId + "") == false) {
                // Example: orgs "200, 300" appends " AND a.FORGUNITID in (?,?)" and params become
                // [entrabillId, 200L, 300L]; each piece is trimmed, and a non-numeric piece makes
                // Long.valueOf throw NumberFormatException.
                String[] orgIds = orgs.split(",");
                sql.append(" AND a.FORGUNITID in (");
                for (int i = 0; i < orgIds.length; i++) {
                    if (i > 0) {
                        sql.append(',');
                    }
                    sql.append('?');
                    params.add(Long.valueOf(orgIds[i].trim()));
                }
                sql.append(")");
            }
        }
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
                params.toArray())) {
            List<String> ret = new ArrayList<>(10);
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                String startCondition = row.getString("startCondition");
                if (WfUtils.isEmpty(startCondition)) {
                    // 配置了发起条件的不做考虑
                    ret.add(row.getString("id"));
                }
            }
            return ret;
        }
    }

    @Override
    public ProcessDefinitionEntity findLatestProcessDefinitionByModelId(final Long modelId) {
        // The map repeats the builder's filter so the cache matcher can select entities by the
        // same model id.
        Map<String, Object> filters = new HashMap<>();
        filters.put("modelId", modelId);

        EntityQueryBuilder qb = createQueryBuilder().addFilter("modelId", modelId).orderBy("version desc");
        List<ProcessDefinitionEntity> entities = getList(qb, matcherByModelId, filters, true);
        // Rows are ordered by version descending, so the first entry is the latest; null is
        // returned when nothing matches.
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(final Long deploymentId) {
        // Filter map for matcherByDeploymentId, mirroring the query builder filter below.
        Map<String, Object> filters = new HashMap<>();
        filters.put("deploymentId", deploymentId);

        EntityQueryBuilder qb = createQueryBuilder().addFilter("deploymentId", deploymentId).orderBy("version desc");
        List<ProcessDefinitionEntity> entities = getList(qb, matcherByDeploymentId, filters, true);
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public ProcessDefinitionEntity findProcDefByModelIdAndVersion(final Long modelId, final String version) {
        // The version is compared as the given String; at most the first match is returned, or
        // null.
        EntityQueryBuilder<ProcessDefinitionEntity> qb =
            createQueryBuilder().addFilter("modelid", modelId).addFilter("version", version);
        Map<String, Object> params = new HashMap<>();
        params.put("modelid", modelId);
        params.put("version", version);
        List<ProcessDefinitionEntity> entities = getList(qb, byMidAndVerMatcher, params, true);
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0);
        }
        return null;
    }

    @Override
    public void deleteProcessDefinitionsByDeploymentId(Long deploymentId) {
        // Removes every definition row belonging to the deployment in one filtered delete.
        QFilter filter = new QFilter("deploymentid", "=", deploymentId);
        QFilter[] filters = new QFilter[] {filter};
        this.deleteByFilters(filters);
    }

    @SuppressWarnings("unchecked")
	@Override
    public ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId,
        String processDefinitionKey) {
        // Looks up the definition by deployment and key and loads the columns from
        // getSelectFields.
        QFilter deploymentIdf = new QFilter("deploymentid", "=", deploymentId);
        QFilter keyf = new QFilter("key", "=", processDefinitionKey);
        QFilter[] filters = new QFilter[] {deploymentIdf, keyf};
        return findOneByCondition(filters, getSelectFields(), null);
    }

    @SuppressWarnings("unchecked")
	@Override
    public ProcessDefinition findProcessDefinitionByKeyAndVersion(String processDefinitionKey,
        final String processDefinitionVersion) {
        // Exact key and version lookup, loading the getSelectFields columns.
        QFilter versionf = new QFilter("version", "=", processDefinitionVersion);
        QFilter keyf = new QFilter("key", "=", processDefinitionKey);
        QFilter[] filters = new QFilter[] {keyf, versionf};
        return findOneByCondition(filters, getSelectFields(), null);
    }

    @Override
    public List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String operation) {
        // Left empty, so the SQL adds no operation condition; the operation is checked per row in
        // Java below.
        String operationSql = "";

        String masterTableAlias = "a";
        String multiLangTableAlias = "c";
        String entityNumber = "wf_processdefinition";
        // Name and description come from the multilingual table c, which is joined for the current
        // request language.
        String nameSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "name",
                "name");
        String descriptionSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
            "fdescription", "description", "description");

        StringBuilder sql = new StringBuilder();
        // version and enable are aliased version1 and enable1 here; exportRowToMap maps them back
        // to "version" and "enable".
        sql.append("select b.FPROCDEFID id,a.fkey " + NUMBER + ',').append(nameSQL).append(',').append(descriptionSQL);
        sql.append(",a.fversion version1,a.fenable enable1,b.fstartcondition startcondition,a.fcreatedate createdate,a.foperation operation")
            .append(" from t_wf_processconfig b ").append("LEFT JOIN t_wf_procdef a ON a.fid = b.fprocdefid ")
            .append("LEFT JOIN t_wf_procdef_l c ON a.fid = c.fid and FLOCALEID = ? ");
        sql.append(" where b.FENTITYNUMBER = ? and a.fenable='").append(ENABLE).append("' ")
            .append(operationSql);
        sql.append(" order by a.fcreatedate desc,a.fversion desc");
        // The language fills the FLOCALEID placeholder of the join, so it must precede entityType
        // in the parameter array.
        String lang = RequestContext.get().getLang().toString();
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(),
            new Object[] {lang, entityType})) {
            List<Map<String, Object>> ret = new ArrayList<>(10);
            // Keys already returned; because rows arrive newest creation date and version first,
            // the first row kept for each key is its latest one.
            List<String> tmp = new ArrayList<>(10);
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Map<String, Object> one = exportRowToMap(row, ds.getRowMeta());
                // A key is recorded only after its operation matches, so if key K's newest row
                // lists "submit" and an older row lists "submit,audit", asking for "audit" returns
                // the older row.
                if (one != null && one.get(NUMBER) != null && !tmp.contains(one.get(NUMBER))) {
                    String op = (String)one.get("operation");
                    if (hasOperation(op, operation)) {
                        ret.add(one);
                        tmp.add((String)one.get(NUMBER));
                    }
                }
            }
            tmp = null;
            return ret;
        }
    }

    @Override
    protected Map<String, Object> exportRowToMap(Row row, RowMeta rowMeta) {
        // A null row meta yields null, which the caller skips.
        if (WfUtils.isNullObject(rowMeta)) {
            return null;
        }
        // Keys are lower-cased column names; id is read as a Long, version1 and enable1 are
        // renamed, and every other column is copied as-is.
        Map<String, Object> ret = new HashMap<>();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if ("id".equals(field.getName().toLowerCase())) {
                ret.put(field.getName().toLowerCase(), row.getLong(field.getName()));
            } else if("version1".equals(field.getName().toLowerCase())) {
                ret.put("version", row.get(field.getName()));
            } else if("enable1".equals(field.getName().toLowerCase())) {
                ret.put("enable", row.get(field.getName()));
            } else {
                ret.put(field.getName().toLowerCase(), row.get(field.getName()));
            }
        }
        return ret;
    }

    /**
     * Splits the comma-separated list and looks for an exact, case-sensitive match with no
     * trimming, so "submit, audit" does not match "audit"; null operations give false.
     */
    private boolean hasOperation(String operations, String operation) {
        if (operations != null) {
            String[] arr = operations.split(",");
            for (String str : arr) {
                if (str.equals(operation)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Class<? extends ProcessDefinitionEntity> getManagedEntityClass() {
        return ProcessDefinitionEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,businessId,key,entrabillname,category,deploymentId,resourceid,graphname,enable,entrabill,"
            + "entrabillid,orgunitid,creatorid,createdate,modifierid,template,engineversion,modifydate,name,"
            + "description,categoryid,categoryname,operation,version,graphicaldefined,parentprocid,type,modelId,"
            + "versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";

    }

    /**
     * Narrower public column list that leaves out the category, deployment, graph, template,
     * engine version and parent process fields of getSelectFields.
     */
    public static final String SELECT_APIFIELDS = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,"
            + "orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,"
            + "versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";

    @Override
    public Long getDifficultFilterCount(QFilter[] filters) {
        String fields = "id";
        for(QFilter filter : filters){
            // A top-level entrabillname filter becomes entrabillid.name, its nested filters are
            // rewritten too, and the loop stops there, leaving later filters untouched.
            if ("entrabillname".equals(filter.getProperty())) {
                filter.setProperty("entrabillid" + "." + "name");
                replaceNestFilter(filter);
                break;
            }else if ("orgunitname".equals(filter.getProperty())) {
                filter.setProperty("orgunitid" + "." + "name");
                break;
            }else{
                // Filters on other properties stay as they are, but any nested entrabillname
                // condition inside them is rewritten and the loop continues.
                replaceNestFilter(filter);
            }
        }
        ORM orm = ORM.create();
        List<QFilter> tQ = new ArrayList<>(Arrays.asList(filters));
        try(DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition",
            fields, tQ.toArray(new QFilter[]{}))){
            int count = pdDS.count("id",true);
            return (long)count;
        }
    }

    /**
     * Only nested nodes whose property is exactly entrabillname are changed; the top-level
     * property of the filter is left alone.
     */
    private void replaceNestFilter(QFilter filter) {
        List<QFilter.QFilterNest> tmp = filter.getNests(true);
        if (tmp != null && !tmp.isEmpty()) {
            for (Iterator iter = tmp.iterator(); iter.hasNext(); ) {
                QFilter.QFilterNest node = (QFilter.QFilterNest)iter.next();
                if ("entrabillname".equals(node.getFilter().getProperty())) {
                    node.getFilter().setProperty("entrabillid" + "." + "name");
                }
            }
        }
    }

    @Override
    public List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityNumber, String operation,
        Long parentProcDefId) {
        Object[] params = null;
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype,a.fprimarysubprocess primarysubprocess ");
        sql.append("from t_wf_processconfig b ");
        sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
        // Requires an enabled definition whose config allows starting; the LEFT JOIN plus this
        // condition on a drops configs without a definition row.
        sql.append("where b.fentitynumber = ? and a.fenable = '" + ENABLE
            + "' and b.fallowstart = '1' ");
        // The next-person restriction applies only inside a command context carrying the
        // ADDRESSSCENSE attribute and when the configuration switch returns true.
        if (Context.getCommandContext() != null
            && Context.getCommandContext().getAttribute("ADDRESSSCENSE") != null
            && WfConfigurationUtil.firstAddressAssignPersonProcess()) {
            sql.append(" and b.fisallownextperson='1' ");
        }
        // With a parent, the parent itself is excluded and ftype is always bound to AuditFlow; the
        // parent's type only chooses which primarysubprocess values are allowed.
        if (WfUtils.isNotEmpty(parentProcDefId)) {
            // 有父流程时，排除父流程本身，并按父流程类型限定主/辅流程
            ProcessDefinitionEntity parentProcDef = findById(parentProcDefId, "type");
            // A parent id that finds no definition is treated as an AuditFlow parent.
            String procType = parentProcDef == null ? ModelType.AuditFlow.name() : parentProcDef.getType();
            sql.append("and a.fid != ? and a.ftype=? ");
            // AuditFlow parent: sub or blank candidates; BizFlow parent: main or blank; any other
            // parent type adds no primarysubprocess condition.
            if (ModelType.AuditFlow.name().equals(procType)) {
                sql.append("and a.fprimarysubprocess in ( 'sub', ' ') ");
            } else if (ModelType.BizFlow.name().equals(procType)) {
                sql.append("and a.fprimarysubprocess in ('main' , ' ') ");
            }
            // Parameter order must follow the placeholders: entity number, then excluded parent
            // id, then type.
            params = new Object[] {entityNumber, parentProcDefId, ModelType.AuditFlow.name()};
        } else {
            // Without a parent, only main or blank definitions are offered.
            sql.append("and a.fprimarysubprocess in ('main' , ' ') ");
            params = new Object[] {entityNumber};
        }
        sql.append("order by a.fcreatedate desc, a.fversion desc;");
        try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(), params)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String version = row.getString("procversion");
                String operations = row.getString("operation");
                String condition = row.getString(ManagementConstants.STRAT_CONDITION);
                String processType = row.getString("processtype");
                Long orgId = row.getLong("orgId");
                // Operation matching is done here rather than in SQL, because the stored operation
                // column is a comma-separated list.
                if (hasOperation(operations, operation)) {
                    ProcessDefinitionStartInfo startInfo =
                        new ProcessDefinitionStartInfo(id, number, version, operations, condition, processType, orgId);
                    startInfos.add(startInfo);
                }
            }

        }
        return startInfos;
    }

    @Override
    public List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityNumber,
        String operation) {
        List<ProcessDefinitionStartInfo> startInfos = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        sql.append("a.fid id, a.fkey number, a.fversion procversion, b.foperation operation, a.forgunitid orgId, b.fstartcondition startcondition, b.fprocesstype processtype, b.fbatchnumber batchnumber ");
        sql.append("from t_wf_processconfig b ");
        sql.append("left join t_wf_procdef a on a.fid = b.fprocdefid ");
        sql.append(
            "where b.fentitynumber = ? and a.fenable = '" + ENABLE + "' and b.fallowstart = '1' and b.fbatchnumber != ' ' and b.fprocesstype = ? ");
        sql.append("order by a.fcreatedate desc, a.fversion desc;");
        try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql.toString(),
            new Object[] {entityNumber, ModelType.BizFlow.name()})) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String version = row.getString("procversion");
                String operations = row.getString("operation");
                String condition = row.getString(ManagementConstants.STRAT_CONDITION);
                String processType = row.getString("processtype");
                String batchNumber = row.getString("batchnumber");
                if (hasOperation(operations, operation)) {
                    // This constructor takes the batch number where the other start query passes
                    // the org id.
                    startInfos.add(new ProcessDefinitionStartInfo(id, number, version, operations, condition,
                        processType, batchNumber));
                }
            }
        }
        return startInfos;
    }


    @Override
    public DynamicObjectCollection getProcessInParticipateListData(int start, int limit, List<QFilter> qFilters,
        String orderBy) {
        List<QFilter> procDefFilters = new ArrayList<>();
        List<QFilter> partModelFilters = new ArrayList<>();
        // The text where clause starts with the person type and each appended condition ends with
        // " and "; the five-character tail is cut off below.
        StringBuilder whereSb = new StringBuilder("type = 'person' and ");

        wrapQFiltersAndWhere(qFilters, procDefFilters, partModelFilters, whereSb);

        String procDefFields = "id,key,name,type,enable,versionstate,version,publishname,createdate";
        QFilter[] filters1 = procDefFilters.toArray(new QFilter[procDefFilters.size()]);
        String partFields = "id,procdefid,schemeid.number as schemenumber,schemeid.name as schemename,type,value,activityname,property";
        QFilter[] filters2 = partModelFilters.toArray(new QFilter[partModelFilters.size()]);
        String where = whereSb.toString();
        // Example: "type = 'person' and value = 'x' and " becomes "type = 'person' and value =
        // 'x'"; the prefix makes the clause always longer than five characters.
        if (!WfUtils.isEmpty(where) && where.length() > 5) {
            where = whereSb.substring(0, whereSb.length() - 5);
        }
        if (WfUtils.isEmpty(orderBy)) {
            // Default order is newest creation date first.
            orderBy = "createdate desc";
        }
        // Definition id and type are renamed to processdefinitionid and proctype so they do not
        // collide with the participant id and type in the join.
        String[] procFields = procDefFields.split(",");
        procFields[0] = "id as processdefinitionid";
        procFields[3] = "type as proctype";
        String[] participantFields = partFields.split(",");
        // The participant query already aliased the scheme fields, so the join selects them by
        // their alias names.
        participantFields[2] = "schemenumber";
        participantFields[3] = "schemename";
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", procDefFields, filters1, null)) {
            try (DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel", partFields, filters2, null)) {
                // Left join on definition id = participant procdefid, then the text where,
                // ordering and the start/limit window are applied to the joined set.
                try(DataSet ds3 = ds1.join(ds2, JoinType.LEFT).on("id", "procdefid").select(procFields, participantFields).finish().where(where).orderBy(new String[]{orderBy}).limit(start, limit)){
                    return ORM.create().toPlainDynamicObjectCollection(ds3);
                }
            }
        }

    }

    /**
     * Sorts caller filters into definition and participant query filters and text conditions, then
     * narrows definitions to those with matching participants.
     */
    private void wrapQFiltersAndWhere(List<QFilter> qFilters, List<QFilter> procDefFilters, List<QFilter> partModelFilters,
        StringBuilder whereSb) {
        List<String> partModelFields = new ArrayList<>();
        partModelFields.add("value");
        partModelFields.add("activityname");
        partModelFields.add("property");
        int len = qFilters.size();
        for (int i = 0; i < len; i++) {
            QFilter filter = qFilters.get(i);
            // Only the first three filters are sorted into the query filter lists; later ones are
            // added solely as their toString text in the where clause.
            if (i < 3) {
                // Participant properties go to the participant query and the where text, so they
                // also filter the joined rows.
                if (partModelFields.contains(filter.getProperty())) {
                    partModelFilters.add(filter);
                    getWhereCondition(whereSb, filter);
                } else if ("proctype".equals(filter.getProperty())) {
                    procDefFilters.add(new QFilter("type", "in", filter.getValue()));
                } else {
                    procDefFilters.add(filter);
                    getWhereCondition(whereSb, filter);
                }
            } else {
                whereSb.append(" ").append(filter.toString()).append(" and ");
            }
        }
        Set<Long> ids = new HashSet<>();
        // Runs only the participant filters against participant models; an empty result leaves the
        // definition filters unrestricted.
        Set<Long> idsForPerson = getProcdefIdsForPerson(partModelFilters);
        if (CollectionUtil.isNotEmpty(idsForPerson)) {
            Set<Long> enableIds = new HashSet<>();
            Set<Long> disableIds = new HashSet<>();

            // 获取流程定义fenable数据
            List<QFilter> filters = new ArrayList<>();
            filters.addAll(procDefFilters);
            // Rechecks the participant-matched ids against the definition filters and splits the
            // hits by enable state.
            filters.add(new QFilter("id", "in", idsForPerson));
            getAllProcdefIds(filters, enableIds, disableIds);
            ids.addAll(enableIds);
            ids.retainAll(idsForPerson);
            // Participant-matched ids that were not found enabled; only those still having a scope
            // execution are added back.
            Set<Long> disableIdsForPerson = new HashSet<>();
            disableIdsForPerson.addAll(idsForPerson);
            disableIdsForPerson.removeAll(ids);
            // 正在使用中的已停用流程
            Set<Long> disableAndInProcessIds = getDisableAndInProcessIds(disableIdsForPerson);
            ids.addAll(disableAndInProcessIds);
            if (CollectionUtil.isNotEmpty(ids)) {
                // The id set restricts both the joined where text, by processdefinitionid, and the
                // definition query itself.
                whereSb.append("processdefinitionid in (").append(getInUseProcDefIds(ids)).append(") and ");
                procDefFilters.add(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Collects procdefid from the participant models matching the filters; a query failure is
     * logged and the ids read so far are returned.
     */
    private Set<Long> getProcdefIdsForPerson(List<QFilter> partModelFilters) {
        Set<Long> idsForPerson = new HashSet<>();
        QFilter[] f1 = partModelFilters.toArray(new QFilter[partModelFilters.size()]);
        try {
            try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(createAlgoKey(), "wf_participantmodel", "procdefid", f1, null)) {
                if (!dataSet.isEmpty()) {
                    for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {
                        Row row = iterator.next();
                        idsForPerson.add(row.getLong("procdefid"));
                    }
                }
            }
        } catch (Exception e) {
            logger.info("getProcdefIdsForPerson is error: " + WfUtils.getExceptionStacktrace(e));
        }
        return idsForPerson;
    }

    /**
     * Fills enableIds with rows whose enable value equals ENABLE ignoring case and disableIds with
     * the rest; on failure the error is logged and the sets may be partly filled.
     */
    private void getAllProcdefIds(List<QFilter> procDefFilters, Set<Long> enableIds, Set<Long> disableIds) {
        QFilter[] f2 = procDefFilters.toArray(new QFilter[procDefFilters.size()]);
        try {
            try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", "id,enable", f2, null)) {
                if (!dataSet.isEmpty()) {
                    for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {
                        Row row = iterator.next();
                        Long procDefId = row.getLong("id");
                        if (ENABLE.equalsIgnoreCase(row.getString(ENABLE))) {
                            enableIds.add(procDefId);
                        } else {
                            disableIds.add(procDefId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.info("getAllProcdefIds is error: " + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Keeps the given definition ids that have at least one execution with scope true; failures
     * are logged and yield the ids gathered so far.
     */
    private Set<Long> getDisableAndInProcessIds(Set<Long> disableIdsForPerson) {
        Set<Long> disableAndInProcessIds = new HashSet<>();
        QFilter q4 = new QFilter("processdefinitionid", "in", disableIdsForPerson);
        QFilter q5 = new QFilter("scope", "=", true);
        try {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_execution",
                "processdefinitionid", new QFilter[] {q4, q5}, null)) {
                if (!dataSet.isEmpty()) {
                    for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {
                        Row row = iterator.next();
                        disableAndInProcessIds.add(row.getLong("processdefinitionid"));
                    }
                }
            }
        } catch (Exception e) {
            logger.info("getDisableAndInProcessIds is error: " + WfUtils.getExceptionStacktrace(e));
        }
        return disableAndInProcessIds;
    }

    @Override
    public Long getProcdefCountByEntityNumber(String entityNumber) {
        logger.debug(String.format("procdefIsexistsByEntityNumber: entityNumber:_%s_ in process", entityNumber));
        ORM orm = ORM.create();
        QFilter q1 = new QFilter("entrabill", "=", entityNumber);
        QFilter q2 = new QFilter("enable", "=", ENABLE);
        try(DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition",
                "id", new QFilter[] {q1, q2})){
            int count = pdDS.count("id",true);
            return (long)count;
        }

    }

    /**
     * Appends one "property cp value and " condition; strings are quoted, so value = x gives
     * "value = 'x' and ", and a Long 5 on version gives "version = 5 and ".
     */
    private void getWhereCondition(StringBuilder whereSb, QFilter filter) {
        whereSb.append(filter.getProperty()).append(" ");
        whereSb.append(filter.getCP());
        Object qFilterValue = filter.getValue();
        if (qFilterValue instanceof String) {
            if (!WfUtils.isEmptyString(qFilterValue)) {
                whereSb.append(" ").append("'").append(filter.getValue()).append("'").append(" and ");
            } else {
                whereSb.append(" and ");
            }
        } else if (qFilterValue instanceof List) {
            List<Object> values = (List<Object>)filter.getValue();
            StringBuilder valueSb = new StringBuilder();
            for (Object value : values) {
                if (!WfUtils.isEmptyString(value)) {
                    valueSb.append("'").append(value).append("'").append(",");
                } else {
                    whereSb.append(" and ");
                }
            }
            if (valueSb.length() > 1) {
                whereSb.append("(").append(valueSb.substring(0, valueSb.length() - 1)).append(")").append(" and ");
            }
        } else if (qFilterValue instanceof Object[]) {
            Object[] values = (Object[])filter.getValue();
            StringBuilder valueSb = new StringBuilder();
            for (Object value : values) {
                if (!WfUtils.isEmptyString(value)) {
                    valueSb.append("'").append(value).append("'").append(",");
                } else {
                    whereSb.append(" and ");
                }
            }
            if (valueSb.length() > 1) {
                whereSb.append("(").append(valueSb.substring(0, valueSb.length() - 1)).append(")").append(" and ");
            }
        } else {
            if (!WfUtils.isEmptyString(qFilterValue)) {
                whereSb.append(" ").append(qFilterValue).append(" and ");
            } else {
                whereSb.append(" and ");
            }
        }
    }

    @Override
    public Integer getProcessInParticipateListDataCount(List<QFilter> qFilters) {
        List<QFilter> procDefFilters = new ArrayList<>();
        List<QFilter> partModelFilters = new ArrayList<>();
        StringBuilder whereSb = new StringBuilder("type = 'person' and ");

        wrapQFiltersAndWhere(qFilters, procDefFilters, partModelFilters, whereSb);

        String procDefFields = "id,key,name,type,enable,versionstate,version,publishname,createdate";
        QFilter[] filters1 = procDefFilters.toArray(new QFilter[procDefFilters.size()]);
        // No scheme fields are needed for counting, so the participant field list is selected
        // unchanged.
        String partFields = "id,procdefid,type,value,activityname,property";
        QFilter[] filters2 = partModelFilters.toArray(new QFilter[partModelFilters.size()]);
        String where = whereSb.toString();
        if (!WfUtils.isEmpty(where) && where.length() > 5) {
            where = whereSb.substring(0, whereSb.length() - 5);
        }
        String[] fields = procDefFields.split(",");
        fields[0] = "id as processdefinitionid";
        fields[3] = "type as proctype";
        // ds1 is opened outside try-with-resources and closed in the finally block.
        DataSet ds1 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_processdefinition", procDefFields, filters1, null);
        try {
            try (DataSet ds2 = QueryServiceHelper.queryDataSet(createAlgoKey(), "wf_participantmodel", partFields, filters2, null)) {
                try (DataSet ds3 = ds1.join(ds2, JoinType.LEFT).on("id", "procdefid").select(fields, partFields.split(",")).finish().where(where)) {
                    return ds3.count("id",true);
                }
            }
        }finally {
            if (ds1 != null) {
                ds1.close();
            }
        }
    }

    /**
     * Joins the ids with commas, e.g. {1, 2} gives "1,2"; an empty set gives an empty string.
     */
    private String getInUseProcDefIds(Set<Long> inUseProcDefIds) {
        StringBuilder inUseProcDefIdsSB = new StringBuilder();
        for (Long inUseProcDefId : inUseProcDefIds) {
            inUseProcDefIdsSB.append(inUseProcDefId).append(",");
        }
        if (inUseProcDefIdsSB.length() > 1) {
            return inUseProcDefIdsSB.substring(0, inUseProcDefIdsSB.length() - 1);
        } else {
            return inUseProcDefIdsSB.toString();
        }
    }

    @Override
    public List<Long> getMountOperationProcdefIds(String entityNumber, String operation) {
        Object[] params = new Object[] {entityNumber};
        List<Long> procdefIds = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        sql.append("a.fprocdefid procdefid, a.fid id, a.fentitynumber entitynumber, a.foperation operation ");
        sql.append("from t_wf_processconfig a ");
        sql.append("where a.fentitynumber = ? and a.fenable='1' and fprocesstype='BizFlow' ");
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params)) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                Row row = iter.next();
                String operations = row.getString("operation");
                if (hasOperation(operations, operation)) {
                    procdefIds.add(row.getLong("procdefid"));
                }
            }
        }
        return procdefIds;
    }

    @Override
    public Long getEnableProcessCount() {
        QFilter filter = new QFilter("enable", "=", ENABLE);
        QFilter filter2 = new QFilter("key", "!=", VariableConstants.FREEFLOWTPLNUMBER);
        return countByFilter("id", new QFilter[] {filter, filter2}, true);
    }

    @Override
    public Long getEnableProcessCountByType(String type) {
        QFilter filter = new QFilter("enable", "=", ENABLE);
        QFilter filter2 = new QFilter("key", "!=", VariableConstants.FREEFLOWTPLNUMBER);
        QFilter filter3 = new QFilter("type", "=", type);
        return countByFilter("id", new QFilter[] {filter, filter2, filter3}, true);
    }
}
