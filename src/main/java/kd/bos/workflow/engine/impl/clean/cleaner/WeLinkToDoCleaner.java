/*
 * Runs only when the welink setting is enabled, and clears msg_welinktodo records for the given
 * process instances that are finished: those with result true, or result false after 6 retries.
 * Records are loaded 50 process instances at a time, and every loaded record is deleted. Each
 * failed record is first copied into a new wf_failedjob whose handler configuration is a JSON
 * snapshot of the selected fields. All pages run in one new transaction; any exception marks it
 * for rollback and is logged as a warning without being rethrown.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * @Description WeLink待办清理
 */
@SuppressWarnings("unchecked")
public class WeLinkToDoCleaner implements ProcessCleaner {

    private static final String RESULT = "result";
    private Log log = LogFactory.getLog(WeLinkToDoCleaner.class);

    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys,
        List<Long> procInstIds) {

        if (!WfConfigurationUtil.isEnabled("welink")) {
            return;
        }

        TXHandle handle = TX.requiresNew();
        /** 其他字段可以根据需要进行扩充，目前只做如下用途 */
        String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries,corpid,"
            + "appid,appname,appsecret,modifydate";

        int idsTotal = procInstIds.size();

        int size = 50;
        // The page count rounds up: 120 ids give 3 pages, covering indexes 0–50, 50–100 and
        // 100–120, the last one clipped by endIndex.
        int pages = (idsTotal % size == 0) ? (idsTotal / size) : (idsTotal / size + 1);

        try {
            for (int j = 0; j < pages; j++) {
                int endIndex = (j + 1) * size > idsTotal ? idsTotal : (j + 1) * size;
                QFilter f1 = new QFilter("procinstid", "in", procInstIds.subList(j * size, endIndex));
                // The filter is procinstid in the page AND (result = true OR (result = false AND
                // retries = 6)). Rows with result false and any other retry count are left in
                // place.
                QFilter f2 = new QFilter(RESULT, "=", "true");
                QFilter f3 =
                    new QFilter(RESULT, "=", "false").and("retries", "=", 6);

                QFilter f4 = f2.or(f3);

                DynamicObject[] targetWelink =
                    BusinessDataServiceHelper.load("msg_welinktodo", selectProperties, new QFilter[] {f1, f4});

                /** 迁移失败数据到wf_failedjob表中 */
                if (targetWelink != null && targetWelink.length > 0) {
                    List<Long> successIds = new ArrayList<>(targetWelink.length);
                    List<DynamicObject> failJobs = new ArrayList<>(targetWelink.length);
                    for (DynamicObject wl : targetWelink) {
                        // Given the filter, a loaded row has result true or false here, and only
                        // the false ones produce a failed job.
                        if (wl.getString(RESULT).equals("false")) {
                            DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
                            JSONObject config = wrapConfig(wl, selectProperties);

                            failJob.set("jobhandlerconfiguration", config.toJSONString());
                            failJob.set("processinstanceid", wl.getLong("procinstid"));
                            failJob.set("channeltype", "welink");
                            failJob.set("createdate", new Date());
                            failJobs.add(failJob);

                        }

                        // Despite its name, successIds receives every loaded id, failed ones
                        // included, so failed records are removed from msg_welinktodo once they
                        // have been copied.
                        successIds.add(wl.getLong("id"));
                    }

                    if (CollectionUtil.isNotEmpty(successIds)) {
                        // The delete runs before the failed jobs are saved, both under the same
                        // transaction handle opened above.
                        DeleteServiceHelper.delete("msg_welinktodo", new QFilter[] {new QFilter("id", "in", successIds)});
                    }

                    if (CollectionUtil.isNotEmpty(failJobs)) {
                        SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
                    }

                }

            }
            log.debug(String.format("deleteClosedJob_moveWeLinkTodoDataToFailJob，执行成功！数据量[%s]", procInstIds.size()));

        } catch (Exception e) {
            handle.markRollback();
            log.warn("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
        } finally {
            handle.close();
        }

    }

    /**
     * Builds a JSON object keyed by each field name, with each value read as a string. Fields are
     * taken exactly as they appear between the commas, with no trimming.
     */
    private JSONObject wrapConfig(DynamicObject wl, String fields) {
        JSONObject config = new JSONObject();
        String[] fieldArray = fields.split(",");
        for (int i = 0; i < fieldArray.length; i++) {
            String field = fieldArray[i];
            config.put(field, wl.getString(field));
        }
        return config;
    }

}
