/*
 * Works out where a business object's data should be queried from, and turns that into a query
 * context. buildContext uses the caller's source map, or asks getDataSourceMap, which looks in the
 * thread context store, then the cache, then the t_wf_trddatasourcerecord table. Only a
 * cross-tenant ("CT") source yields a BusinessObjectQueryContext, carrying both tenant ids and
 * crossTenantInfo. Each result is recorded in the thread store's "businessObjectDataSource" map
 * under "<entityNumber>_<businessKey>_dataSource", so later calls on the same thread skip the
 * cache and the database.
 */
package kd.bos.workflow.relservice.biz;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.relservice.biz.context.BusinessObjectQueryContext;

public class  BusinessObjectQueryContextHelper {
    private final static Log logger = LogFactory.getLog(BusinessObjectQueryContextHelper.class);

    /**
     * The context is assigned only in the CT branch, so every local or unrecognised source returns
     * null.
     */
    public static BusinessObjectQueryContext buildContext(String businessKey, String entityNumber, Map<String, Object> dataSourceMap){
        if (WfUtils.isEmptyForMap(dataSourceMap)){
            // A null here means the thread already recorded LOCAL or the entity is outside the
            // configured whitelist; returning early records nothing new.
            dataSourceMap = getDataSourceMap(businessKey, entityNumber);
            if (dataSourceMap == null){
                return null;
            }
        }
        String dataSourceType = "";
        if (WfUtils.isNotEmptyForMap(dataSourceMap)){
            // A missing flag becomes the string "null", which parses as false. A map read back
            // from the thread store has dataSourceType "CT" but no isCrossTenant, so it still
            // reaches the CT branch through the else below.
            boolean isCrossTenant = Boolean.parseBoolean(String.valueOf(dataSourceMap.get("isCrossTenant")));
            // 优先以isCrossTenant作为判断依据，否则才取具体的数据源类型
            if (isCrossTenant){
                dataSourceType = "CT";
            }else {
                dataSourceType = String.valueOf(dataSourceMap.get("dataSourceType"));
            }
        }
        // 初始化业务实体查询参数类
        BusinessObjectQueryContext context = null;
        // 获取数据来源相关信息
        Map<String, Object> dataSourceDetailsMap = new HashMap<>();
        // An empty map, for example when neither cache nor database found anything, leaves the
        // type empty and is recorded as LOCAL. The next call on this thread then returns null
        // straight from the store. Any other non-CT value leaves the details empty, and an empty
        // entry is skipped by the next lookup.
        if ("".equals(dataSourceType)){
            dataSourceDetailsMap.put("dataSourceType", "LOCAL");
        }else if("CT".equals(dataSourceType)){
            String currentTenantId = String.valueOf(dataSourceMap.get("currentTenantId"));
            String targetTenantId = String.valueOf(dataSourceMap.get("targetTenantId"));
            String crossTenantInfoStr = (String)dataSourceMap.get("crossTenantInfo");
            context = new BusinessObjectQueryContext();
            context.setDataSourceType("CT");
            context.addExtraQueryParam("currentTenantId", currentTenantId);
            context.addExtraQueryParam("targetTenantId", targetTenantId);
            context.addExtraQueryParam("crossTenantInfo", crossTenantInfoStr);
            dataSourceDetailsMap.put("dataSourceType", dataSourceType);
            dataSourceDetailsMap.put("currentTenantId", currentTenantId);
            dataSourceDetailsMap.put("targetTenantId", targetTenantId);
            dataSourceDetailsMap.put("crossTenantInfo", crossTenantInfoStr);
        }
        // 将数据来源塞至当前线程上下文
        putDataSourceInThreadTruck(businessKey, entityNumber, dataSourceDetailsMap);
        return context;
    }

    private static void putDataSourceInThreadTruck(String businessKey, String entityNumber, Map<String, Object> dataSourceDetailsMap){
        try {
            // The first details recorded for a key are kept, and later calls for the same key on
            // this thread never replace them.
            Map<String, Map<String, Object>> dataSourceMap = (Map<String, Map<String, Object>>)ThreadTruck.get("businessObjectDataSource");
            if(dataSourceMap == null){
                dataSourceMap = new HashMap<>();
            }
            String key = String.format("%s_%s_%s",entityNumber, businessKey, "dataSource");
            if (dataSourceMap.isEmpty() || !dataSourceMap.containsKey(key)){
                dataSourceMap.put(key, dataSourceDetailsMap);
                ThreadTruck.put("businessObjectDataSource", dataSourceMap);
            }
        }catch (Exception e){
            // Failures are only logged, so building the context goes on without the store entry.
            logger.error(String.format("put dataSource in ThreadTruck error! error msg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 依次从线程上下文、缓存、数据库获取当前业务实体对象对应的数据来源
     */

    private static Map<String, Object> getDataSourceMap(String businessKey, String entityNumber){
        // 1、尝试从当前线程上下文里面获取
        try {
            // Step 1: a LOCAL entry returns null, and any other non-empty entry is returned as
            // stored. An empty or absent entry falls through to the cache.
            Map<String, Map<String, Object>> dataSourceMap = (Map<String, Map<String, Object>>)ThreadTruck.get("businessObjectDataSource");
            if(WfUtils.isNotEmptyForMap(dataSourceMap)){
                String key = String.format("%s_%s_%s",entityNumber, businessKey, "dataSource");
                Map<String, Object> details = dataSourceMap.get(key);
                if (WfUtils.isNotEmptyForMap(details)){
                    String dataSourceType = String.valueOf(details.get("dataSourceType"));
                    if ("LOCAL".equals(dataSourceType)){
                        // 如果是本地场景，返回空
                        return null;
                    }else {
                        return details;
                    }

                }
            }
        }catch (Exception e){
            logger.error(String.format("get businessObject dataSource from threadTruck error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }


        // 2、尝试从redis中获取，是否是跨租户
        try {
            // 从redis中获取跨租户来源
            String source = WfCacheHelper.getTrdBusinessObjectDataSource(entityNumber, businessKey);
            if(StringUtils.isNotBlank(source)){
                JSONObject json = SerializationUtils.fromJsonString(source, JSONObject.class);
                // The cached JSON object is copied into a plain HashMap for the caller.
                return new HashMap<>(json);
            }
        }catch (Exception e){
            logger.error(String.format("get trd businessObject dataSource from redis error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }

        // 3、本地解决方案
        // 判断实体对象是不是符合条件的，不符合需要提前返回
        String configValue = WfConfigurationUtil.getCrossTenantEntityNumberWhiteList();
        // A blank setting places no restriction. The value is split on commas without trimming, so
        // "a, b" holds " b" and entity "b" would not match. Entities outside a non-blank list
        // return null before the database is queried.
        if(StringUtils.isNotBlank(configValue)){
            Collection<String> whiteList = Arrays.asList(configValue.split(","));
            if(!whiteList.contains(entityNumber)){
                return null;
            }
        }
        // 从缓存不存在的情况，则查数据库
        StringBuilder sql = new StringBuilder();
        sql.append("select top 1 fsourcetype,fsourcedetailsjson from t_wf_trddatasourcerecord ");
        sql.append(" where fentitynumber = ? and fbusinesskey = ? order by fcreatedate desc");
        try (DataSet ds = DB.queryDataSet("BusinessObjectQueryContext.trdDataSourceRecord", DBRoute.workflow, sql.toString(), new Object[]{entityNumber, businessKey})) {
            Iterator<Row> iter = ds.iterator();
            Map<String, Object> queryRet = new HashMap<>();
            if (iter.hasNext()) {
                Row row = iter.next();
                String sourceType = row.getString("fsourcetype");
                String sourceDetailsJson = row.getString("fsourcedetailsjson");
                queryRet = SerializationUtils.fromJsonString(sourceDetailsJson, Map.class);
                // The fsourcetype column overrides any dataSourceType inside the stored JSON.
                queryRet.put("dataSourceType", sourceType);
            }
            if (WfUtils.isNotEmptyForMap(queryRet)){
                return queryRet;
            }
        }catch (Exception e){
            logger.error(String.format("get trdBusinessObject dataSource from DB error!, errorMsg:[%s]", WfUtils.getExceptionStacktrace(e)));
        }
        // 代码走到这里的话，返回一个空的map
        return new HashMap<>();
    }
}
