/*
 * Deletes rows from one or more multilingual _l tables when their locale is not in a
 * retained-language list, working through each table in FID order one page at a time. execute
 * calls exeDefaultStrategy three times. Each pass maps every configured name to its _l table and
 * calls executeClean, which reads a saved FID cursor, fetches the next page of FIDs, saves the new
 * cursor and deletes that page's rows outside the retained locales. All cursors sit as one JSON
 * list in a single wf_confcenter row, so later passes and runs resume where the last page ended.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.LanguageUtil;

public class CleanMultiLangDirtyDataCmd implements Command<Boolean> {

    private static Log logger = LogFactory.getLog(CleanMultiLangDirtyDataCmd.class);

    private final static String KEY_RETAINLANG = "retainLang";

    private final static String KEY_MULTITABLES_TOPNUM = "multiTablesTopNum";

    private final static String KEY_MULTITABLES_INFO = "multiTablesInfo";

    /**
     * Prefix for every config-center key used here, joined by FORMAT, e.g.
     * CleanMultiLangDirtyDataTask.retainLang.
     */
    private static final String CLASSNAME = "CleanMultiLangDirtyDataTask";

    /**
     * Default page size, the number of FIDs fetched per table per pass. A topNum in the
     * multiTablesTopNum config replaces it.
     */
    private static final Long TOPNUMBER = 20000L;

    /**
     * Default batch size handed to the batch delete helper. A batchNum in the same config replaces
     * it.
     */
    private static final Integer BATCHNUM = 200;

    private static final String WF_CONFCENTER = "wf_confcenter";

    private static final String MAXFID = "maxFid";

    private static final String FID = "fid";

    private static final String KEY = "key";

    private static final String VALUE = "value";

    private static final String TABLE = "table";

    private static final String SELECT_FIELD = "id,key,value";

    private static final String FORMAT = "%s.%s";

    private static final String FIELD_FID = "FID";

    //表名，多个会使用逗号（中英文均可）隔开
    protected String tables ;

    /**
     * The raw list is kept unsplit. getTables splits it on each pass, and
     * insertOrUpdateConfCenterInfo splits it again when it first writes the cursor row.
     */
    public CleanMultiLangDirtyDataCmd(String tables){
        this.tables = tables ;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        try{
            // Each pass resumes from the cursor the previous pass saved, so one run covers up to
            // three pages per table, e.g. 3 × 20000 = 60000 FIDs with the defaults.
            for(int i = 0 ; i < 3 ; i++){
                exeDefaultStrategy(tables) ;
            }
        }catch(Exception e){
            logger.error(e.getMessage());
            return false ;
        }
        return true ;
    }

    private void exeDefaultStrategy(String tables){
        Long topNum = TOPNUMBER ;
        Integer batchNum = BATCHNUM;
        // Optional JSON object such as {"topNum":5000,"batchNum":100}. If it parses to a non-empty
        // map, both keys must be present and numeric: a missing key becomes the string null, and
        // the parse throws up to execute.
        String tempData = (String) getConfCenterInfo(KEY_MULTITABLES_TOPNUM);
        if(WfUtils.isNotEmpty(tempData)){
            @SuppressWarnings("unchecked")
			Map<String,Object> map = SerializationUtils.fromJsonString(tempData, Map.class) ;
            if(null != map && map.size() > 0) {
                topNum = Long.valueOf(String.valueOf(map.get("topNum"))) ;
                batchNum = Integer.valueOf(String.valueOf(map.get("batchNum"))) ;
            }
        }

        String[] tablesName = getTables(tables) ;
        for(String tableName : tablesName){
            // Only the suffix is checked, in either case: t_a becomes t_a_l, while t_a_l and t_a_L
            // are used unchanged.
            if(!tableName.endsWith("_l") && !tableName.endsWith("_L")){
                //表名不以_l结尾，补上_l得到多语言表名
                String muilTableName = tableName.concat("_l");
                executeClean(muilTableName, batchNum , topNum , tables) ;
            }else{
                //表名已是多语言表名
                executeClean(tableName, batchNum , topNum , tables) ;
            }
        }
    }

    public static void executeClean(String muilTableName , Integer batchNum  ,  Long topNum , String tables){

        Long maxFid = 0L ;
        Long lastFid = 0L ;
        Long currentMaxId = 0L;
        StringBuilder delSql = new StringBuilder("DELETE FROM ").append(muilTableName).append(" WHERE ");

        // An empty map means no cursor is stored for this table, so lastFid stays 0 and the scan
        // starts from the lowest FID.
        Map<String,Long> tempMap = getLastFid(muilTableName) ;
        if(tempMap.size() > 0){
            lastFid = tempMap.get(FID) ;
            maxFid = tempMap.get(MAXFID) ;
        }
        // This call saves the new cursor before anything is deleted. If the delete below fails,
        // the cursor has still moved past this page, and those rows are not revisited.
        List<Object[]> ids = getIdsByMuilTable(muilTableName, topNum, lastFid, tables) ;
        if (null != ids && ids.size() > 0) {
            currentMaxId = lastFid = (Long) ids.get((ids.size() - 1))[0] ;
            delSql.append("  ").append(FIELD_FID).append(" in (?) ");
            // Rows whose locale is in the retained list survive. The list is read afresh on each
            // call through contactLangSql.
            delSql.append(" AND ").append(" FLOCALEID ").append(" NOT IN ").append(contactLangSql()) ;
            try{
                // Passes the page's FIDs and batchNum to the batch IN delete. A failure is logged
                // with its stack trace and swallowed, so execute still returns true.
                WfDBUtils.executeBatchDeleteByIn(delSql.toString(), getListObject(ids), batchNum, true) ;
                logger.debug("delete successed");
            }catch(Exception e){
                logger.error(String.format("delete records occured exception -{%s}", WfUtils.getExceptionStacktrace(e))) ;
            }
        }
    }

    private static List<Object[]> getIdsByMuilTable(String muilTableName , Long topNum , Long lastFid , String tables){
        // Builds e.g. SELECT TOP 20000 FID FROM t_a_l WHERE FID > 1500 ORDER BY FID, with the
        // table name and numbers concatenated into the SQL text.
        StringBuilder querySql = new StringBuilder("SELECT TOP ").append(topNum).append(" FID FROM ") ;
        querySql.append(muilTableName) ;
        // A cursor of 0 means the first page, so no lower bound is added.
        if(lastFid.intValue() != 0){
            querySql.append(" WHERE FID > ").append(lastFid) ;
        }
        querySql.append(" ORDER BY FID ") ;
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql.toString(),new Object[]{}, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws SQLException {
                List<Object[]> ret = new ArrayList<Object[]>(16);
                while (rs.next()) {
                    Object[] t = new Object[] { rs.getLong(FIELD_FID)};
                    ret.add(t);
                }
                return ret;
            }
        }) ;

        //记录本次查询到的最大FID，下次从该位置继续
        if(ids.size() > 0){
            // Ascending order makes the last element the page's largest FID, and it is saved as
            // the cursor. An empty page leaves the stored cursor unchanged, so later passes find
            // nothing until rows with higher FIDs appear.
            lastFid = (Long) ids.get((ids.size() - 1))[0] ;
            insertOrUpdateConfCenterInfo(muilTableName , lastFid , false ,tables);
        }
        return ids ;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void insertOrUpdateConfCenterInfo(String muilTableName , Long fid , Boolean removeFlag ,String tables){

        // All tables' cursors share the single wf_confcenter row under this key, as a JSON array
        // of {table, fid, maxFid} maps.
        String confKey = String.format(FORMAT, CLASSNAME, KEY_MULTITABLES_INFO);

        DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(WF_CONFCENTER, SELECT_FIELD, new QFilter[] { new QFilter(KEY, QCP.equals, confKey) });
        // With no row yet, an unsaved object carrying the key is built, and the save below inserts
        // it.
        if (valueObj == null) {
            valueObj = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_CONFCENTER));
            valueObj.set(KEY, confKey);
        }
        String value = (String)valueObj.get(VALUE);
        // First write: one entry is made per name in tables. Only the entry whose name is
        // contained in muilTableName gets the new cursor (e.g. t_a inside t_a_l); the others start
        // at 0. Each entry also records the current largest FID of its name's table.
        if (WfUtils.isEmpty(value)){
            String[] tableList = getTables(tables) ;
            List<Map<String,Object>> valueList = new ArrayList<>(tableList.length) ;
            for(String table : tableList){
                Map<String,Object> valueMap = new HashMap<String,Object>() ;
                valueMap.put(TABLE , table) ;
                if(muilTableName.contains(table)){
                    valueMap.put(FID , fid) ;
                }else {
                    valueMap.put(FID , 0L) ;
                }
                valueMap.put(MAXFID , getMaxFId(table)) ;
                valueList.add(valueMap) ;
            }
            valueObj.set(VALUE, JSONObject.toJSONString(valueList));
            valueObj.set("type", "global");
            valueObj.set("description", "muilTable-config");
            DynamicObject[] dynObjs = new DynamicObject[] { valueObj };
            SaveServiceHelper.save(dynObjs);
        } else {
            List tempList = SerializationUtils.fromJsonStringToList(value, Map.class);
            if(WfUtils.isNotEmptyForCollection(tempList)){
                boolean find = false;
                Iterator<?> iterator = tempList.iterator();
                while(iterator.hasNext()){
                    Map<String, Object> tempMap = (Map<String, Object>) iterator.next();
                    // Entries match case-insensitively on the full table name. Without removeFlag,
                    // the first match takes the new cursor and the loop stops; with removeFlag,
                    // each match is dropped.
                    if(muilTableName.equalsIgnoreCase((String) tempMap.get(TABLE))){
                        if(!removeFlag){
                            tempMap.put(FID, fid);
                            find = true;
                            break;
                        }
                        iterator.remove();
                    }
                }
                // When no entry matched, one is appended under muilTableName with its cursor and
                // current largest FID.
                if(!find){
                    Map<String,Object> valueMap = new HashMap<String,Object>() ;
                    valueMap.put(TABLE , muilTableName) ;
                    valueMap.put(FID , fid) ;
                    valueMap.put(MAXFID , getMaxFId(muilTableName)) ;
                    tempList.add(valueMap);
                }
                // If removals leave the list empty, the config row is deleted rather than saved
                // with an empty array.
                if(tempList.isEmpty()){
                    DeleteServiceHelper.delete(WF_CONFCENTER,new QFilter[] { new QFilter(KEY, QCP.equals, confKey)});
                } else {
                    valueObj.set(VALUE, JSONObject.toJSONString(tempList));
                    DynamicObject[] dynObjs = new DynamicObject[] { valueObj };
                    SaveServiceHelper.save(dynObjs);
                }
            } else {
                // If the stored value parses to no entries, the row is deleted and the new cursor
                // is not written on this call.
                DeleteServiceHelper.delete(WF_CONFCENTER,new QFilter[] { new QFilter(KEY, QCP.equals, confKey)});
            }
        }
    }

    public static Long getMaxFId(String tableName){
        Long result = 0L ;
        // Takes the top FID in descending order. Returns 0 when the table has no rows.
        StringBuilder sql = new StringBuilder(" SELECT TOP 1 FID FROM ") ;
        sql.append(tableName).append(" ORDER BY FID DESC ") ;
        try(DataSet dataset = DB.queryDataSet("wf.CleanMultiLangDirtyDataCmd.getMaxFId", DBRoute.workflow, sql.toString(), new Object[] {})){
            Iterator<Row> iterator = dataset.iterator();
            if (iterator != null && iterator.hasNext()) {
                Row row = iterator.next();
                result = (Long)row.get(FIELD_FID) ;
            }
        }
        return result ;
    }

    /**
     * Returns fid and maxFid for the first entry whose table name matches case-insensitively, or
     * an empty map when nothing is stored or nothing matches. Each number is parsed from its
     * string form, so any numeric type the JSON parser produced is accepted; a missing value reads
     * as 0.
     */
    private static Map<String,Long> getLastFid(String muilTableName){
        Map<String,Long> resultMap = new HashMap<String,Long>() ;
        String value = getWfConfCenterInfoValue() ;
        if(WfUtils.isNotEmpty(value)){
            List<?> tempList = SerializationUtils.fromJsonStringToList(value, Map.class);
            for(Object object : tempList){
                @SuppressWarnings("unchecked")
                Map<String, Object> tempMap = (Map<String, Object>) object;
                if(muilTableName.equalsIgnoreCase((String) tempMap.get(TABLE))){
                    resultMap.put(FID , tempMap.get(FID) != null ? Long.parseLong(String.valueOf(tempMap.get(FID))) : 0L) ;
                    resultMap.put(MAXFID , tempMap.get(MAXFID) != null ? Long.parseLong(String.valueOf(tempMap.get(MAXFID))) : 0L) ;
                    return resultMap;
                }
            }
        }
        return resultMap;
    }

    /**
     * Reads the same row that insertOrUpdateConfCenterInfo writes. With no stored row, it returns
     * the value of a new unsaved object, which getLastFid checks for emptiness before parsing.
     */
    private static String getWfConfCenterInfoValue(){
        String confKey = String.format(FORMAT, CLASSNAME, KEY_MULTITABLES_INFO);
        DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(WF_CONFCENTER, SELECT_FIELD, new QFilter[] { new QFilter(KEY, QCP.equals, confKey) });
        if (valueObj == null) {
            valueObj = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_CONFCENTER));
            valueObj.set(KEY, confKey);
        }
        return (String)valueObj.get(VALUE) ;
    }

    private static String[] getTables(String tables){
        // The ASCII comma wins: if one is present, only it splits, and full-width commas stay
        // inside the names. Parts are not trimmed, so "t_a, t_b" yields " t_b" with a leading
        // space.
        if(tables.contains(",")){
            return tables.split(",");
        }else if(tables.contains("，")){
            return tables.split("，");
        }else{
            return new String[]{tables} ;
        }
    }

    /**
     * Flattens the one-column rows from getIdsByMuilTable into a plain FID list for the batch
     * delete.
     */
    private static List<Object> getListObject(List<Object[]> temp){
        List<Object> dataList = new ArrayList<Object>(temp.size());
        for(Object[] objects : temp){
            dataList.add(objects[0]) ;
        }
        return dataList ;
    }

    private static List<String> getLanguages(){
        List<String> resultLangs = new ArrayList<String>() ;
        String tempLang = (String) getConfCenterInfo(KEY_RETAINLANG) ;
        // An empty value or 0 means no explicit list, so every language from LanguageUtil is kept.
        // Otherwise each comma-separated code is trimmed.
        if(!WfUtils.isEmpty(tempLang) && !"0".equals(tempLang)){
            String[] temp = tempLang.split(",") ;
            for(String lang : temp){
                resultLangs.add(lang.trim()) ;
            }
        }else{
            resultLangs = LanguageUtil.getSupportLangs();
        }
        return resultLangs ;
    }

    private static String contactLangSql(){
        // Builds a SQL list such as ('zh_CN','en_US'), stripping ASCII and curly double quotes
        // from each code before concatenating it.
        StringBuilder sbBuilder = new StringBuilder("(") ;
        List<String> langs =  getLanguages() ;
        if(langs.size() > 0){
            for(int i = 0 ; i < langs.size() ; i++){
                sbBuilder.append("'").append(langs.get(i).replace("\"", "").replace("“", "").replace("”", "").trim()).append("'").append(",") ;
            }
        }
        // A builder holding only the opening parenthesis means no languages. In that case ('0') is
        // returned so the NOT IN clause still has one element.
        if(sbBuilder.length() > 1){
            return sbBuilder.deleteCharAt(sbBuilder.length() -1 ).append(")").toString() ;
        }else{
            return "('0')" ;
        }
    }

    public static Object getConfCenterInfo(String key){
        // For example, key retainLang is looked up as CleanMultiLangDirtyDataTask.retainLang.
        String fullKey = String.format(FORMAT, CLASSNAME, key);
        return WfConfigurationUtil.getConfigCenterVal(fullKey) ;
    }
}
