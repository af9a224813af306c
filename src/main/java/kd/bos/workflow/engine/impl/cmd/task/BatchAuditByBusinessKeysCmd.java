/*
 * Batch-approves or batch-rejects audit-flow tasks for one user, found by business key, and
 * reports which keys succeeded and which failed. It first queries participant rows to map each key
 * to a task id. It then re-queries those tasks and drops any whose batch-op flag forbids the
 * requested operation. The remaining ids go to BatchCompleteTask, and the result map holds a
 * comma-joined successIds string and an errorInfos list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class BatchAuditByBusinessKeysCmd implements Command<Map<String, Object>>{
	
	protected List<String> businessIds;
	protected Map<String, Object> variables;

	public BatchAuditByBusinessKeysCmd(List<String> businessKeys, Map<String, Object> param){
		this.businessIds = businessKeys;
		this.variables = param;
	}
	
	@Override
	public Map<String, Object> execute(CommandContext commandContext){
		
		Map<String, Object> ret = new HashMap<>();
		//summary
		Map<String, Object> successIds = new HashMap<>();
		Map<String, Object> checkedIds = new HashMap<>();
		List<String> errorInfos = new ArrayList<>();
		
		//param_check
		boolean paramError = true;
		// Both the audit user and the operation type must be present and the key list non-empty;
		// otherwise paramError stays true and the result carries only the parameter error, with no
		// successIds entry.
		if(variables != null && WfUtils.isNotEmptyForCollection(businessIds)){
			Object pAuditUserId = variables.get(VariableConstants.AUDITUSERID);
			Object pBatchOpType = variables.get(VariableConstants.BATCHOPTYPE);
			
			if(pAuditUserId != null && pBatchOpType != null){
				paramError = false;
				StringBuilder sql;
				
				StringBuilder taskIds = new StringBuilder();
				// parseLong throws NumberFormatException if the audit user value is not numeric.
				Long userId = Long.parseLong(pAuditUserId.toString());
				
				// 业务主键以参数方式绑定
				StringBuilder ids = new StringBuilder();
				List<Object> params = new ArrayList<>();
				// Each business key becomes one placeholder, so three keys give "?,?,?", and
				// params holds the keys in order followed by the user id for the trailing fuserid
				// placeholder.
				for(String businessId : businessIds){
					if(ids.length() > 0){
						ids.append(",");
					}
					ids.append("?");
					params.add(businessId);
				}
				params.add(userId);
				
				sql = new StringBuilder();
				sql.append("select a.fbusinesskey,b.ftaskid from t_wf_execution a left join t_wf_participant b on a.fid=b.fprocinstid ");
				sql.append("where a.fprocesstype='AuditFlow' and a.fisscope='1' and b.ftype='participant' and a.fbusinesskey in (");
				sql.append(ids);
				sql.append(") and b.fuserid=? ");
				try(DataSet ds = DB.queryDataSet("BatchAuditByBusinessKeys1", DBRoute.workflow, sql.toString(), params.toArray())){
					Iterator<Row> iter = ds.iterator();
					while(iter.hasNext()){
						Row row = iter.next();
						Long taskId = row.getLong("ftaskid");
						String businessKey = row.getString("fbusinesskey");
						taskIds.append(",").append(taskId);
						// If several tasks match one business key, the later row overwrites that
						// key's map entry, while every task id stays in taskIds.
						successIds.put(businessKey, taskId);
					}
				}
				
				String taskIdsStr = taskIds.toString();
				if(!successIds.isEmpty()){
					sql = new StringBuilder();
					// substring(1) removes the leading comma that every appended id carries.
					sql.append("select fid,fbusinesskey from t_wf_task where fid in (").append(taskIds.substring(1)).append(") ");
					// The rows this query returns are the failures: for approve a task passes only
					// if fbatchop begins with "1-", and for reject only if it ends with "-1". With
					// any other operation type no condition is added, so every found task comes
					// back and is counted as failed.
					if("approve".equals(pBatchOpType)){
						sql.append("and fbatchop not like '1-%' ");
					}
					if("reject".equals(pBatchOpType)){
						sql.append("and fbatchop not like '%-1' ");
					}
					try(DataSet ds = DB.queryDataSet("BatchAuditByBusinessKeys2", DBRoute.workflow, sql.toString())){
						Iterator<Row> iter = ds.iterator();
						while(iter.hasNext()){
							Row row = iter.next();
							String businessKey = row.getString("fbusinesskey");
							Long fid = row.getLong("fid");
							// Moving the key from successIds to checkedIds keeps it out of the
							// success list and also out of the later not-found message.
							successIds.remove(businessKey);
							checkedIds.put(businessKey, businessKey);
							
							if("approve".equals(pBatchOpType)){
								errorInfos.add(String.format(ResManager.loadKDString("“%s”处理失败，不能批量同意。","BatchAuditByBusinessKeysCmd_0","bos-wf-engine"), businessKey));
							}
							if("reject".equals(pBatchOpType)){
								errorInfos.add(String.format(ResManager.loadKDString("“%s”处理失败，不能批量驳回。","BatchAuditByBusinessKeysCmd_1","bos-wf-engine"), businessKey));
							}
							// Drops a task that cannot be batch-processed from the comma-prefixed
							// id list, e.g. ",11,12" minus 11 gives ",12"; only whole ids are
							// matched, so an id that starts with the same digits is kept.
							taskIdsStr = taskIdsStr.replaceAll("," + fid + "(?=,|$)", "");
						}
					}
				}
				
				// taskIdsStr is empty when nothing matched or every found task was filtered out,
				// and then no completion runs.
				if(taskIdsStr.length() > 0){
					new BatchCompleteTask(taskIdsStr.substring(1), null, false, variables).execute(commandContext);
				}
				
				List<String> successIdList = new ArrayList<>();
				// Walking the input list keeps the caller's key order in successIds; a key that
				// neither succeeded nor was rejected by the batch-op check gets the not-found
				// message.
				for(String s : businessIds){
					if(successIds.containsKey(s)){
						successIdList.add(s);
					}else if(!checkedIds.containsKey(s)){
						errorInfos.add(String.format(ResManager.loadKDString("%s失败，未找到符合条件的任务。","BatchAuditByBusinessKeysCmd_2","bos-wf-engine"), s));
					}
				}
				
				ret.put("successIds", WfUtils.listToString(successIdList, ","));
				ret.put("errorInfos", errorInfos);
			}
		}
		
		if(paramError){
			errorInfos.add(ResManager.loadKDString("参数错误，请检查。","BatchAuditByBusinessKeysCmd_3","bos-wf-engine"));
			ret.put("errorInfos", errorInfos);
		}
		
		return ret;
	}
}
