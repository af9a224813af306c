/*
 * Builds the list of clean-task settings for one application. The switch picks init methods that
 * append hard-coded CleanTaskConfigParam entries. mateDynamicConfig then overlays rows from
 * wf_cleandynamicconfig, matching each entry by entity number plus order, and filters entries by
 * status and clean moment. The final list is written to the debug log. Process-mode entries carry
 * a clean moment and positional table flags, while timing-mode entries carry retention, limit and
 * step values in an Object array read by initTimingConfig. Date cut-offs inside filters are
 * computed from WfUtils.now() on each call, so every call rebuilds fresh entries.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * All members are static and the only shared state is the logger; callers use
 * getCleanTaskConfigParams and never create an instance.
 */
public class CleanConfigFactory {

	private static Log log = LogFactory.getLog(CleanConfigFactory.class);

	private CleanConfigFactory() {
	}

	/**
	 * Only appName "wfs" switches the mode to this value; every other application is handled in
	 * timing mode.
	 */
	private static final String VALUE_MODE_PEOCESS = "process";

	private static final String VALUE_MODE_TIMING = "timing";

	/**
	 * A process-mode entry is kept when its moment equals the caller's moment or equals
	 * VALUE_MOMENT_ALL.
	 */
	private static final String VALUE_MOMENT_IMMEDIATE = "immediate";

	private static final String VALUE_MOMENT_RETENTION = "retention";

	private static final String VALUE_MOMENT_ALL = "all";

	/**
	 * The three disposal values are set by initTimingDeleteConfig or initProcessDeleteConfig,
	 * initTimingTransferConfig and initTimingCompactConfig respectively, and a dynamic row may
	 * replace them in timing mode.
	 */
	private static final String VALUE_DISPOSALTYPE_DELETE = "delete";

	private static final String VALUE_DISPOSAL_TRANSFER = "transfer";

	private static final String VALUE_DISPOSALTYPE_COMPACT = "compact";

	/**
	 * Passed as the clean index of process-mode entries; each of those entries uses one of these
	 * two values.
	 */
	private static final String VALUE_BUSINESSKEY = "businessKey";

	private static final String VALUE_PROCESSINSTANCEID = "processInstanceId";

	/**
	 * Cut-off patterns for the devops filters; the formatted text is compared with "<" against the
	 * stored number or type field.
	 */
	private static final String YYYYMMDD = "yyyyMMdd";

	private static final String YYYYMM = "yyyyMM";
	
	private static final String YYYYMMDDHHMM = "yyyyMMddHHmm";

	private static final String WF_MESSAGE = "wf_message";

	private static final String WF_EVT = "wf_evt";

	private static final String WF_DEVOPS = "wf_devops";

	private static final String WFS_COMPACT= "wfs_compact";
	
	/**
	 * Returns an empty, mutable list when appName is empty, unknown, or is "wfs" without a clean
	 * moment. Otherwise returns only the entries that survive the dynamic overlay.
	 */
	public static List<CleanTaskConfigParam> getCleanTaskConfigParams(String appName, String cleanMoment) {
		List<CleanTaskConfigParam> allConfigParams = new ArrayList<>(10);
		if(WfUtils.isEmpty(appName)) {
			return allConfigParams;
		}
		// Default for every app except "wfs", which resets it to process mode below.
		String cleanMode = VALUE_MODE_TIMING;
		// 初始化清理配置
		switch (appName) {
		// 流程引擎
		case "wfs":
			cleanMode = VALUE_MODE_PEOCESS;
			// Process mode needs a moment to choose entries, so "wfs" stops here without building
			// anything; the other apps never read cleanMoment except in the log line.
			if(WfUtils.isEmpty(cleanMoment)) {
				return allConfigParams;
			}
			// Besides its process entries, initWfsConfig also appends the compact and delete
			// timing entries; they are then merged and filtered under process mode like the rest.
			initWfsConfig(allConfigParams);
			break;
        // Builds only the compact and biz-flow delete entries, in timing mode, without the process
        // entries.
        case WFS_COMPACT:
        	initWfsCompactConfig(allConfigParams);
			break;
		// 事件
		case WF_EVT:
			initWfEvtConfig(allConfigParams);
			break;
		case WF_DEVOPS:
			initWfdevopsConfig(allConfigParams);
			break;
		// 消息框架
		case WF_MESSAGE:
			initMessageConfig(allConfigParams);
			break;
		// An unknown app leaves the list empty, so the emptiness check below returns before any
		// database query.
		default:
			break;
		}
		if (WfUtils.isEmptyForCollection(allConfigParams)) {
			return allConfigParams;
		}
		// Overlays stored settings and drops disabled or non-matching entries; the returned list
		// is a new list, but its elements are the same objects, mutated in place.
		List<CleanTaskConfigParam> result = mateDynamicConfig(allConfigParams, cleanMode, cleanMoment);
		writeResultToLog(appName, cleanMoment, result);
		return result;

	}

	/**
	 * Builds text such as "A[B,C],D" for main entities A and D, where A has related entities B and
	 * C. After appending "A[B,C,", setCharAt turns the last comma into "]". The trailing comma
	 * after D is cut by the substring, and an empty result logs an empty bracket.
	 */
	private static void writeResultToLog(String appName, String cleanMoment,
			List<CleanTaskConfigParam> result) {
		StringBuilder logStr = new StringBuilder();
		for (CleanTaskConfigParam configParam : result) {
			logStr.append(configParam.getMainEntityNumber());
			if(!WfUtils.isEmptyForCollection(configParam.getRelaCleanConfigParams())) {
				logStr.append("[");
				for (RelaCleanConfigParam relaParam : configParam.getRelaCleanConfigParams()) {
					logStr.append(relaParam.getRelaEntityNumber()).append(",");
				}
				logStr.setCharAt(logStr.length() - 1, ']');
			}
			logStr.append(",");
		}
		log.debug(String.format("清理框架准备清理实体完成--所属应用[%s]-清理时机[%s]-清理实体[%s]", appName, cleanMoment,
				logStr.length() > 0 ? logStr.substring(0, logStr.length() - 1) : ""));
	}

	/**
	 * Matches each built-in entry to a stored row keyed by entity number and order. Missing rows
	 * fall back to the built-in values, and rows with status "0" drop the entry. In process mode,
	 * the stored moment replaces the built-in one before filtering. In timing mode, positive
	 * stored numbers and a non-empty disposal type override the built-in values.
	 */
	private static List<CleanTaskConfigParam> mateDynamicConfig(List<CleanTaskConfigParam> allConfigParams,
			String cleanMode, String cleanMoment) {
		List<CleanTaskConfigParam> result = new ArrayList<>(allConfigParams.size());
		
		// Both guards return an empty list rather than the input, so no entry passes without a
		// mode, and none passes in process mode without a moment.
		if(WfUtils.isEmpty(cleanMode)) {
			return result;
		}
		// This guard also makes the cleanMoment.equals calls below and in
		// disposeNotHaveDynamicConfig free of null dereference.
		if(VALUE_MODE_PEOCESS.equals(cleanMode) && WfUtils.isEmpty(cleanMoment)) {
			return result;
		}
		
		// A set, because several entries share one entity number with different orders, for
		// example wf_devopsindicator with orders 0 and 1.
		Set<String> entityNumbers = new HashSet<>(allConfigParams.size());
		for (CleanTaskConfigParam param : allConfigParams) {
			entityNumbers.add(param.getMainEntityNumber());
		}
		String selectFields = "entitynumber,cleanmoment,retentiontime,limitquantity,steplimitquantity,disposaltype,steplength,params,status,order";
		// Only rows for the current mode are read, so a timing row never overrides a process entry
		// of the same entity and order.
		QFilter[] filters = { new QFilter("entitynumber", "in", entityNumbers),
				new QFilter("cleanmode", "=", cleanMode) };
		DynamicObjectCollection dynConfigs = QueryServiceHelper.query("wf_cleandynamicconfig",
				selectFields, filters);
		// With no stored rows, every entry keeps its built-in settings and only the moment filter
		// applies.
		if (WfUtils.isEmptyForCollection(dynConfigs)) {
			for (CleanTaskConfigParam param : allConfigParams) {
				disposeNotHaveDynamicConfig(cleanMode, cleanMoment, param, result);
			}
			return result;
		}
		// The key is the entity number followed by the order, for example "wf_taskjob" and 1 give
		// "wf_taskjob1". A later row with the same key replaces an earlier one in the map.
		Map<String, DynamicObject> map = new HashMap<>(entityNumbers.size());
		for (DynamicObject dyn : dynConfigs) {
			map.put(dyn.getString("entitynumber") + dyn.getInt("order"), dyn);
		}
		for (CleanTaskConfigParam param : allConfigParams) {
			String entityNumber = param.getMainEntityNumber();
			DynamicObject dyn = map.get(entityNumber + param.getOrder());
			// An entry without a stored row is handled exactly as if no rows existed at all.
			if (dyn == null) {
				disposeNotHaveDynamicConfig(cleanMode, cleanMoment, param, result);
				continue;
			}
			// A disabled row removes the entry in both modes; the built-in settings are not used
			// as a fallback.
			if ("0".equals(dyn.getString("status"))) {
				log.debug(String.format("清理框架-主实体：[%s]，在动态清理配置列表配置了禁用，将不会执行清理操作。", param.getMainEntityNumber()));
				continue;
			}
			String paramsJson = dyn.getString("params");
			Map<String, Object> paramMap = null;
			// An empty params text yields an empty map, so every entry matched to a row ends with
			// a non-null params map.
			if (WfUtils.isEmpty(paramsJson)) {
				paramMap = new HashMap<>(16);
			} else {
				paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramsJson, Map.class);
			}
			param.setParams(paramMap);
			if (VALUE_MODE_PEOCESS.equals(cleanMode)) {
				// The stored moment wins even when empty; an empty stored moment matches neither
				// the caller's moment nor "all", so the entry is dropped.
				param.setCleanMoment(dyn.getString("cleanmoment"));
				if (cleanMoment.equals(param.getCleanMoment()) || VALUE_MOMENT_ALL.equals(param.getCleanMoment())) {
					result.add(param);
				}
			} else {
				// Only values above zero override. For example, a stored retentiontime of 0 keeps
				// the built-in 30 days of the wf_taskjob order-0 entry.
				if (dyn.getInt("retentiontime") > 0) {
					param.setRetentionTime(dyn.getInt("retentiontime"));
				}
				if (dyn.getInt("limitquantity") > 0) {
					param.setLimitQuantity(dyn.getInt("limitquantity"));
				}
				if (dyn.getInt("steplimitquantity") > 0) {
					param.setStepLimitQuantity(dyn.getInt("steplimitquantity"));
				}
				if (dyn.getInt("steplength") > 0) {
					param.setStepLength(dyn.getInt("steplength"));
				}
				if (WfUtils.isNotEmpty(dyn.getString("disposaltype"))) {
					param.setDisposalType(dyn.getString("disposaltype"));
				}
				// Timing entries are always kept once enabled; no moment applies to them.
				result.add(param);
			}
		}
		return result;
	}

	/**
	 * Fallback for entries without a stored row: process entries are filtered by their built-in
	 * moment, and timing entries are always added.
	 */
	private static void disposeNotHaveDynamicConfig(String cleanMode, String cleanMoment, CleanTaskConfigParam param,
			List<CleanTaskConfigParam> result) {
		if (VALUE_MODE_PEOCESS.equals(cleanMode)) {
			if (cleanMoment.equals(param.getCleanMoment()) || VALUE_MOMENT_ALL.equals(param.getCleanMoment())) {
				result.add(param);
			}
		} else {
			result.add(param);
		}
	}

	/**
	 * Each Object array here is read by initTimingConfig as retention, total limit, step limit,
	 * step length, table name, multi-language flag, log-form flag and optional order.
	 */
	private static void initWfdevopsConfig(List<CleanTaskConfigParam> configParams) {
		// 发送次数达到4次的指标数据，保留3天
		configParams.add(initTimingDeleteConfig( WF_DEVOPS,
				"wf_devopsindicator", "createDate",
				new QFilter("sendtimes", ">=", 4), null,
				new Object[] { 3, 50_000, 10_000, 10, "t_wf_devopsindicator",true,false,0 },null));
		
		//指标收集日表
		int days= WfConfigurationUtil.getDevopsIndicatorRetentionDays();
		// Same entity as the entry above but with order 1, so a stored row can target each one
		// separately; its retention comes from configuration instead of a fixed 3.
		configParams.add(initTimingDeleteConfig( WF_DEVOPS,
				"wf_devopsindicator", "createDate",
				 null, null,
				new Object[] { days, 50_000, 10_000, 10, "t_wf_devopsindicator",true,false,1 },null));

		// Cut-off for daily rows: the current time minus three months, formatted as year, month
		// and day digits, and compared with the type field.
		Calendar threeMonthscalendar = Calendar.getInstance();
		threeMonthscalendar.setTime(WfUtils.now());
		threeMonthscalendar.add(Calendar.MONTH, -3);
		String threeMonthscDateStr = new SimpleDateFormat(YYYYMMDD).format(threeMonthscalendar.getTime());
		QFilter threeMonthsFilter = new QFilter("number", "in",
				new String[] { "becAsyncMessageDaily", "becInstanceDaily", "bizProcessInstanceDaily",
						"expectionProcessDaily", "processInstanceDaily", "taskDaily", "asyncMessageDaily" })
								.and(new QFilter("type", "<", threeMonthscDateStr));
		// 指标收集，清理3个月前的日表类型的数据
		configParams.add(initTimingDeleteConfig( WF_DEVOPS,
				"wf_opbehaviorcollect", "createDate", threeMonthsFilter, null,
				new Object[] { 93, 5_000, 1000, 10, "t_wf_behaviorcollect",true,false,0},null));

		// Monthly rows use a cut-off one year back, formatted to year and month only, to match the
		// shorter type text.
		Calendar yearCalendar = Calendar.getInstance();
		yearCalendar.setTime(WfUtils.now());
		yearCalendar.add(Calendar.YEAR, -1);
		String yearDateStr = new SimpleDateFormat(YYYYMM).format(yearCalendar.getTime());
		// 月表
		QFilter yearFilter = new QFilter("number", "in",
				new String[] { "becAsyncMessageMonthily", "bizProcessInstanceMonthly", "processInstanceMonthily",
						"taskMonthily", "asyncMessageMonthily" })
								.and(new QFilter("type", "<", yearDateStr));
		// 指标收集，清理1年前的月表类型的数据
		configParams.add(initTimingDeleteConfig( WF_DEVOPS, "wf_opbehaviorcollect", "createDate", 
				yearFilter, null, new Object[] { 366, 10, 10, 30, "t_wf_behaviorcollect",true ,false,1},null));

		// Per-minute rows use a cut-off one hour back, formatted down to the minute; the order of
		// 2 keeps this entry apart from the two wf_opbehaviorcollect entries above.
		Calendar hourCalendar = Calendar.getInstance();
		hourCalendar.setTime(WfUtils.now());
		hourCalendar.add(Calendar.HOUR, -1);
		String hourDateStr = new SimpleDateFormat(YYYYMMDDHHMM).format(hourCalendar.getTime());
		// 小时表
		QFilter hourFilter = new QFilter("number", "in", new String[] { "becAsyncMessageMinutelyConsumer",
				"becAsyncMessageMinutelySend", "asyncMessageMinutelyConsumer", "asyncMessageMinutelySend" })
						.and(new QFilter("type", "<", hourDateStr));
		// 指标收集，清理1小时前的时表类型数据
		configParams.add(initTimingDeleteConfig( WF_DEVOPS, "wf_opbehaviorcollect", "createDate",
				hourFilter, null,
				new Object[] { 1, 5_000, 1000, 10, "t_wf_behaviorcollect",true ,false,2 },null));
		
		// Here the cut-off is compared with the number field rather than type; the array has seven
		// slots, so the order defaults to 0.
		Calendar monthscalendar = Calendar.getInstance();
		monthscalendar.setTime(WfUtils.now());
		monthscalendar.add(Calendar.MONTH, -1);
		String monthscDateStr = new SimpleDateFormat(YYYYMMDD).format(monthscalendar.getTime());
		// 实例指标，清理1个月之前的数据（number为按天的时间戳）
		configParams.add(initTimingDeleteConfig( WF_DEVOPS, "wf_evtinstance_statistics",
				"createDate", new QFilter("number", "<", monthscDateStr),
				null, new Object[] { 32, 5_000, 1000, 10, "t_wf_evtinstancecollect" ,false,false},null));

		// This filter receives a Date object instead of formatted text and compares it with
		// begintime.
		Calendar oneMonthCalendar = Calendar.getInstance();
		oneMonthCalendar.setTime(WfUtils.now());
		oneMonthCalendar.add(Calendar.MONTH, -1);
		Date queryMonthCalendar = oneMonthCalendar.getTime();
		// 插件执行明细，清理1个月之前的数据
		configParams.add(initTimingDeleteConfig( WF_DEVOPS,
				"wf_pluginexedetail", "begintime",
				new QFilter("begintime", "<", queryMonthCalendar),
				"kd.bos.workflow.engine.impl.clean.cleaner.PluginExeRecordCleaner",
				new Object[] {31, 5_000, 20_000, 10, "t_wf_pluginexedetail" ,false,false},null));
	}

	/**
	 * Both job entries delete only completed or errored jobs and, through the shared related list,
	 * the log rows joined by jobid.
	 */
	private static void initWfEvtConfig(List<CleanTaskConfigParam> configParams) {
		List<String> stateList = new ArrayList<>(3);
        stateList.add(JobStateEnum.COMPLETED.getNumber());
        stateList.add(JobStateEnum.ERRORED.getNumber());
        QFilter jobQFilter = new QFilter("state", "in", stateList);
        
        // This one list object is given to both the evt_job and evt_hijob entries, so a change
        // made through either entry is seen by both.
        List<RelaCleanConfigParam> relaCleanConfigParams = new ArrayList<>(1);
        RelaCleanConfigParam relaParam = new RelaCleanConfigParam();
        relaParam.setRelaEntityNumber("evt_log");
        relaParam.setRelaField("jobid");
        relaParam.setMultiLang(false);
        relaParam.setTableName("t_evt_log");
        relaParam.setLogForm(false);
        relaCleanConfigParams.add(relaParam);

        //任务执行记录日志
        RelaCleanConfigParam relaParam2 = new RelaCleanConfigParam();
        relaParam2.setRelaEntityNumber("evt_loges");
        relaParam2.setRelaField("jobid");
        relaParam2.setTableName("t_evt_jobrecordlog");
        relaParam2.setMultiLang(false);
        // The two related log entities differ only in table name and log-form flag.
        relaParam2.setLogForm(true);
        relaCleanConfigParams.add(relaParam2);
        
        //删除jobrecord，同时按jobid删除关联的日志数据
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_job", "createDate", jobQFilter,
        		null,
        		new Object[] { BecSystemParamterUtils.getRetentionTime(), 5_000_000, 50_000, 3, "t_evt_jobrecord",false,false}, relaCleanConfigParams));
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_hijob", "createDate", jobQFilter,
        		null,
        		new Object[] { BecSystemParamterUtils.getRetentionTime(), 5_000_000, 50_000, 3, "t_evt_hijobrecord",false,false}, relaCleanConfigParams));
        // Zero retention and a null table name; this entry names a cleaner class in executePlugin.
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_log", "createDate", null,
        		"kd.bos.workflow.engine.impl.clean.cleaner.EvtLogCleaner",
        		new Object[] { 0, 2_000_000, 50_000, 3, null ,false,false}, null));
        //evt_deadletterjob 死信任务表
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_deadletterjob", "createDate", null, null,
        		new Object[] { 366, 5_000_000, 50_000, 3, "t_evt_deadletterjob" ,false,false}, null));
        //evt_abnormalinstance 异常实例表
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_abnormalinstance", "createDate", null, null,
        		new Object[] { 366, 5_000_000, 50_000, 3, "t_evt_abnormalinstance" ,false,false}, null));
        //evt_hiabnormalsubs历史异常实例事务处理表
        configParams.add(initTimingDeleteConfig(WF_EVT, 
        		"evt_hiabnormalsubs", "createDate", null, null,
        		new Object[] { 183, 5_000_000, 50_000, 3, "t_evt_hiabnormalsubs" ,true,false}, null));
	}

	/**
	 * 初始化消息框架配置
	 */
	private static void initMessageConfig(List<CleanTaskConfigParam> configParams) {
		// The message entries pass an empty string instead of null as executePlugin; that value is
		// stored unchanged.
		configParams.add(initTimingDeleteConfig( WF_MESSAGE,
				"wf_msg_hifailmessage", "deletedate", null, "",
				new Object[] { 30, 200_000, 50_000, 3, "t_wf_himsgfail" ,true,false}, null));
		// 超过指定天数时间的历史消息
		List<RelaCleanConfigParam> relaCleanConfigParams = new ArrayList<>(1);
		RelaCleanConfigParam relaParam = new RelaCleanConfigParam();
		relaParam.setRelaEntityNumber("wf_msg_himessage");
		relaParam.setRelaField("id");
		relaParam.setMultiLang(true);
		relaParam.setTableName("t_wf_himessage");
		relaParam.setLogForm(false);
		relaCleanConfigParams.add(relaParam);
		// Receiver history is deleted together with the history message rows related by id.
		configParams.add(initTimingDeleteConfig( WF_MESSAGE,
				"wf_msg_hireceiver", "deletedate", null,
				"kd.bos.workflow.message.service.schedule.ClearHiMessageDataTask",
				new Object[] { 30, 200_000, 50_000, 3, "t_wf_himsgreceiver" ,true,false}, relaCleanConfigParams));
		
		
		//跨平台渠道待办任务
		List<RelaCleanConfigParam> channelParams  = new ArrayList<>(1);
		// Order 0 covers untreated or successful to-do jobs with a 30-day retention; the DEALFAIL
		// entry below uses order 1 and 90 days, so stored rows can tune each one.
		QFilter channelFilter = new QFilter("todostate", "in", new String[]{"UNTREATED","DEALSUCCESS"});
		RelaCleanConfigParam channelParam = new RelaCleanConfigParam();
		channelParam.setRelaEntityNumber("wf_taskjobretrylog");
		channelParam.setRelaField("channellogid");
		channelParam.setMultiLang(true);
		channelParam.setTableName("t_wf_taskjobretrylog");
		channelParam.setLogForm(false);
		channelParams.add(channelParam);
		configParams.add(initTimingDeleteConfig( WF_MESSAGE,
	                 "wf_taskjob", "createDate", channelFilter, null,
	                 new Object[] {30, 200_000, 50_000, 7, "t_wf_taskjob" ,true,false,0},channelParams
	             ));
		
		//跨平台渠道待办任务，执行失败的删除归档。
		List<RelaCleanConfigParam>  channelFailParams  = new ArrayList<>(1);
		QFilter channelFailFilter = new QFilter("todostate", "=", "DEALFAIL");
		
		RelaCleanConfigParam channelFailParam = new RelaCleanConfigParam();
		channelFailParam.setRelaEntityNumber("wf_taskjobretrylog");
		channelFailParam.setRelaField("channellogid");
		channelFailParam.setMultiLang(true);
		channelFailParam.setTableName("t_wf_taskjobretrylog");
		channelFailParam.setLogForm(false);
		// Only the failure variant names a transfer entity for its related retry-log rows.
		channelFailParam.setRelaTransferEntity("wf_hitaskjobretrylog");
		channelFailParams.add(channelFailParam);
		
		CleanTaskConfigParam param=	initTimingDeleteConfig( WF_MESSAGE,
                 "wf_taskjob", "createDate", channelFailFilter, null,
                 new Object[] { 90, 200_000, 50_000, 7, "t_wf_taskjob" ,true,false,1},channelFailParams
             );
		configParams.add(param);
		
		
		//wf_taskjobrecord
		List<Object> params=new ArrayList<>();
		params.add("errored");
		params.add("completed");
		// The ninth slot gives the transfer entity; without it, or with it null,
		// initTimingTransferConfig returns null. This entry reuses the channelFailParams list,
		// which is the same object held by the DEALFAIL entry.
		CleanTaskConfigParam taskJobRecordParam= initTimingTransferConfig( WF_MESSAGE, "wf_taskjobrecord", "createdate", 
				new QFilter("state","in",params) ,  
				"kd.bos.workflow.engine.impl.clean.cleaner.TaskJobRecordCleaner",
				new Object[] {1,  200_000, 50_000,3, "t_wf_taskjobrecord" ,false,false,1,"wf_hitaskjobrecord"},channelFailParams
				);	
		// The check guards against the null return of initTimingTransferConfig; with the nine
		// slots given here it is not null.
		if(taskJobRecordParam!=null){
		    configParams.add(taskJobRecordParam);
		}
		
		configParams.add(initTimingDeleteConfig( WF_MESSAGE,
				"wf_hitaskjobrecord", "createDate", null, "",
				new Object[] { 15, 200_000, 50_000, 3, "t_wf_hitaskjobrecord" ,false,false}, null));
		//已处理记录表
		configParams.add(initTimingDeleteConfig( WF_MESSAGE,
                "msg_duplicatelog", "duplicatedate", null, "",
                new Object[] {7  , 200_000, 50_000, 3, "t_wf_duplicatelog" ,true,false}, null));
	}

	/**
	 * Every entry here comes from initProcessDeleteConfig, so each has order 0 and is matched to
	 * stored rows by entity number followed by "0". The arrays give table name, multi-language
	 * flag and log-form flag.
	 */
	private static void initWfsConfig(List<CleanTaskConfigParam> configParams) {
		// 事件日志
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_eventlogentry", VALUE_BUSINESSKEY,
				null, null, new Object[] { "t_wf_evtlog",false,false}));

		// 任务操作事件日志
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_ALL,
				"wf_eventlogentryes", VALUE_BUSINESSKEY,
				null, null, new Object[] { "t_wf_processjoblog", false , true}));

		// Only completed or errored jobs are selected; other job states are not matched by this
		// filter.
		List<String> stateList = new ArrayList<>(3);
        stateList.add(JobStateEnum.COMPLETED.getNumber());
        stateList.add(JobStateEnum.ERRORED.getNumber());
        QFilter jobQFilter = new QFilter("state", "in", stateList);
        // 只删除已完成和失败的作业记录
        configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
        		"wf_job", VALUE_PROCESSINSTANCEID,
				jobQFilter, null, new Object[] { "t_wf_jobrecord", false, false }));
		
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_historicjobrecord", VALUE_BUSINESSKEY,
				null, null, new Object[] { "t_wf_hijobrecord" ,false,false}));

		// 历史变量，配置了保留字段时不清理这些字段
		String keepFields = WfConfigurationUtil.getKeepFieldsInVariable();
		// The configured text is split on commas without trimming, so "a, b" excludes "a" and "
		// b". Those names are left out of deletion; without configured fields, all variables of
		// the instance are deleted.
		if (WfUtils.isNotEmpty(keepFields)) {
			List<String> keepFieldList = Arrays.asList(keepFields.split(","));
			QFilter hivarinstQFilter = new QFilter("name", "not in", keepFieldList);
			configParams.add(initProcessDeleteConfig( VALUE_MOMENT_ALL,
					"wf_hivarinst", VALUE_PROCESSINSTANCEID,
					hivarinstQFilter, null, new Object[] { "t_wf_hivarinst" ,false,false}));
		} else {
			configParams.add(initProcessDeleteConfig( VALUE_MOMENT_ALL,
					"wf_hivarinst", VALUE_PROCESSINSTANCEID,
					null, null, new Object[] { "t_wf_hivarinst" ,false,false}));
		}
		
		// 预计算实例
        configParams.add(initProcessDeleteConfig(VALUE_MOMENT_IMMEDIATE,
        		"wf_precomputorinstance", VALUE_PROCESSINSTANCEID,
                null, null, new Object[] {"t_wf_precomputorinstance", true ,false}));

		// 历史用户活动实例
        configParams.add(initProcessDeleteConfig(VALUE_MOMENT_ALL, 
        		"wf_hiuseractinst",
        		VALUE_PROCESSINSTANCEID, null, 
                null, new Object[] {"t_wf_hiuseractinst", true,false}));
        
        // 运行期网关解析信息
        configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_hiconditioninst", VALUE_BUSINESSKEY,
				null, null, new Object[] { "t_wf_hiconditioninst" ,false,false}));
        
        // 运行期解析日志
        configParams.add(initProcessDeleteConfig(VALUE_MOMENT_RETENTION,
        		"wf_runtimeparselog", VALUE_BUSINESSKEY,
                null, null, new Object[] {"t_wf_runtimeparselog", false , true}));
        
        // 运行期的条件解析日志
        configParams.add(initProcessDeleteConfig(VALUE_MOMENT_RETENTION, 
        		"wf_conditionparselog", VALUE_BUSINESSKEY,
                null, null, new Object[] {"t_wf_condruleparselog",false , true}));
		
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_idempotent", VALUE_PROCESSINSTANCEID,
				null, null, new Object[] { "t_wf_idempotent",false,false}));
		
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"msg_yzjtodo", VALUE_PROCESSINSTANCEID,
				null, null, new Object[] { "t_wf_yzjtodo",true,false}));
		
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_taskhandlelog", VALUE_PROCESSINSTANCEID,
				null, null, new Object[] { "t_wf_taskhandlelog",true,false}));
		
		//参与人记录中taskId为0的数据
		QFilter hiparticipantQFilter = new QFilter("taskId", "=", 0L);
		// Besides the instance key, only participant rows whose taskId equals 0 are selected.
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_hiparticipant", VALUE_PROCESSINSTANCEID,
				hiparticipantQFilter, null, new Object[] { "t_wf_hiparticipant",true,false}));

		// 死信任务
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"wf_deadletterjob", VALUE_PROCESSINSTANCEID, null,
				"kd.bos.workflow.engine.impl.clean.cleaner.DeadLetterJobCleaner",
				new Object[] { "t_wf_deadletterjob" ,true,false}));

		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
				"msg_welinktodo", VALUE_PROCESSINSTANCEID, null,
				"kd.bos.workflow.engine.impl.clean.cleaner.WeLinkToDoCleaner",
				new Object[] { "t_msg_welinktodo" ,false,false}));
		
		// 定时作业
		configParams.add(initProcessDeleteConfig( VALUE_MOMENT_RETENTION,
                "wf_timerjob", VALUE_BUSINESSKEY,
                null, "kd.bos.workflow.engine.impl.clean.cleaner.TimerJobCleaner", 
                new Object[] {"t_wf_timerjob",false,false}));
		//压缩
		initWfsCompactConfig(configParams);
	}
	
	/**
	 * Audit-flow rows are compacted and biz-flow rows are deleted, with the two groups split by
	 * processtype. Every entry has a null seek field. Orders keep each entity's entries distinct,
	 * for example wf_hiparticipant with order 1 for compacting and order 2 for deleting.
	 */
	private static void initWfsCompactConfig(List<CleanTaskConfigParam> configParams) {
		QFilter auditFlowFilter = new QFilter("processtype", "=", ProcessType.AuditFlow.name());
		//压缩
        configParams.add(initTimingCompactConfig(WFS_COMPACT,
        		"wf_hiactinst", null, auditFlowFilter,
        		null, new Object[] {30,20_000, 5_000, 7, "t_wf_hiactinst" ,true,false,0}, null));
        configParams.add(initTimingCompactConfig(WFS_COMPACT,
        		"wf_operationlog", null, auditFlowFilter,
        		null, new Object[] {180,20_000, 5_000, 7, "t_wf_operationlog" ,true,false,0}, null));
        
        //历史任务单表查询开启时，同时压缩参与人记录
        if(WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()){
        	// Participant records are compacted only when both configuration checks are true;
        	// otherwise audit-flow participants get no compact entry.
        	configParams.add(initTimingCompactConfig(WFS_COMPACT,
    				"wf_hiparticipant", null,auditFlowFilter,
            		null, new Object[] { 30, 20_000, 5_000,7, "t_wf_hiparticipant",true,false ,1}, null));
        }
        
        QFilter bizFlowFilter = new QFilter("processtype", "=", ProcessType.BizFlow.name());
		configParams.add(initTimingDeleteConfig( WFS_COMPACT,
                "wf_hiactinst", null, bizFlowFilter,
                null, new Object[] {30,20_000, 5_000, 7, "t_wf_hiactinst" ,true,false,1}, null));
		configParams.add(initTimingDeleteConfig( WFS_COMPACT,
                "wf_operationlog", null, bizFlowFilter,
                null, new Object[] {30,20_000, 5_000, 7, "t_wf_operationlog" ,true,false,1}, null));
		configParams.add(initTimingDeleteConfig( WFS_COMPACT,
		        "wf_hiparticipant", null, bizFlowFilter,
                null, new Object[] {30,20_000, 5_000, 7, "t_wf_hiparticipant" ,true,false,2}, null));
	}

	/**
	 * 初始化实例级的清理对象
	 * 
	 * @param cleanMoment
	 *            清理时机
	 * @param mainEntityNumber
	 *            主实体编码
	 * @param cleanIndex
	 *            清理检索标记
	 * @param conditionFilters
	 *            过滤条件
	 * @param executePlugin
	 *            清理插件
	 * @param para
	 *            其他参数
	 */
	private static CleanTaskConfigParam initProcessDeleteConfig(String cleanMoment, String mainEntityNumber,
			String cleanIndex, QFilter conditionFilters, String executePlugin, Object[] para) {
		// Fixes appName "wfs", process mode, delete disposal and order 0 for every process entry.
		// The para array must hold a String and two Booleans in slots 0 to 2; a shorter array
		// throws ArrayIndexOutOfBoundsException, and a wrong type makes the cast throw
		// ClassCastException.
		CleanTaskConfigParam config = new CleanTaskConfigParam();
		config.setAppName("wfs");
		config.setCleanMode(VALUE_MODE_PEOCESS);
		config.setDisposalType(VALUE_DISPOSALTYPE_DELETE);
		config.setCleanMoment(cleanMoment);
		config.setCleanIndex(cleanIndex);
		config.setMainEntityNumber(mainEntityNumber);
		config.setConditionFilters(conditionFilters);
		config.setExecutePlugin(executePlugin);
		config.setTableName((String) para[0]);
		config.setMultiLang((Boolean) para[1]);
		config.setLogForm((Boolean) para[2]);
		config.setOrder(0);
		return config;
	}

	/**
	 * 初始化定期清理对象
	 * 
	 * @param appName
	 *            所属应用
	 * @param mainEntityNumber
	 *            主实体编码
	 * @param seekFieldName
	 *            检索字段
	 * @param conditionFilters
	 *            过滤条件
	 * @param executePlugin
	 *            清理插件
	 * @param para
	 *            普通参数
	 * @param relaCleanConfigParams
	 *            关联清理对象
	 */
	private static CleanTaskConfigParam initTimingDeleteConfig(String appName, String mainEntityNumber,
			String seekFieldName, QFilter conditionFilters, String executePlugin, Object[] para,
			List<RelaCleanConfigParam> relaCleanConfigParams) {
		// Shares all field handling with initTimingConfig and then only fixes the disposal type.
		CleanTaskConfigParam config = initTimingConfig(appName, mainEntityNumber, seekFieldName, conditionFilters,
				executePlugin, para, relaCleanConfigParams);
		config.setDisposalType(VALUE_DISPOSALTYPE_DELETE);
		return config;
	}
	
	/**
	 * 初始化定期转移数据对象
	 * 
	 * @param appName
	 *            所属应用
	 * @param mainEntityNumber
	 *            主实体编码
	 * @param seekFieldName
	 *            检索字段
	 * @param conditionFilters
	 *            过滤条件
	 * @param executePlugin
	 *            清理插件
	 * @param para
	 *            普通参数
	 * @param relaCleanConfigParams
	 *            关联清理对象
	 * @return 未指定转移实体时返回null
	 */
	private static CleanTaskConfigParam initTimingTransferConfig(String appName, String mainEntityNumber,
			String seekFieldName, QFilter conditionFilters, String executePlugin, Object[] para,
			List<RelaCleanConfigParam> relaCleanConfigParams) {
		// The entry is fully built before the check, and is discarded when the transfer entity is
		// absent.
		CleanTaskConfigParam config = initTimingConfig(appName, mainEntityNumber, seekFieldName, conditionFilters,
				executePlugin, para, relaCleanConfigParams);
		config.setDisposalType(VALUE_DISPOSAL_TRANSFER);
		// Requires exactly nine slots: an array of eight, or of ten, also returns null even if a
		// transfer entity is present.
		if(para.length==9&&para[8]!=null) {
			config.setTransferEntity((String)para[8]);
		}else {
			return null;
		}
		return config;
	}
	
	/**
	 * 初始化定期压缩对象
	 * 
	 * @param appName
	 *            所属应用
	 * @param mainEntityNumber
	 *            主实体编码
	 * @param seekFieldName
	 *            检索字段
	 * @param conditionFilters
	 *            过滤条件
	 * @param executePlugin
	 *            清理插件
	 * @param para
	 *            普通参数
	 * @param relaCleanConfigParams
	 *            关联清理对象
	 */
	private static CleanTaskConfigParam initTimingCompactConfig(String appName, String mainEntityNumber,
			String seekFieldName, QFilter conditionFilters, String executePlugin, Object[] para,
			List<RelaCleanConfigParam> relaCleanConfigParams) {
		// The same as the delete builder except for the compact disposal type.
		CleanTaskConfigParam config = initTimingConfig(appName, mainEntityNumber, seekFieldName, conditionFilters,
				executePlugin, para, relaCleanConfigParams);
		config.setDisposalType(VALUE_DISPOSALTYPE_COMPACT);
		return config;
	}

	/**
	 * 初始化定期清理对象
	 * 
	 * @param appName
	 *            所属应用
	 * @param mainEntityNumber
	 *            主实体编码
	 * @param seekFieldName
	 *            检索字段
	 * @param conditionFilters
	 *            过滤条件
	 * @param executePlugin
	 *            清理插件
	 * @param para
	 *            普通参数
	 * @param relaCleanConfigParams
	 *            关联清理对象
	 */
	private static CleanTaskConfigParam initTimingConfig(String appName, String mainEntityNumber, String seekFieldName,
			QFilter conditionFilters, String executePlugin, Object[] para,
			List<RelaCleanConfigParam> relaCleanConfigParams) {
		// Slots 0 to 3 must be Integers, slot 4 a String or null, and slots 5 and 6 Booleans. A
		// value of another type makes the cast throw ClassCastException, and fewer than seven
		// slots throws ArrayIndexOutOfBoundsException.
		CleanTaskConfigParam config = new CleanTaskConfigParam();
		config.setAppName(appName);
		config.setCleanMode(VALUE_MODE_TIMING);
		config.setMainEntityNumber(mainEntityNumber);
		config.setSeekFieldName(seekFieldName);
		config.setConditionFilters(conditionFilters);
		config.setRetentionTime((Integer) para[0]);
		config.setLimitQuantity((Integer) para[1]);
		config.setStepLimitQuantity((Integer) para[2]);
		config.setStepLength((Integer) para[3]);
		config.setRelaCleanConfigParams(relaCleanConfigParams);
		config.setExecutePlugin(executePlugin);
		config.setTableName((String) para[4]);
		config.setMultiLang((Boolean) para[5]);
		config.setLogForm((Boolean) para[6]);
		// Slot 7 is optional and sets the order used in the stored-row key; a seven-slot array
		// gets order 0, and slot 8 is read only by the transfer builder.
		if (para.length > 7) {
			config.setOrder((Integer) para[7]);
		} else {
			config.setOrder(0);
		}
		return config;
	}
	
}
