/*
 * Looks up display information for one record in the task center, choosing the source by the type
 * string. Each branch runs a single-row query by fId through exeSql, which maps fixed column
 * aliases into a string map. formkeyview is filled differently per branch: joined from the bill
 * subject model table for toHandle and toApply, copied from formkey and then overridden from the
 * bill subject model for handled, and loaded separately through BusinessDataServiceHelper for
 * applyed. An unrecognized type returns null rather than an empty map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

public class GetTCBillInfoCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row id in whichever table the type selects: current task, history task, history process
	 * instance or execution.
	 */
	private Long fId;

	/**
	 * One of toHandle, handled, applyed or toApply; other values fall to the default branch.
	 */
	private String type;

	public GetTCBillInfoCmd(Long fId, String type) {
		this.fId = fId;
		this.type = type;
	}

	@Override
	public Map<String, String> execute(CommandContext commandContext) {
		Map<String, String> billInfo = null;
		switch (type) {
			case "toHandle":
				billInfo = this.getToHandleBillInfo();
				break;
			case "handled":
				billInfo = this.getHandledBillInfo(commandContext);
				break;
			case "applyed":
				billInfo = this.getApplyedBillInfo();
				break;
			case "toApply":
				billInfo = this.getToApplyBillInfo();
				break;
			default:
				break;

		}
		return billInfo;
	}
	
	public Map<String, String> getToHandleBillInfo(){
		// The left join keeps the task row even when its entity has no subject model; formkeyview
		// is then null.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFID taskDefinitionKey,"
				+ "a.fcontrol control,a.fprocesstype processtype " + " from t_wf_task a left join t_wf_billsubjectmodel b "
				+ "on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = { fId };
		return this.exeSql(sql, "WfTaskCenter.wf_task.queryBillInfo", params);
	}
	
	public Map<String,String> getHandledBillInfo(CommandContext commandContext) {
	    StringBuilder sql = new StringBuilder();
        // formkeyview starts as the history task's own formkey and is replaced below when a
        // subject model exists.
        sql.append("select ").append("a.fentitynumber entitynumber, ")
                .append("a.fbusinesskey businesskey, ").append("a.fformkey formkey, ").append("a.fformkey formkeyview, ")
                .append("a.fbilltype billtype, ").append("a.fprocinstid processinstanceid, ")
                .append("a.FTASKDEFKEY taskDefinitionKey, ").append("a.fprocesstype processtype ")
                .append("from ").append(TableNameConstant.getHiTaskInstTableName()).append(" a where a.fid =?");
        Object[] params = { fId };
        Map<String, String> billInfo =  this.exeSql(sql.toString(), "WfTaskCenter.wf_hitaskinst.queryBillInfo", params);
        if (null == billInfo || billInfo.isEmpty()) {
            // No matching row gives an immutable empty map, so callers must not put into it.
            return Collections.emptyMap();
        } 
        Object entityNumberObj = billInfo.get("entitynumber");
		// Without an entity number there is no subject model to look up, so formkeyview stays
		// equal to formkey.
		if (null == entityNumberObj || WfUtils.isEmptyString(entityNumberObj)) {
			return billInfo;
		}
        BillSubjectModelEntity billSubjectModelEntity = commandContext.getBillSubjectModelEntityManager()
                .findBillSubjectByEntityNumber(entityNumberObj.toString());
        if (null == billSubjectModelEntity) {
            return billInfo;
        }
        billInfo.put("formkeyview", billSubjectModelEntity.getFormKey());
        return billInfo;
	}

	/**
	 * 已发起业务数据：formkeyview 单独从单据主题模型中获取
	 */
	public Map<String,String> getApplyedBillInfo(){

        StringBuilder sql = new StringBuilder();
        // The empty-string columns keep every alias exeSql reads present; the instance's own fid
        // serves as processinstanceid.
        sql.append("select ").append("a.fentitynumber entitynumber,")
            .append("a.fbusinesskey businesskey,")
            .append("'' formkey, '' formkeyview, ").append("a.fbilltype billtype,")
            .append("a.fid processinstanceid, '' taskDefinitionKey,")
            .append("a.fprocesstype processtype ").append(" from ").append(TableNameConstant.getHiProcInstTableName())
            .append(" a where a.fid = ?;");

        Object[] params = { fId };
        Map<String, String> exeSql = this.exeSql(sql.toString(), "WfTaskCenter.wf_hiprocinst.queryBillInfo", params);

		// If no row matched, the map is empty and entityNumber is null, so the load filters on
		// null.
		String entityNumber = exeSql.get("entitynumber");
		DynamicObject[] load = BusinessDataServiceHelper.load("wf_billsubjectmodel", "formkey",
				new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
		if(load != null && load.length >0){
			// Only the first matching subject model is used when several share the entity number.
			exeSql.put("formkeyview", load[0].getString("formkey"));
		}

		return exeSql;
	     
	}

	public Map<String, String> getToApplyBillInfo(){
		// formkey and taskDefinitionKey are empty literals here; only formkeyview comes from the
		// join.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey,b.fformkey formkeyview,a.fbilltype billtype,a.fprocinstid processinstanceid, '' taskDefinitionKey,a.fprocesstype processtype "
				+ " from t_wf_execution a left join t_wf_billsubjectmodel b "
				+ "on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = { fId };
		return this.exeSql(sql, "WfTaskCenter.wf_execution.queryBillInfo", params);
	}
	
	private Map<String, String> exeSql(String sql, String queryKey, Object[] params) {
		// Stays empty when the query returns no row; only the first row is read even if more
		// match.
		Map<String, String> billInfo = new HashMap<>();
		// try-with-resources closes the DataSet after the first row is read or the query returns
		// none.
		try (DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				billInfo.put("entitynumber", row.getString("entitynumber"));
				billInfo.put("businesskey", row.getString("businesskey"));
				billInfo.put("formkey", row.getString("formkey"));
				billInfo.put("formkeyview", row.getString("formkeyview"));
				billInfo.put("billtype", row.getString("billtype"));
				billInfo.put("taskDefinitionKey", row.getString("taskDefinitionKey"));
				// 流程应用类型
				billInfo.put("processtype", row.getString("processtype"));
				Long procInstanceId = row.getLong("processinstanceid");
				// The key is left out when WfUtils.isNotEmpty rejects the id, so callers must
				// handle a missing processinstanceid.
				if (WfUtils.isNotEmpty(procInstanceId)) {
					billInfo.put("processinstanceid", String.valueOf(procInstanceId));
				}
			}
		}
		return billInfo;
	}

}
