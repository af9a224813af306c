/*
 * Runs time-based cleanup for one application. It loads the app's cleanup task configurations with
 * a null clean moment and executes each one with the compact, log or default regular-time cleaner,
 * or with a named plugin. Any non-empty result map is stored in wf_cleandynamicconfig, keyed by
 * main entity number, the timing clean mode and the configuration order. A later run for the same
 * key therefore overwrites the parameters stored before it.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.cleaner.CompactProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultRegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.LogRegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.RegularTimeCleaner;
import kd.bos.workflow.engine.impl.clean.model.CleanConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.clean.model.RelaCleanConfigParam;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

public class CleanRegularTimeDataCalculator implements CleanDataCalculator {

    private static Log log = LogFactory.getLog(CleanRegularTimeDataCalculator.class);

    @Override
    public void executeTimingCleaners(String appName) {
        //找到需要按时清理的实体
        List<CleanTaskConfigParam> cleanTaskParamList = CleanConfigFactory.getCleanTaskConfigParams(appName,null);
        if (WfUtils.isEmptyForCollection(cleanTaskParamList)) {
            log.debug(String.format("未找到需要清理的实体，清理框架按时间清理执行失败-所属应用：[%s]。",appName));
            return;
        }
        RegularTimeCleaner logCleaner = new LogRegularTimeCleaner();
        RegularTimeCleaner defaultCleaner = new DefaultRegularTimeCleaner();
        RegularTimeCleaner compactCleaner = new CompactProcessCleaner();
        for (CleanTaskConfigParam configParam : cleanTaskParamList) {
            try {
                Map<String, Object> ret = null;
                if(WfUtils.isEmpty(configParam.getExecutePlugin())){
                    // The compact cleaner takes precedence: for the wfs_compact app it runs even
                    // when the configuration is a log form.
                    if ("wfs_compact".equals(appName)) {
                        ret = compactCleaner.execute(configParam);
                    }
                    else if (configParam.isLogForm()) {
                        ret = logCleaner.execute(configParam);
                    }else {
                        ret = defaultCleaner.execute(configParam);
                    }
                }
                else {
                    Object obj = TypesContainer.createInstance(configParam.getExecutePlugin());
                    // The plugin's return value is cast to a map; a non-map result throws
                    // ClassCastException here and is handled by the catch below, while null simply
                    // skips saving.
                    ret = (Map<String, Object>) ReflectUtil.invoke(obj, "execute", new Object[]{configParam});

                }

                // Null or empty results are not persisted, so a cleaner that reports nothing
                // leaves any previously stored parameters untouched.
                if (WfUtils.isNotEmptyForMap(ret)) {
                    saveResult(configParam, ret);
                }
                log.debug(String.format("清理框架-主实体：[%s]，按时间清理执行成功。", configParam.getMainEntityNumber()));
            }
            catch (Exception ex) {
                // Errors are logged per configuration and the loop continues with the next one.
                log.error(String.format("清理框架-主实体：[%s]，按时间清理执行出错。 %s", configParam.getMainEntityNumber(), WfUtils.getExceptionStacktrace(ex)));
            }
        }
    }


    /**
     * Stores the result as a JSON string. When no row matches, it inserts a new enabled timing
     * row; otherwise it overwrites only the params of the matched row.
     */
    private void saveResult(CleanTaskConfigParam configParam, Map<String, Object> ret) {
        if (WfUtils.isEmptyForMap(ret)) {
            return;
        }
        String paramsStr = SerializationUtils.toJsonString(ret);
        String entityNumber = configParam.getMainEntityNumber();
        //已有配置则更新参数，否则新增
        QFilter[] filters = new QFilter[]{
                new QFilter("entitynumber", "=", entityNumber),
                new QFilter("cleanmode", "=", "timing"),
                new QFilter("order", "=", configParam.getOrder())
        };
        DynamicObject dynConfig = QueryServiceHelper.queryOne("wf_cleandynamicconfig", "id,params", filters);
        if (dynConfig == null) {
            dynConfig = BusinessDataServiceHelper.newDynamicObject("wf_cleandynamicconfig");
            dynConfig.set("entitynumber", entityNumber);
            dynConfig.set("cleanmode", "timing");
            dynConfig.set("params", paramsStr);
            dynConfig.set("order", configParam.getOrder());
            dynConfig.set("status", "1");
            // Related entity numbers are joined with commas and the trailing comma is cut off,
            // e.g. wf_a and wf_b give "wf_a,wf_b," then "wf_a,wf_b"; relaentity stays unset when
            // there are no related configurations.
            StringBuilder relaStr = new StringBuilder();
            List<RelaCleanConfigParam> relaList = configParam.getRelaCleanConfigParams();
            if (WfUtils.isNotEmptyForCollection(relaList)) {
                for (RelaCleanConfigParam rela : relaList) {
                    relaStr.append(rela.getRelaEntityNumber()).append(",");
                }
                dynConfig.set("relaentity", relaStr.substring(0, relaStr.length() - 1));
            }
            SaveServiceHelper.save(new DynamicObject[] {dynConfig});
        }
        else {
            Object[] sqlParam = { paramsStr,dynConfig.get("id")};
            // The update goes straight to t_wf_cleandynamicconfig through the workflow route and
            // changes only fparams, so status, order and relaentity of an existing row keep their
            // values.
            String sql = "update t_wf_cleandynamicconfig set fparams = ? where fid = ?;";
            DB.execute(DBRoute.workflow, sql, sqlParam);
        }
    }
}
