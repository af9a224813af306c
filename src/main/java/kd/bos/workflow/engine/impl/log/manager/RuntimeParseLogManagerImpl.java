/*
 * Reads, counts and deletes rows of the wf_runtimeparselog table through LogORM, and maps each row
 * it reads to a RuntimeParseLogEntity. The page query passes filters, start and limit to LogORM
 * and maps columns by the constants below. It then sorts the page by parse time, and orderBy
 * chooses only the direction. The query, count and delete methods catch any Throwable and log it,
 * so a failure shows up as an empty or partial list, a count of 0, or a normal return.
 */
package kd.bos.workflow.engine.impl.log.manager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;

public class RuntimeParseLogManagerImpl extends AbstractLogItemManager<RuntimeParseLogEntity> implements RuntimeParseLogManager {
	private static Log log = LogFactory.getLog(RuntimeParseLogManagerImpl.class);
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String BILLNO = "billno";
	private static final String NAME = "name";
	private static final String ACTIVITYNAME = "activityname";
	private static final String OPDATE = "opdate";
	private static final String PROCESSDEFINTIONID = "processdefintionid";
	private static final String PROCESSINSTANCEID = "processinstanceid";
	private static final String TASKID = "taskid";
	private static final String BUSINESSKEY = "businesskey";
	private static final String LOGMSG = "logmsg";
	private static final String LOGMSG_TAG = "logmsg_tag";
	private static final String OPNAME = "opname";
	private static final String PROCESSTYPE = "processtype";
	private static final String ACTIVITYID = "activityid";
	private static final String PARSETYPE = "parsetype";
	private static final String OPDESC = "opdesc";
	private static final String SUBPROCESS = "subprocess";
	private static final String ID = "id";
	public RuntimeParseLogManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
    
    @Override
    public Class<? extends RuntimeParseLogEntity> getManagedEntityClass() {
        return RuntimeParseLogEntityImpl.class;
    }

	@Override
	public String getSelectFields() {
		// Column list for queryDataSet; every column the row mapping reads is listed here.
		return "entitynumber,billno,id,processdefintionid,processinstanceid,taskid,name,businesskey,opname,processtype,parsetype,opdesc,username,activityname,activityid,opdate,subprocess,logmsg,logmsg_tag";
	}

	/**
	 * start and limit do the paging inside LogORM. The query itself carries no order, so the
	 * parse-time sort only orders rows within the returned page. orderBy must not be null, since
	 * it is trimmed.
	 */
	@Override
	public List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int start, int limit, QFilter[] filters, String orderBy) {
		List<RuntimeParseLogEntity> runtimeParseLogEntities = new ArrayList<>();
		LogORM logORM = LogORM.create();
		// limit is passed before start; try-with-resources closes the data set on every exit,
		// including the early return below.
		try (DataSet ds = logORM.queryDataSet("wf_runtimeparselog", getSelectFields(), filters, limit, start)) {
			// An empty result returns at once and skips the sort.
			if (ds == null || ds.isEmpty()) {
				return new ArrayList<>(0);
			}
			// The data set is already paged, so conversion starts at its first row and applies only limit.
			DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(ds,0,limit);
			if (results.size() > 0) {
				for (DynamicObject dyn : results) {
					RuntimeParseLogEntity runtimeParseLogEntity = RuntimeParseLogEntityImpl.create();
					runtimeParseLogEntity.setEntityNumber(dyn.getString(ENTITYNUMBER));
					runtimeParseLogEntity.setBillNo(dyn.getString(BILLNO));
					runtimeParseLogEntity.setId(dyn.getLong(ID));
					runtimeParseLogEntity.setProcessDefintionId(dyn.getLong(PROCESSDEFINTIONID));
					runtimeParseLogEntity.setProcessInstanceId(dyn.getLong(PROCESSINSTANCEID));
					runtimeParseLogEntity.setTaskId(dyn.getLong(TASKID));
					runtimeParseLogEntity.setName(dyn.getString(NAME));
					runtimeParseLogEntity.setBusinessKey(dyn.getString(BUSINESSKEY));
					runtimeParseLogEntity.setProcessType(dyn.getString(PROCESSTYPE));
					runtimeParseLogEntity.setParseType(dyn.getString(PARSETYPE));
					runtimeParseLogEntity.setDesc(dyn.getString(OPDESC));
					// The opname column feeds the parse scene and opdesc feeds the description.
					runtimeParseLogEntity.setParseScene(dyn.getString(OPNAME));
					runtimeParseLogEntity.setActivityName(dyn.getString(ACTIVITYNAME));
					runtimeParseLogEntity.setActivityId(dyn.getString(ACTIVITYID));
					runtimeParseLogEntity.setParseTime(dyn.getDate(OPDATE));
					runtimeParseLogEntity.setLogMsg(dyn.getString(LOGMSG));
					runtimeParseLogEntity.setLogMsgDetail(dyn.getString(LOGMSG_TAG));
					// String.valueOf turns a null subprocess value into the text "null".
					runtimeParseLogEntity.setSubProcess(String.valueOf(dyn.getString(SUBPROCESS)));
					runtimeParseLogEntities.add(runtimeParseLogEntity);
				}
			}
		} catch (Throwable ex) {
			log.error("logORM.queryDataSet is error, errorinfo is :"+ WfUtils.getExceptionStacktrace(ex));
		}
		// Sorts newest first; this runs outside the try, so anything it throws reaches the caller.
		runtimeParseLogEntities = runtimeParseLogEntities.stream().sorted(Comparator.comparing(RuntimeParseLogEntity::getParseTime).reversed()).collect(Collectors.toList());
		// Only "asc", ignoring case and outer spaces (" ASC " matches), switches to oldest first
		// through a reversed view of the list; any other value keeps newest first.
		if ("asc".equalsIgnoreCase(orderBy.trim())) {
			return Lists.reverse(runtimeParseLogEntities);
		}
		return runtimeParseLogEntities;
	}

	/**
	 * Returns 0 both when no rows match and after a logged failure.
	 */
	@Override
	public int getParseLogCountByEntityNumANdBillNo(QFilter[] filter) {
		LogORM logORM = LogORM.create();
		try {
			return logORM.count("wf_runtimeparselog", filter);
		} catch (Throwable ex) {
			log.error("logORM.count is error, errorinfo is :"+ WfUtils.getExceptionStacktrace(ex));
		}
		return 0;
	}

	/**
	 * A failure is logged at info level through logger, without the stack trace, and is not
	 * rethrown.
	 */
	@Override
	public void deleteByFilters(QFilter[] qFilters) {
		try {
			LogORM.create().delete("wf_runtimeparselog",qFilters);
		} catch (Throwable e) {
			logger.info("wf_runtimeparselog deleteByFilters is error");
		}
	}
}
