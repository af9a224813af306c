/*
 * Finds the enabled audit-flow process definitions that may start for a given data entity and
 * operation, with one entry per process number. The entity-number path runs a parameterised query
 * on the workflow database and walks the rows newest first. It keeps a row only when the row's
 * start condition holds against the entity and the row's operation list contains the requested
 * operation. When configuration switches on org addressing, that list is then narrowed to the
 * processes bound to the organisation nearest the bill's main organisation.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class GetEnabledProcessesCmd implements Command<List<EnabledProcessInfo>>{

    private DynamicObject dataEntity;
    private String operation;
    /**
     * Built once from the data entity in the constructor; every start condition in the query
     * result is evaluated against this scope.
     */
    private BusinessModelVariableScope bizScope;
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME  = "name";
    private static final String PROCESSTYPE = "processtype";
    private static final String ORGID = "orgId";
    /**
     * Identifier handed to DB.queryDataSet together with the query text for this lookup.
     */
    private static final String ALGOKEY = "wf.engine.FindEnabledProcess.execute";

    public GetEnabledProcessesCmd(DynamicObject dataEntity, String operation) {
        this.dataEntity = dataEntity;
        this.operation = operation;
        this.bizScope = new BusinessModelVariableScope(dataEntity);
    }

    @Override
    public List<EnabledProcessInfo> execute(CommandContext commandContext) {
        // The configuration flag alone picks the path, and the org path itself starts from the
        // entity-number result.
        if(WfConfigurationUtil.isProcessAddressByOrg()){
            return findEnabledProcessByOrg();
        }else{
            return findEnabledProcessByEntityNumber();
        }
    }

    private List<EnabledProcessInfo> findEnabledProcessByOrg() {
        List<EnabledProcessInfo> enabledProcesses = findEnabledProcessByEntityNumber();
        // With no entity or no candidate processes there is nothing to narrow, so the unfiltered
        // list is returned as is.
        if(dataEntity == null || WfUtils.isEmptyForCollection(enabledProcesses)){
            return enabledProcesses;
        }
        IDataEntityType dt = dataEntity.getDataEntityType();
        // Only bill types with a non-empty main-org field are narrowed; any other entity type
        // falls through and gets every candidate.
        if(dt instanceof BillEntityType){
            String mainOrgFieldNumber = ((BillEntityType) dt).getMainOrg();
            if(WfUtils.isNotEmpty(mainOrgFieldNumber)){
                MainOrgProp orgProp =  (MainOrgProp) (((BillEntityType) dt).getProperty(mainOrgFieldNumber));
                String orgFunc = orgProp.getOrgFunc();
                if(WfUtils.isEmpty(orgFunc)){
                    // When the main-org property has no org function, the fixed code "15" is used
                    // for the superior-org lookup.
                    orgFunc = "15";
                }
                DynamicObject billMainOrg = dataEntity.getDynamicObject(orgProp);
                // A bill without a main org value also gets the unfiltered list.
                if(billMainOrg == null){ return enabledProcesses;}
                Long billMainOrgId = (Long) billMainOrg.getPkValue();
                List<Long> parentIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, billMainOrgId);
                //上级组织中不包含单据组织本身，所以要加上
                parentIds.add(billMainOrgId);

                //过滤出组织
                Set<Long> processOrgIds = new HashSet<>(enabledProcesses.size());
                for (EnabledProcessInfo enabledProcess : enabledProcesses){
                    processOrgIds.add(enabledProcess.getOrgId());
                }
                //从后往前查找，找出离单据组织最近的流程
                for(int i = parentIds.size() - 1; i >=0; i--){
                    // Example: superiors [100, 200] plus the bill org 300 give [100, 200, 300].
                    // With processes on orgs 100 and 300, the backward scan meets 300 first and
                    // returns only the processes bound to 300, all of them if several share that
                    // org.
                    if(processOrgIds.contains(parentIds.get(i))){
                        long orgId = parentIds.get(i);
                        return enabledProcesses.stream()
                            .filter(enabledProcess -> enabledProcess.getOrgId().longValue() == orgId)
                            .collect(Collectors.toList());
                    }
                }
                // Candidates exist but none is bound to an org in the chain, so the result is
                // empty rather than the unfiltered list.
                return new ArrayList<>();
            }
        }
        return enabledProcesses;
    }

    private List<EnabledProcessInfo> findEnabledProcessByEntityNumber(){
        List<EnabledProcessInfo> enabledProcesses = new ArrayList<>();
        // A missing entity, type or type name yields an empty list without touching the database.
        if(dataEntity == null || dataEntity.getDataEntityType() == null || WfUtils.isEmpty(dataEntity.getDataEntityType().getName())){
            return enabledProcesses;
        }

        String sql = getFindProcessSql();
        Object[] params = new Object[] {dataEntity.getDataEntityType().getName()};

        // 定义算法结果集
        try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql, params)) {

            Iterator<Row> iter = ds.iterator();
            Set<String> processNumbers = new HashSet<>();
            while(iter.hasNext()){
            	Row row = iter.next();
                String operations = row.getString("operation");
                String number = row.getString(NUMBER);

                // Rows arrive by creation date, then version, both descending, so the first
                // accepted row per number is the newest usable one. A number is recorded only
                // after its row passes both checks. If version 3 of key P fails its start
                // condition and version 2 passes, version 2 is returned.
                if(isEnableProcess(row.getString(ManagementConstants.STRAT_CONDITION)) && hasOperation(operations, operation)
                     && !processNumbers.contains(number)){
                    processNumbers.add(number);
                    Long id = row.getLong(ID);
                    String name = row.getString(NAME);
                    String processType = row.getString(PROCESSTYPE);
                    Long orgId = row.getLong(ORGID);
                    EnabledProcessInfo enabledProcess =new EnabledProcessInfo(id, number, name, processType, orgId);
                    enabledProcesses.add(enabledProcess);
                }
            }
        }
        return enabledProcesses;
    }


    private String getFindProcessSql(){
        // Alias a is the process definition and b the process config; each alias carries a
        // trailing space because it is appended directly before the next keyword.
        String procDefTableAlias = "a ";
        String processConfigTableAlias = "b ";

        StringBuilder sql = new StringBuilder("SELECT ");
        // These column aliases must match the names the row reader uses: id, number, name,
        // operation, orgId and processtype.
        sql.append("a.fid id, a.fkey number, a.fname name,");
        sql.append("b.foperation operation, a.forgunitid orgId, b.fprocesstype processtype, ");
        sql.append("b.fstartcondition startcondition ");

        sql.append("FROM t_wf_processconfig ");
        sql.append(processConfigTableAlias);
        sql.append("LEFT JOIN t_wf_procdef ");
        sql.append(procDefTableAlias);
        sql.append("ON a.fid = b.fprocdefid ");
        // The single parameter is the entity type name; only enabled AuditFlow definitions whose
        // config allows starting are selected.
        sql.append("WHERE b.fentitynumber = ? ");
        sql.append("and a.fenable = 'enable' ");
        sql.append("and b.fallowstart = '1' ");
        sql.append("and a.ftype = 'AuditFlow' ");
        sql.append("ORDER BY a.fcreatedate desc,a.fversion desc");
        return sql.toString();
    }

    private boolean hasOperation(String operations, String operation){
        // An empty requested operation matches every config.
        if(WfUtils.isEmpty(operation)){
            return true;
        }
        if(WfUtils.isNotEmpty(operations)){
            // The stored operations are a comma-separated list compared item by item with equals,
            // so "submit,audit" matches "audit".
            String[] arr = operations.split(",");
            for(String item : arr){
                if(item.equals(operation)){
                    return true;
                }
            }
        }
        return false;
    }


	private boolean isEnableProcess(String condition) {
		if (WfUtils.isEmpty(condition))
			return true;
		// The key only labels this evaluation, combining a fixed flow label with the requested
		// operation.
		String key = String.format("BizFlow: %s , operation: %s",
				"addressProcess", operation);
		return ConditionUtil.hasTrueCondition(condition, bizScope, key);
	}
}
