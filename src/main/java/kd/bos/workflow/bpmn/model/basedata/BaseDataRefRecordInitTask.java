/*
 * Scheduled task that rebuilds base-data reference records for each dynamic configuration scheme
 * whose process definition is enabled. It first reads every scheme and definition id pair into
 * memory, then calls ManagementService.initBaseDataRef for each pair, reporting progress before
 * each call. A failing pair is logged and counted without stopping the loop, and the success
 * count, failure count and failure messages are returned through feedbackCustomdata at the end.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 调度器-流程基础资料引用数据初始化任务
 *
 */
public class BaseDataRefRecordInitTask extends AbstractTask {

    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        StringBuilder sql = new StringBuilder();
        // 查询启用了的流程方案
        sql.append("SELECT a.FID schemeid,a.FPROCDEFID procdefid ")
            .append("FROM t_wf_dynconfscheme a ")
            .append("INNER JOIN t_wf_procdef b ")
            .append("ON a.FPROCDEFID = b.FID ")
            .append("WHERE b.FENABLE = 'enable';");

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        ManagementService mService = wfService.getManagementService();
        List<DataInfo> dataInfos = new ArrayList<>(16);
        // The dataset is closed before any initialisation starts, so the long loop below holds no
        // open query.
        try (DataSet ds = DB.queryDataSet("InitBaseDataRefRecordCmd", DBRoute.workflow, sql.toString())) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long procDefId = (Long)row.get("procdefid");
                Long schemeId = (Long)row.get("schemeid");
                DataInfo dataInfo = new DataInfo();
                dataInfo.setProcDefId(procDefId);
                dataInfo.setSchemeId(schemeId);
                dataInfos.add(dataInfo);
            }
        }
        // With no schemes the task returns without progress feedback or a result map.
        if (dataInfos.isEmpty()) {
            return;
        }
        // 用来向前台界面反馈的进度条数值
        int progress = 0;
        int success = 0;
        int fail = 0;
        StringBuilder failedMsg = new StringBuilder();
        int size = dataInfos.size();
        for (int i = 0; i < size; i++) {
            String desc = String.format(ResManager.loadKDString("初始化基础资料引用数据  %1$s / %2$s", "BaseDataRefRecordInitTask_0", "bos-wf-engine", new Object[0]),
                i + 1, size);
            // Integer percentage of items finished before this one; with 3 items it reports 0, 33
            // and 66, never 100 inside the loop.
            progress = 100 * i / size;
            // 向前台反馈进度
            feedbackProgress(progress, desc, null);
            if (isStop()) {
                // 任务被终止时结束
                stop();
            }
            DataInfo dataInfo = dataInfos.get(i);
            Long procDefId = dataInfo.getProcDefId();
            Long schemeId = dataInfo.getSchemeId();
            // Exceptions are caught per pair so one bad definition or scheme does not stop the
            // others.
            try {
                mService.initBaseDataRef(procDefId, schemeId);
                success++;
            } catch (Exception e) {
                failedMsg.append(
                    String.format(ResManager.loadKDString("基础资料引用记录初始化任务失败，流程：%1$s，方案：%2$s，原因：%3$s。",
                        "BaseDataRefRecordInitTask_1", "bos-wf-engine", new Object[0]), procDefId, schemeId,
                    e.getMessage()));
                log.warn(String.format("%s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
                fail++;
            }
        }
        // Keys success, failed and failedMessage are what the caller receives as custom data.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("failed", fail);
        result.put("failedMessage", failedMsg.toString());
        feedbackCustomdata(result);
    }

    /**
     * Holds one scheme and definition id pair read from the query.
     */
    private static class DataInfo {
        private Long procDefId;
        private Long schemeId;

        public Long getProcDefId() {
            return procDefId;
        }

        public void setProcDefId(Long procDefId) {
            this.procDefId = procDefId;
        }

        public Long getSchemeId() {
            return schemeId;
        }

        public void setSchemeId(Long schemeId) {
            this.schemeId = schemeId;
        }
    }
}
