/*
 * Repairs the business-mapping fields stored on workflow task rows by recomputing them from each
 * task and rewriting them in batches, resuming from a progress map that is kept as JSON in the
 * configuration center. execute parses that map, picks a capped number of entity#scope pairs
 * through getUpdateEntitys, loads one batch of tasks for each pair, and has calcAndCollectParams
 * build index-aligned parameter rows for the main, multi-language and "_A" extend tables.
 * executeUpdateSql writes those rows, while the participant and historic-comment variants first
 * fan each task row out to the rows linked to that task. After each batch the pair's cursor date
 * moves back or its entry is removed, and the whole map is saved again through
 * updateNeedUpdateExtFieldEntitynumbers.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.feature.taskfield.TaskExtendFieldHelper;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * 此命令用于修复将代办业务字段重新同步到库
 */
public class RepairTaskBusinessFieldCmd implements Command<Void> {

	// 每次更新的数量
	private static final int UPDATE_SIZE = 300;
	// 每次计算的次数
	private static final int UPDATE_TIMES = 5;
	// 更新历史任务的最后截至日期
	private static final String UPDATE_LASTDATE = "2022-5-10 00:00:00";
	
	/**
	 * Configuration key whose value, when not blank, replaces UPDATE_SIZE; the value must be an
	 * integer string. The same number is both the task batch loaded per pair and the JDBC batch
	 * size.
	 */
	private static final String KEY_SIZE = "workflow.task.needUpdateExtField.size";
	
	/**
	 * Configuration key whose value, when not blank, replaces UPDATE_TIMES as the cap on
	 * entity#scope pairs handled in one run.
	 */
	private static final String KEY_TIMES = "workflow.task.needUpdateExtField.times";

	/**
	 * Configuration key for the cutoff date; historic tasks older than it stop being repaired.
	 * When it is unset, UPDATE_LASTDATE is used.
	 */
	private static final String KEY_HISTASKUPDATELASTDATE = "workflow.task.needUpdateExtField.hitask.lastdate";

	/**
	 * Scope names. They are also the keys inside a new-format entity entry of the progress map and
	 * the suffixes of the entity#scope pairs.
	 */
	private static final String STR_WFTASK = "wf_task";
	
	private static final String STR_WFPARTICIPANT = "wf_participant";
	
	private static final String STR_WFHITASK = "wf_hitaskinst";

	/**
	 * Column prefix that routes a field to the "_A" extend table instead of the main table.
	 */
	private static final String STR_APOINT = "A.";

	/**
	 * Cursor dates are written with this zero-padded pattern, so comparing two such strings
	 * lexicographically gives the same order as comparing the dates.
	 */
	private static final String STR_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Field keys handled as multi-language values: written to the main table and also, once per
	 * language, to the "_l" table.
	 */
	private static final String[] MULFIELDARR = { "biz_strmul1", "biz_strmul2" };
	
    /**
     * JSON progress map from entity number to either a single date string (old format) or a map
     * from scope to a field-to-date map (new format).
     */
    private String entityNumbers;

    private Log logger = LogFactory.getLog(RepairTaskBusinessFieldCmd.class);
    
    /**
     * Takes the progress map as JSON text; nothing is parsed until execute runs.
     */
    public RepairTaskBusinessFieldCmd(String entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    /**
     * Always returns null. Its work shows only in the database updates and in the progress map
     * saved at the end.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        
        // A blank map means nothing is pending, and the stored progress is left as it is.
        if(StringUtils.isBlank(entityNumbers)) {
            return null;
        }
        
        // Example of the shape:
        // {"E1":"<date>","E2":{"wf_task":{"f1":"<date>"},"wf_hitaskinst":{"f2":"<date>"}}}. The
        // map is changed in place below and then written back.
        @SuppressWarnings("unchecked")
		Map<String,Object> needUpdateMap = (Map<String, Object>)SerializationUtils.fromJsonString(entityNumbers, Map.class);

        Object confSize = WfConfigurationUtil.getConfigCenterVal(RepairTaskBusinessFieldCmd.KEY_SIZE);
        Object confTimes = WfConfigurationUtil.getConfigCenterVal(RepairTaskBusinessFieldCmd.KEY_TIMES);
		Object confHiTaskUpdateLastDate = WfConfigurationUtil
				.getConfigCenterVal(RepairTaskBusinessFieldCmd.KEY_HISTASKUPDATELASTDATE);
        
        // Integer.parseInt throws if a configured value is not an integer string, so a bad setting
        // stops the run before any update.
        int size = StringUtils.isNotBlank(confSize) ? Integer.parseInt((String)confSize) : RepairTaskBusinessFieldCmd.UPDATE_SIZE;
        int times = StringUtils.isNotBlank(confTimes) ? Integer.parseInt((String) confTimes) : RepairTaskBusinessFieldCmd.UPDATE_TIMES;

        logger.debug(String.format("RepairTaskBusinessFieldCmd_startrepairdata：" + "size%s, times%s", size, times));
		// Each returned entry has the form "entity#scope"; the split below depends on that form.
		List<String> needUpdateEntitys = getUpdateEntitys(needUpdateMap, times);

        // 按实体进行查询处理
        Map<String,LinkedHashMap<String,String>> taskFieldMap = new HashMap<String,LinkedHashMap<String,String>>(2);
		DateFormat format = new SimpleDateFormat(RepairTaskBusinessFieldCmd.STR_DATEFORMAT);
		for (String entry : needUpdateEntitys) {
			String[] arr = entry.split("#");
			String entityNumber = arr[0];
			String scope = arr[1];
            // 新版本（按字段记录），老版本（按实体记录）
			Object entityObj = needUpdateMap.get(entityNumber);
			boolean isNewFormat = true;
			Map<String, Map<String, String>> tempEntityMap = null;
			String dateStr;
			// New format: the date passed to the query is the latest of the per-field dates stored
			// for this scope.
			if (entityObj instanceof Map) {
                // 新版本
                tempEntityMap = (Map<String, Map<String,String>>)entityObj;
                // The scope key exists here because getUpdateEntitys only emits a pair when the
                // entity's map contains that scope.
                Map<String, String> scopeObj = ((Map<String, Map<String,String>>)entityObj).get(scope);
				// 日期用降序
				dateStr = scopeObj.values().stream().sorted(Comparator.reverseOrder()).findFirst().get();
            } else {
                // Old format: a single date string covers the whole entity and is used only for
                // the wf_task scope.
                isNewFormat = false;
                dateStr = (String)entityObj;
            }
			Date date;
            try {
                date = format.parse(dateStr);
            } catch (Exception e) {
                // An unparseable cursor falls back to the current time, so the query restarts from
                // the newest tasks.
                date = new Date();
				logger.warn("日期转换报错：" + e.getMessage());
            }
            
            // Returns at most size tasks, newest first; the date acts as the resume point written
            // by earlier runs.
            List<Entity> tasks = getTaskEntitys(scope, entityNumber, date, size);

            //收集需要更新的代办字段，代办副表字段，多语字段，单据数据id
            List<Object[]> mailTableParams = new ArrayList<>();
            Map<String, List<Object[]>> mulTableParams = new HashMap<String, List<Object[]>>();
            List<Object[]> extendTableParams = new ArrayList<>();
            List<Object> ids = new ArrayList<>();

            // The same LinkedHashMap drives both the parameter rows and the SQL column lists, so
            // their column orders match.
            LinkedHashMap<String,String> taskField = getBusinessField(scope, taskFieldMap);
            calcAndCollectParams(tasks, taskField, mailTableParams, extendTableParams, mulTableParams, ids, scope);
            // While participant sync is not finished, no participant rows are written. Instead,
            // participant progress is recorded so that those rows can be replayed later.
            boolean particiapntUpdateFinish = WfConfigurationUtil.isUpdateTaskToParticipantComplete();
            if (WfUtils.isNotEmptyForCollection(tasks)) {
                logger.debug("RepairTaskBusinessFieldCmd_开始写库");
                //批量更新主表字段、多语言字段和子表字段
				if (RepairTaskBusinessFieldCmd.STR_WFTASK.equals(scope)) {
					executeUpdateSql("t_wf_task", taskField, ids, mailTableParams, extendTableParams, mulTableParams,
							size);
                    
                    // 同步权限人数据
                    if (particiapntUpdateFinish) {
						executeIdentityLinkUpdateSql(taskField, ids, mailTableParams, extendTableParams, mulTableParams,
								size);
                    } else if (tempEntityMap != null) {
						// Seeding from the pre-batch task cursor means a later participant replay
						// also covers the tasks written in this batch. The copy keeps the clamping
						// of the task cursor below from changing it.
						if (tempEntityMap.get(RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT) == null) {
							Map<String, String> firstDate = new HashMap<String, String>(
									tempEntityMap.get(scope));
							tempEntityMap.put(RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT, firstDate);
                        } else {
							Map<String, String> task = tempEntityMap.get(scope);
							Map<String, String> participangt = tempEntityMap
									.get(RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT);
                            // Per field, the participant cursor keeps the later of the two dates,
                            // so a replay covers the wider range. For example, task f1=T3 and
                            // participant f1=T2 with T2<T3 makes participant f1=T3.
                            task.entrySet().forEach(field -> {
                                if (WfUtils.isNotEmpty(participangt.get(field.getKey()))) {
                                    String formatDate1 = participangt.get(field.getKey());
                                    if (field.getValue().compareTo(formatDate1) > 0) {
                                        participangt.put(field.getKey(), field.getValue());
                                    }
                                } else {
									participangt.put(field.getKey(), field.getValue());
                                }
                            });
                        }
                    }
				} else if (RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT.equals(scope)) {
					// With the sync unfinished, a participant pair writes nothing and, further
					// down, keeps its progress entry unchanged.
					if (particiapntUpdateFinish) {
						executeIdentityLinkUpdateSql(taskField, ids, mailTableParams, extendTableParams, mulTableParams,
								size);
                    }
                } else {
					// Historic tasks update their own table and then the historic comments linked
					// to each task.
					executeUpdateSql("t_wf_hitaskinst", taskField, ids, mailTableParams, extendTableParams,
							mulTableParams, size);
                    executeUpdateHicomementSql(taskField, ids, mailTableParams, extendTableParams, mulTableParams, size);
                }
                logger.debug("RepairTaskBusinessFieldCmd_写库完成");
            }

            // A full batch means more tasks may remain, so the cursor moves to the oldest create
            // date in this batch. A shorter batch means the scope is exhausted, and its entry is
            // dropped.
            if (tasks.size() == size) {
                //增加时间跳过以避免每次都读取
                Date lastDate = tasks.get(size - 1).getCreateDate();
                if (isNewFormat && tempEntityMap != null) {
                    // 新版本，以日期为单位
                    String formatDate = format.format(lastDate);
					// Stays null if the cutoff cannot be parsed; no cutoff is then applied.
					Date updateLastDate = null;
                    try {
						// 有截至时间点则不再更新时间点前的历史任务数据
						updateLastDate = format.parse(confHiTaskUpdateLastDate != null
								? (String) confHiTaskUpdateLastDate
								: RepairTaskBusinessFieldCmd.UPDATE_LASTDATE);
                    } catch (ParseException e) {
						logger.info(
								"format updateLastDate is error, errorinfo is:" + confHiTaskUpdateLastDate);
                    }
					// A historic batch that has already reached past the cutoff ends the repair
					// for that scope. The entity is removed once no scope is left for it.
					if (RepairTaskBusinessFieldCmd.STR_WFHITASK.equals(scope) && updateLastDate != null
							&& lastDate.before(updateLastDate)) {
						// 历史任务不更新
						tempEntityMap.remove(scope);
						if (tempEntityMap.isEmpty()) {
							needUpdateMap.remove(entityNumber);
                        }
                        continue;
					} else if (RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT.equals(scope)
							&& !particiapntUpdateFinish) {
                        continue;
                    }
					Map<String, String> scopeMap = tempEntityMap.get(scope);
                    // Only field dates later than the batch's oldest date are pulled back. For
                    // example, f1=T3 and f2=T1 with batch oldest T2 (T1<T2<T3) gives f1=T2 and
                    // f2=T1, so the next run starts from T2.
                    scopeMap.entrySet().forEach(field -> {
                        if (field.getValue().compareTo(formatDate) > 0) {
							scopeMap.put(field.getKey(), formatDate);
                        }
					});
					tempEntityMap.put(scope, scopeMap);
					needUpdateMap.put(entityNumber, tempEntityMap);
                } else {
                    // 老版本
					needUpdateMap.put(entityNumber, format.format(lastDate));
                }
            } else { // 将实体的进度点删除
				// Entries kept here for an unfinished participant sync are revisited by later
				// runs.
				if (isNewFormat && tempEntityMap != null) {
					if (RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT.equals(scope) && !particiapntUpdateFinish) {
                        continue;
                    }
					tempEntityMap.remove(scope);
					if (tempEntityMap.isEmpty()) {
						needUpdateMap.remove(entityNumber);
                    }
                } else {
					needUpdateMap.remove(entityNumber);
                }
            }
        }

		// The full map is saved, including entities that this run did not reach, so their progress
		// is kept.
		String confValue = SerializationUtils.toJsonString(needUpdateMap);
		updateNeedUpdateExtFieldEntitynumbers(confValue);
        return null;

    }

	/**
	 * Copies each task's computed values onto every historic comment of that task and writes them
	 * to t_wf_hicomment. It relies on taskIds, mainTableParams and extendTableParams sharing the
	 * same index per task, as calcAndCollectParams builds them.
	 */
	private void executeUpdateHicomementSql(LinkedHashMap<String, String> taskField, List<Object> taskIds,
			List<Object[]> mainTableParams, List<Object[]> extendTableParams,
			Map<String, List<Object[]>> mulTableParams, int size) {
        Map<Long, List<Long>> map = new HashMap<>();
		List<Long> taskIdList = new ArrayList<>(taskIds.size());
		// The cast requires every task id to be a Long.
		taskIds.forEach(x -> taskIdList.add((Long) x));
        List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByTaskIds(taskIdList);
        // 以taskId为key
        comments.forEach(comment -> {
            // Groups comment ids by task id; a task with several comments collects them all in one
            // list.
            List<Long> idList = Optional.ofNullable(map.get(comment.getTaskId())).orElseGet(ArrayList::new);
            idList.add(comment.getId());
            map.put(comment.getTaskId(), idList);
        });

        // 根据taskId重新组装mainTableParam、extendTableParams、mulTableParams
		// 要比taskId的返回多
		List<Object[]> newParams = new ArrayList<Object[]>(mainTableParams.size());
		List<Object[]> newExtendTableParams = new ArrayList<Object[]>(extendTableParams.size());
        List<Object> ids = new ArrayList<>(taskIds.size());
        // 按taskId做主循环
        int len = taskIds.size();
        // A task with no comments produces no rows. For example, task 7 with comments 70 and 71
        // produces two rows with the same values, with fid set to 70 and 71.
        for (int i = 0; i < len; i++) {
            if (WfUtils.isNotEmptyForCollection(map.get(taskIds.get(i)))) {
                List<Long> tempList = map.get(taskIds.get(i));
                for (Long id : tempList) {
                    ids.add(id);
                    Object[] mainTableParam = ArrayUtils.clone(mainTableParams.get(i));
                    // The last main-table parameter is the fid of the WHERE clause.
                    mainTableParam[mainTableParam.length - 1] = id;
                    newParams.add(mainTableParam);
                    Object[] extendTableParam = ArrayUtils.clone(extendTableParams.get(i));
                    // Position 0 of an extend row is the fid column of the insert.
                    extendTableParam[0] = id;
                    newExtendTableParams.add(extendTableParam);
                }
            }
        }
        Map<String, List<Object[]>> newMulTableParams = new HashMap<>(mulTableParams.size());
		// Multi-language rows end with fid followed by the locale, which is why the second-to-last
		// slot is swapped for each comment id.
		mulTableParams.forEach((lang, paramList) -> {
            List<Object[]> tmpList = new ArrayList<>(paramList.size());
            for (int index = 0; index < paramList.size(); index++) {
                Object[] params = paramList.get(index);
                // 倒数第二个是fid
                Object tmpTaskId = params[params.length - 2];
                List<Long> hicommentIds = map.get(tmpTaskId);
                if (WfUtils.isNotEmptyForCollection(hicommentIds)) {
                    hicommentIds.forEach(commentId -> {
						List<Object> tmp = new ArrayList<>();
                        Collections.addAll(tmp, params);
                        tmp.set(tmp.size() - 2, commentId);
                        tmpList.add(tmp.toArray());
                    });
                }
            }
            newMulTableParams.put(lang, tmpList);
        });
		// The ids collected here are comment ids, so the extend-table delete and insert apply to
		// comment rows.
		executeUpdateSql("t_wf_hicomment", taskField, ids, newParams, newExtendTableParams, newMulTableParams, size);
	}

	/**
	 * Same fan-out as executeUpdateHicomementSql, but over the identity links found for the task
	 * ids, written to t_wf_participant.
	 */
	private void executeIdentityLinkUpdateSql(LinkedHashMap<String, String> taskField, List<Object> taskIds,
			List<Object[]> mainTableParams, List<Object[]> extendTableParams,
			Map<String, List<Object[]>> mulTableParams, int size) {
        Map<Long, List<Long>> map = new HashMap<>();
        Long[] tasks = new Long[taskIds.size()];
        for (int i = 0; i < taskIds.size(); i++) {
            tasks[i] = (Long)taskIds.get(i);
        }
        List<IdentityLinkEntity> identityLinkEntities =
    			Context.getCommandContext().getIdentityLinkEntityManager().findIdentityLinksByTaskIds(tasks);
        // 以taskId为key
        identityLinkEntities.forEach(identityLinkEntity -> {
            // Groups identity-link ids under their task id, so each task maps to all of its links.
            List<Long> idList = Optional.ofNullable(map.get(identityLinkEntity.getTaskId())).orElseGet(ArrayList::new);
            idList.add(identityLinkEntity.getId());
            map.put(identityLinkEntity.getTaskId(), idList);
        });

        // 根据taskId重新组装mainTableParam、extendTableParams、mulTableParams
        List<Object[]> newParams = new ArrayList<Object[]>(mainTableParams.size()); // 要比taskId的返回多
        List<Object[]> newExtendTableParams = new ArrayList<>(extendTableParams.size()); // 要比taskId的返回多
        List<Object> ids = new ArrayList<>(taskIds.size());
        // 按taskId做主循环
        int len = taskIds.size();
        for (int i = 0; i < len; i++) {
            if (WfUtils.isNotEmptyForCollection(map.get((Long)taskIds.get(i)))) {
                List<Long> tempList = map.get((Long)taskIds.get(i));
                for (Long id : tempList) {
                    ids.add(id);
                    Object[] mainTableParam = ArrayUtils.clone(mainTableParams.get(i));
                    // The row keeps the task's field values; only the fid slot is replaced with
                    // the identity-link id.
                    mainTableParam[mainTableParam.length - 1] = id;
                    newParams.add(mainTableParam);
                    Object[] extendTableParam = ArrayUtils.clone(extendTableParams.get(i));
                    extendTableParam[0] = id;
                    newExtendTableParams.add(extendTableParam);
                }
            }
        }
        Map<String, List<Object[]>> newMulTableParams = new HashMap<>(mulTableParams.size());
        mulTableParams.forEach((lang,paramList) -> {
            List<Object[]> tmpList = new ArrayList<>(paramList.size());
            for (int index = 0; index < paramList.size(); index++) {
                Object[] params = paramList.get(index);
                // 倒数第二个是fid
                Object tmpTaskId = params[params.length - 2];
                List<Long> hiIdentityIds = map.get(tmpTaskId);
                if (WfUtils.isNotEmptyForCollection(hiIdentityIds)) {
                    hiIdentityIds.forEach(identityId -> {
                        List<Object> tmp = new ArrayList<Object>();
                        Collections.addAll(tmp, params);
                        tmp.set(tmp.size() - 2, identityId);
                        tmpList.add(tmp.toArray());
                    });
                }
            }
            newMulTableParams.put(lang, tmpList);
        });
		// The ids collected here are identity-link ids, so the extend-table delete and insert
		// apply to participant rows.
		executeUpdateSql("t_wf_participant", taskField, ids, newParams, newExtendTableParams, newMulTableParams, size);
	}

	/**
	 * Builds one parameter row per task for each table, appending in task order so that row i of
	 * every list belongs to ids.get(i). Main row: the non-extend field values in field-map order,
	 * then bizformat, then the task id. Extend row: the task id, then the "A." field values.
	 * Multi-language row: one value per multi-language field, then the task id and the language
	 * name.
	 */
	private void calcAndCollectParams(List<Entity> tasks, LinkedHashMap<String, String> taskField,
			List<Object[]> mainTableParams, List<Object[]> extendTableParams,
			Map<String, List<Object[]>> mulTableParams, List<Object> ids, String scope) {
        tasks.forEach(entity -> {
			List<Object> param = new ArrayList<Object>(taskField.size());
            List<Object> extendTableParam = new ArrayList<>(taskField.size());
			// Collects this task's multi-language values per language name; it is rebuilt for each
			// task.
			Map<String, List<Object>> tempLangParamArr = new HashMap<String, List<Object>>(taskField.size());
			// 填充代办业务字段数据
             TaskExtendFieldHelper.setTaskBizField(entity, scope);
            DynamicObject dynamicObject = entity.getDynamicObject();
            taskField.forEach((key, field) -> {
				if (StringUtils.startsWith(field, RepairTaskBusinessFieldCmd.STR_APOINT)) {
                    extendTableParam.add(dynamicObject.get(key));
				} else if (ArrayUtils.contains(RepairTaskBusinessFieldCmd.MULFIELDARR, key)) {
                    // A multi-language field also adds its default text to the main row, because
                    // the main UPDATE includes every column without the "A." prefix.
                    addLocaleStringField(param, tempLangParamArr, dynamicObject.getLocaleString(key));
                } else {
                    param.add(dynamicObject.get(key));
                }
            });
            ids.add(entity.getId());
            // 设置格式化字段（代办单据类型）
            param.add(dynamicObject.getString("bizformat"));
            // 代办id
            param.add(entity.getId());
            mainTableParams.add(param.toArray());
            // 多语
			for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> list = entry.getValue();
                // The task id and language name fill "where fid = ? and flocaleid = ?" in the "_l"
                // update.
                list.add(entity.getId());
                list.add(entry.getKey());
				List<Object[]> langParam;
                if (mulTableParams.get(entry.getKey()) == null) {
                    langParam = new ArrayList<>();
                } else {
                    langParam = mulTableParams.get(entry.getKey());
                }
                langParam.add(list.toArray());
                mulTableParams.put(entry.getKey(), langParam);
            }
            // Inserted at the front so that the id matches the fid column that leads the "_A"
            // insert.
            extendTableParam.add(0, entity.getId());
            extendTableParams.add(extendTableParam.toArray());
        });
	}

	/**
	 * Writes one set of rows in three steps: a batched UPDATE of the main table, one batched
	 * UPDATE of the "_l" table per language, and a delete followed by a batched insert on the "_A"
	 * table. Each statement's placeholder order follows the field-map order used in
	 * calcAndCollectParams.
	 */
	private void executeUpdateSql(String tableName, LinkedHashMap<String, String> taskField, List<Object> ids,
			List<Object[]> mainTableParams, List<Object[]> extendTableParams,
			Map<String, List<Object[]>> mulTableParams, int size) {
        try {
            //更新代办主表
			StringBuilder taskMainsql = new StringBuilder();
			taskMainsql.append("update ").append(tableName).append(" set ");
            taskField.entrySet().stream().filter(entry -> !StringUtils.startsWith(entry.getValue(), RepairTaskBusinessFieldCmd.STR_APOINT))
                      .forEach(entry -> taskMainsql.append(entry.getValue()).append("=?, "));
            taskMainsql.append("fextendformat = ? where fid = ?");
            WfDBUtils.executeBatch(taskMainsql.toString(), mainTableParams, size);
            // 更新多语表
			StringBuilder mulTableSql = new StringBuilder();
			mulTableSql.append("update ").append(tableName).append("_l set ");
			taskField.entrySet().stream().filter(entry -> ArrayUtils.contains(RepairTaskBusinessFieldCmd.MULFIELDARR, entry.getKey()))
                    .forEach(entry -> mulTableSql.append(entry.getValue()).append("=?,"));
            // Removes the trailing comma. When no multi-language field is mapped, mulTableParams
            // stays empty, so the loop below runs no statement.
            mulTableSql.replace(mulTableSql.length() - 1, mulTableSql.length(), "");
            mulTableSql.append(" where fid = ? and flocaleid = ?");
            for (Map.Entry<String, List<Object[]>> entrySet : mulTableParams.entrySet()) {
                WfDBUtils.executeBatch(mulTableSql.toString(), entrySet.getValue(), size);
            }
            // 更新代办扩展表
			String taskClearSplitTableSql = "delete from " + tableName + "_A where fid in (?)";
            WfDBUtils.executeBatchDeleteByIn(taskClearSplitTableSql, ids, null, false);
			StringBuilder taskSplitTablesql = new StringBuilder();
			taskSplitTablesql.append("insert into ").append(tableName).append("_A").append(" (fid");
            List<Map.Entry<String, String>> splitFieldList = taskField.entrySet().stream()
                    .filter(entry -> StringUtils.startsWith(entry.getValue(), RepairTaskBusinessFieldCmd.STR_APOINT))
                    .collect(Collectors.toList());

            // The "A." prefix is stripped to get the bare column name in the "_A" table.
            splitFieldList.forEach(entry -> taskSplitTablesql.append(",").append(entry.getValue().replace(RepairTaskBusinessFieldCmd.STR_APOINT, "")));
            taskSplitTablesql.append(") values (?");
            splitFieldList.forEach(entry -> taskSplitTablesql.append(",").append("?"));
            taskSplitTablesql.append(")");
            WfDBUtils.executeBatch(taskSplitTablesql.toString(), extendTableParams, size);

        } catch (Exception e) {
			// Any exception is logged and rethrown, so the caller does not move the cursor.
			logger.info("executeUpdateSql:" + WfUtils.getExceptionStacktrace(e));
			throw new RuntimeException(e);
        }
    }

	/**
	 * 获取代办实体
	 */
	private List<Entity> getTaskEntitys(String scope, String entityNumber, Date date, int size) {
        // 按实体获取当前处理完成size长度的代办
		List<Entity> entitys = new ArrayList<Entity>();
        // Participant pairs read live tasks, just as wf_task pairs do; any other scope reads
        // historic task instances.
        if (RepairTaskBusinessFieldCmd.STR_WFTASK.equals(scope) || RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT.equals(scope)) {
            entitys.addAll(Context.getCommandContext().getTaskEntityManager().findTasksByEntityNumber(entityNumber, date,
					"createdate desc", size));
        } else {
            entitys.addAll(Context.getCommandContext().getHistoricTaskInstanceEntityManager().getHiTasksByEntitynumber(
					entityNumber, date, "createdate desc", size));
        }
		logger.debug("RepairTaskBusinessFieldCmd_查询到的数量:" + entitys.size());
        return entitys;
    }

	/**
	 * 获取需要更新的实体， 实体#代办类型（wf_task待办、 wf_hitaskinst历史任务 、wf_participant权限人）
	 * 
	 * @param updateMap
	 * @param size 次数
	 */
	private List<String> getUpdateEntitys(Map<String, Object> updateMap, int size) {
		// Returns at most size entity#scope pairs. Every wf_task pair comes first, in map order,
		// then historic pairs, then participant pairs. For example, with size 5 and entities A, B
		// and C each holding wf_task and wf_hitaskinst, the result is A, B and C for wf_task, then
		// A and B for wf_hitaskinst.
		List<String> list = new ArrayList<String>(5);
		List<String> tempHiTaskList = new ArrayList<String>(size);
		List<String> participant = new ArrayList<String>(size);
        for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
            String entityNumber = entry.getKey();
            Object entityObj = entry.getValue();
            // New-format entries are read from their scope keys; old-format entries always yield a
            // wf_task pair.
            if (entityObj instanceof Map) {
				Map<String, Object> entityMap = (Map<String, Object>) entityObj;
				if (entityMap.containsKey(RepairTaskBusinessFieldCmd.STR_WFTASK)) {
					list.add(buildTempValue(entityNumber, RepairTaskBusinessFieldCmd.STR_WFTASK));
                }
				if (entityMap.containsKey(RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT)
						&& participant.size() <= size) {
					participant.add(entityNumber);
                }
				if (entityMap.containsKey(RepairTaskBusinessFieldCmd.STR_WFHITASK)
						&& tempHiTaskList.size() <= size) {
					tempHiTaskList.add(entityNumber);
                }
            } else { // 老代码，默认只有待办数据
				list.add(buildTempValue(entityNumber, RepairTaskBusinessFieldCmd.STR_WFTASK));
            }
            // 够次数直接返回
            if (list.size() >= size) {
                return list;
            }
        }

        // 补充需要执行的历史任务的实体
		if (!tempHiTaskList.isEmpty()) {
            int len = tempHiTaskList.size();
			for (int i = 0; i < len; i++) {
				list.add(buildTempValue(tempHiTaskList.get(i), RepairTaskBusinessFieldCmd.STR_WFHITASK));
                //超过的不计算
                if (list.size() >= size) {
                    return list;
                }
            }
        }
        // 补充需要执行的权限人的实体
		if (!participant.isEmpty()) {
            int len = participant.size();
            for (int i = 0; i < len; i++) {
				list.add(buildTempValue(participant.get(i), RepairTaskBusinessFieldCmd.STR_WFPARTICIPANT));
                //超过的不计算
                if (list.size() >= size) {
                    return list;
                }
            }
        }

        return list;
    }

	/**
	 * Builds the "entity#scope" form that execute splits on "#".
	 */
	private String buildTempValue(String key, String value) {
		return key + "#" + value;
	}

	/**
	 * 获取代办业务字段信息
	 * 
	 * @param scope scope实体
	 * @param map
	 * @return 字段名与表字段的映射
	 */
	private LinkedHashMap<String, String> getBusinessField(String scope,
			Map<String, LinkedHashMap<String, String>> map) {
        // Cached per scope in the map that execute passes in.
        if (map.get(scope) != null) {
			return map.get(scope);
        }
		LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(scope);
        // Extension mapping fields are included only when this setting is on; base business
        // mapping fields are always included.
        Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
        dataEntityType.getAllFields().entrySet().forEach(entry ->{
            if (TaskExtendFieldUtil.isBusinessMappingField(entry.getValue())
                    || (allowExtendTaskFields && TaskExtendFieldUtil.isBusinessMappingExtField(entry.getValue()))) {
                // A field stored in a table group is mapped as "group.alias". The "A." prefix
                // routes it to the "_A" table; other fields map to their alias in the main table.
                if(StringUtils.isNotBlank(entry.getValue().getTableGroup())){
					fieldMap.put(entry.getKey(),
							entry.getValue().getTableGroup() + "."
									+ entry.getValue().getAlias());
                }else {
					fieldMap.put(entry.getKey(), entry.getValue().getAlias());
                }
            }
        });
		map.put(scope, fieldMap);
        return fieldMap;
    }

    /**
     * Saves the progress JSON into the wf_confcenter record with this key. If no such record
     * exists, nothing is saved, and the next run starts from the old progress.
     */
    private void updateNeedUpdateExtFieldEntitynumbers(String value) {
        QFilter filter = new QFilter("key", "=" ,"workflow.task.needUpdateExtFieldEntitynumbers");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value", new QFilter[]{filter});
        if (null != dynamicObject) {
            dynamicObject.set("value", value);
            SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
        }
    }

	private void addLocaleStringField(List<Object> tempParamArr, Map<String, List<Object>> tempLangParamArr,
			ILocaleString ls) {
        // The main table receives the default text, or a single space when it is blank.
        tempParamArr.add(StringUtils.isNotBlank(ls.toString()) ? ls.toString() : " ");
        //所有支持的语言拼成语言栏位和具体的语言值
        Lang[] supportLangs = WfMultiLangUtils.getSupportLangs();
        for(Lang lang : supportLangs){
            String key = lang.name();
            String value = ls.get(key);
			// Each language list gets one value per multi-language field, appended in field-map
			// order, with a single space standing in for a blank value.
			List<Object> paramList = Optional.ofNullable(tempLangParamArr.get(key)).orElseGet(ArrayList::new);
            if (StringUtils.isNotBlank(value)) {
                paramList.add(value);
            } else {
                paramList.add(" ");
            }
            tempLangParamArr.put(key, paramList);
        }
    }

}
