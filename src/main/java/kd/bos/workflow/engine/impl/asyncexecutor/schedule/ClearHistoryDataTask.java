/*
 * Scheduled cleanup of workflow data in three steps, run in this order on each call. If parameters
 * are given, it deletes rows of named multi-language tables for the listed locales. It then
 * deletes participant records that have a process instance but no task, and finally deletes
 * history variables of instances finished within a moving date window. Each step removes one
 * bounded batch per run, so repeated runs work through the backlog. No exception is caught, so a
 * failure in one step skips the steps after it.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class ClearHistoryDataTask extends AbstractTask {

    protected Log logger = LogFactory.getLog(this.getClass().getName());

    /**
     * Parameter key whose value is a JSON object mapping table names to comma-separated locales.
     */
    private static final Object MTABLES_STR = "mTables";
    /**
     * Config key under which the history-variable cursor is read and saved.
     */
    private static final String HIVARIABLEDATE = "hiVariableDate";


    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        
        // Only the multi-language step depends on parameters; the other two steps run on every
        // call.
        if(param != null  && !param.isEmpty() ) {
            String mTables = (String)param.get(MTABLES_STR);//表名到待清理语言（逗号分隔）的JSON映射
            removeMultiLangTables(mTables);
        }
        
        removeParticipantTable();
        
        removeHiVariableTables();
        
    }
    
    /**
     * Works through history variables one 30-day window at a time. The cursor starts at the stored
     * config date, or else at the earliest finished instance. It then advances to the end time of
     * the last row read, or to the window end once the whole window was read, so successive runs
     * move forward.
     */
    private void removeHiVariableTables(){
        String obj =(String)WfConfigurationUtil.getConfigCenterVal(HIVARIABLEDATE);
        Date lastDate = null;
        // With no stored cursor, the window starts at the earliest end time of any finished
        // instance. If none has finished, lastDate stays null and the step returns.
        if(obj == null) {
            //查询选出结束时间最小的一天（毫秒精度）
            DataSet ds = DB.queryDataSet("removeHiVariableTables", DBRoute.workflow, "SELECT MIN(FENDTIME) AS minDate FROM T_WF_HIPROCINST WHERE FENDTIME IS NOT NULL");
            try {
                if(ds != null && ds.hasNext()){
                    Row row = ds.next();
                    lastDate = row.getDate("minDate");
                }
            } finally {
                if(ds != null){
                    ds.close();
                }
            }
        }else {
            try {
                // DateFormat.getInstance() uses the default locale's short date and time pattern,
                // so the stored cursor keeps only minute precision. A parse failure is logged,
                // lastDate stays null and nothing is deleted.
                lastDate=DateFormat.getInstance().parse(obj);
            } catch (Exception e) {   
                logger.info(e.getMessage());
            }
        }
        if(lastDate == null){
            return;
        }
        //结束时间加上一个月的毫秒数
        final Date endTime = new Date(lastDate.getTime()+30L*24*3600*1000);
        // Rows are ordered by FENDTIME, so the last row read has the latest FENDTIME
        // within the batch.
        String querySql = "SELECT TOP 5000 FID,FENDTIME FROM t_wf_hiprocinst where FENDTIME is not null and FENDTIME >= ? and FENDTIME < ? order by FENDTIME";
        // Final copy so the anonymous handler can read the window start.
        final Date tmp = lastDate;
        List<Object[]> ids =DB.query(DBRoute.workflow, querySql,new Object[]{lastDate,endTime}, new ResultSetHandler<List<Object[]>>() {

            @Override
            public List<Object[]> handle(ResultSet rs) throws SQLException {
                // Starts at the window start; a result that is not a full batch has read the whole
                // window and moves the cursor to the window end, or to the current time if that is
                // earlier.
                Date m = tmp;//记录返回结果中最后一条的结束时间值
                List<Object[]> ret = new ArrayList<Object[]>(16);
                while (rs.next()) {
                    // Each id is wrapped as a one-element parameter row for the batch delete
                    // below.
                    Object[] t = new Object[]{rs.getLong("FID")};
                    ret.add(t);
                    // Because the query uses FENDTIME >= ?, instances whose end time equals the
                    // last one read are selected again on the next run.
                    m = rs.getTimestamp("FENDTIME");
                    
                }
                if(ret.size() < 5000) {
                    Date now = new Date();
                    m = endTime.before(now) ? endTime : now;
                }
                // The cursor is saved here, before the delete below runs, so the window advances
                // even if that delete later fails. A missing wf_confcenter record is created with
                // the key set.
                DynamicObject value = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,key,value", new QFilter[] {new QFilter("key", "=", HIVARIABLEDATE)});
                if(value == null) {
                    value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
                    value.set("key", HIVARIABLEDATE);
                }
                value.set("value", DateFormat.getInstance().format(m));
                DynamicObject[] dynObjs = {value};
                SaveServiceHelper.save(dynObjs);
                return ret;
            }
        });
        
        // Deletes all variables of the selected instances except those named appnumber and
        // pageParameter.
        String batchSql = "DELETE FROM t_wf_hivarinst WHERE FPROCINSTID = ? and fname not in ('appnumber','pageParameter')";
        
        WfUtils.executeBatch(batchSql, ids, 2000);
        
        
    }

    private void removeParticipantTable() {
        
        removeParticipant();
        
        
        
    }

    private void removeParticipant() {
        // Ids are read from the history participant table only, up to 10000 per run.
        String querySql = "SELECT TOP 10000 FID FROM t_wf_hiparticipant where FPROCINSTID>0 and FTASKID=0 ";
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql,new Object[0], new ResultSetHandler<List<Object[]>>() {

            @Override
            public List<Object[]> handle(ResultSet rs) throws SQLException {
                List<Object[]> ret = new ArrayList<Object[]>(16);
                while (rs.next()) {
                    Object[] t = new Object[]{rs.getLong("FID")};
                    ret.add(t);
                }
                return ret;
            }
        });
        // The same id list drives deletes from the runtime table, its _l table, the history table
        // and its _l table.
        String deleteSQL = "Delete from t_wf_participant where FID=? ";

        WfUtils.executeBatch(deleteSQL, ids, 2000);

        deleteSQL = "Delete from t_wf_participant_l where FID=? ";

        WfUtils.executeBatch(deleteSQL, ids, 2000);

        deleteSQL = "Delete from t_wf_hiparticipant where FID=? ";

        WfUtils.executeBatch(deleteSQL, ids, 2000);

        deleteSQL = "Delete from t_wf_hiparticipant_l where FID=? ";

        WfUtils.executeBatch(deleteSQL, ids, 2000);
    }

    /**
     * Each key of the JSON object is a table name and each value is the comma-separated list of
     * locales to remove from it.
     */
    private void removeMultiLangTables(String mTables) {
        
        Object obj = JSON.parse(mTables);
        JSONObject jsonObject = (JSONObject)obj;
        if(jsonObject != null){
            Iterator<String> iter = jsonObject.keySet().iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                String removeLang = (String)jsonObject.get(key);
                removeTableData(key, removeLang);
            }
        }
        
        
        
    }

    private void removeTableData(String key, String removeLang) {
        // The table name is put into the SQL text with String.format rather than bound as a
        // parameter, so only names that pass isTableName are used.
        if(!isTableName(key)){
            logger.info(String.format("skip multi-language table with invalid name: %s", key));
            return;
        }
        StringBuilder  sb = new StringBuilder ();
        List<Object> langs = new ArrayList<Object>();
        //对应LANG拼装IN语句
        if(removeLang != null){
            sb.append("(");
            String[] arr = StringUtils.split(removeLang, ",");
            for(String t : arr){
                // Empty entries and the Chinese locale forms zh_CN, zh-CN and CN are never
                // removed. For example, "en_US,zh_CN,ja_JP" gives "(?,?)" with parameters en_US
                // and ja_JP.
                if(WfUtils.isNotEmpty(t) && !"zh_CN".equalsIgnoreCase(t) && !"zh-CN".equalsIgnoreCase(t) && !"CN".equalsIgnoreCase(t)){
                    sb.append("?").append(",");
                    langs.add(t);
                }
            }
            // A length of 1 means only "(" was written, so no locale is left to clean.
            if(sb.length() == 1){
                return; //没有语言需要清理 
            }
            // Drops the trailing comma before the list is closed.
            sb.deleteCharAt(sb.length()-1);
            sb.append(")");
        }
        // At most 10000 rows per table are removed in each run.
        String querySql = String.format("SELECT top 10000 FPKID FROM %s where FLOCALEID in %s ",key,sb.toString());
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql,langs.toArray(), new ResultSetHandler<List<Object[]>>() {

            @Override
            public List<Object[]> handle(ResultSet rs) throws SQLException {
                List<Object[]> ret = new ArrayList<Object[]>(16);
                while (rs.next()) {
                    Object[] t = new Object[]{rs.getString("FPKID")};
                    ret.add(t);
                }
                return ret;
            }
        });
        String deleteSQL = String.format("Delete from %s where FPKID=? ",key);
        WfUtils.executeBatch(deleteSQL, ids, 2000);
    }

    /**
     * Accepts only non-empty names made of ASCII letters, digits and underscores; null and empty
     * names return false.
     */
    private static boolean isTableName(String name) {
        if(name == null || name.isEmpty()){
            return false;
        }
        for(int i = 0; i < name.length(); i++){
            char c = name.charAt(i);
            boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            if(!valid){
                return false;
            }
        }
        return true;
    }

}
