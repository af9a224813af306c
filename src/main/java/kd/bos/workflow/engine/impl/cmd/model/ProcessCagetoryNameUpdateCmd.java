/*
 * Refreshes the display name of each process category from the business cloud and business
 * application records whose id equals the category's application id. All categories are loaded and
 * indexed by application id, and that id list filters two loads, one of clouds and one of
 * applications. The results are merged into one id-to-name map. Each name is then written back
 * through the entity manager. Any exception is logged at debug level and makes the command return
 * false; otherwise it returns true.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

import org.apache.commons.lang.ArrayUtils;

/**
 * 流程分组发布维护名称
 *
 */
public class ProcessCagetoryNameUpdateCmd implements Command<Boolean> {

    private Log logger = LogFactory.getLog(ProcessCagetoryNameUpdateCmd.class);

    @Override
    public Boolean execute(CommandContext commandContext) {
        try {
            List<ProcessCategoryEntity> processCategoryEntitys = commandContext
                    .getProcessCategoryEntityManager()
                    .getAllProcessCategoryEntity();

            logger.debug(String.format("ProcessCagetoryUpdate:processCategoryEntitys size:%s", processCategoryEntitys.size()));

            // Both collections are sized to the category count, since each category adds exactly
            // one id.
            List<String> applicationIdList = new ArrayList<>(processCategoryEntitys.size());
            Map<String,ProcessCategoryEntity> processCategoryEntityMap =
                    new HashMap<>(processCategoryEntitys.size());

            for(ProcessCategoryEntity processCategoryEntity:processCategoryEntitys){
                String applicationId = processCategoryEntity.getApplicationId();

                applicationIdList.add(applicationId);

                // If two categories share an application id, the later one replaces the earlier in
                // the map, so only that one is updated, while the list keeps the duplicate id.
                processCategoryEntityMap.put(applicationId,processCategoryEntity);
            }
            logger.debug(String.format("applicationIdList is:%s",applicationIdList));
            // One filter array serves both loads, so an id matches whether it names a cloud or an
            // application.
            QFilter [] filters = new QFilter[] {
                    new QFilter("id", "in", applicationIdList)
            };
            DynamicObject[] bizClouds = BusinessDataServiceHelper.load("bos_devportal_bizcloud",
                    "id,name",  filters);
            DynamicObject[] bizApps = BusinessDataServiceHelper.load("bos_devportal_bizapp",
                    "id,name",  filters);
            DynamicObject[] bizAll = (DynamicObject[])ArrayUtils.addAll(bizClouds,bizApps);

            // A cloud and an application with the same id collapse to one key, and the
            // application's name wins because application records are put after cloud records.
            Map<String,ILocaleString> idNameMap = new HashMap<>(bizAll.length);
            for(DynamicObject bizCloud:bizAll){
                idNameMap.put(bizCloud.getString("id"),bizCloud.getLocaleString("name"));
            }
            Set<Map.Entry<String,ILocaleString>> numberNameMapEntrySet = idNameMap.entrySet();

            for(Map.Entry<String,ILocaleString> entry:numberNameMapEntrySet){
                String id = entry.getKey();
                ILocaleString name = entry.getValue();
                // The filter only admits ids taken from the categories, so each key here comes
                // from the category map.
                ProcessCategoryEntity processCategoryEntity = processCategoryEntityMap.get(id);
                //多语字符串
                processCategoryEntity.setILocaleStringName(name);
                // Each matched category is persisted with its own update call, one write per id.
                commandContext.getProcessCategoryEntityManager().update(processCategoryEntity);
            }

        } catch (Exception e) {
            // The failure is swallowed, so callers learn of it only through the false result; the
            // stack trace is logged at debug level only.
            logger.debug(String.format("ProcessCagetoryUpdate:error:%s", WfUtils.getExceptionStacktrace(e)));
            return false;
        }
        return true;
    }
}
