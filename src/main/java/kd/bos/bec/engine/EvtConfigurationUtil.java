/*
 * Reads engine settings from the configuration-center records and converts them into typed values
 * with defaults. getConfigCenterVal is the shared lookup, returning the raw value for a key or
 * null. The public getters parse that value into counts, flags, thresholds or degrade decisions,
 * and swallow or log every exception. getSendEvtMqThreshold and ifNeedDownGrade read through
 * WfConfigurationUtil instead of this class's lookup.
 */
package kd.bos.bec.engine;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EvtConfigurationUtil {
    protected static Log logger= LogFactory.getLog(EvtConfigurationUtil.class);
    private final static String VALUE ="value";
    private final static String KEYWORD="key";
    //批量发送消息的最大数量
    public static final String BATCHSENDMESSAGEMAXCOUNT = "batchSendMessageMaxCount";
    /**
     * The value for DOWNGRADEQUEUE is "startHour,endHour,eventId,...", and IFNEEDDEGRADE holds a
     * comma-separated list of execution ids; the parsing rules are at ifNeedDownGrade and
     * ifNeedDegrade.
     */
    public static final String DOWNGRADEQUEUE = "bec.engine.downGradeQueue";
    public static final String IFNEEDDEGRADE = "bec.engine.ifNeedDegrade";
    public static final String SLOWEVENTQUEUE = "bec.engine.slowEventQueue";
    public static final String URGENTEVENTQUEUE ="bec.engine.urgentEventQueue";
    public static final String ENGINESENDEVTTHRESHOLD = "bec.engine.sendEvtMqThreshold";
    public static final String ENGINEIFNEEDSUBAPP = "bec.engine.ifNeedSubApp";
    public static final String IFMOVEHIJOB = "bec.engine.ifMoveToHiJob";
    // businesskey 最大个数
    public static final String  BUSINESSKEYMAXCOUNT = "bec.engine.businesskeyMaxCount";
    /**
     * All members are static, so the private constructor prevents instances.
     */
    private EvtConfigurationUtil(){

    }

    /**
     * Loads matching rows from cache, selecting only the value field. It returns the value of the
     * first row in the map's iteration order. It returns null when nothing matches, when that row
     * is null, or when the load throws.
     */
    public static Object getConfigCenterVal(String key) {
        try {
            QFilter qs= new QFilter(KEYWORD, "=", key);
            Map<Object, DynamicObject> ret= BusinessDataServiceHelper.loadFromCache("wf_confcenter", VALUE, new QFilter[] { qs });
            if (ret != null && ret.size() > 0) {
                Iterator<DynamicObject> iter = ret.values().iterator();
                if (iter.hasNext()) {
                    DynamicObject t = iter.next();
                    if (t == null)
                        return null;
                    return t.get(VALUE);
                }
            }
        } catch (Exception e) {
            logger.info(String.format("there is error on getting configcenter value,msg is [%s]",e.getMessage()));
        }
        return null;
    }
    
    /**
    * @Description: 加载配置项
    * @Param:[key]
    * @return:boolean
    */
    private static boolean getBooleanConfigCenterVal(String key) {
    	Object val = getConfigCenterVal(key);
    	// 未查询到或查询到的值不是 true 时都返回 false
    	return  val != null ? "true".equals(val) : false;
    }
    /**
     * @return int 返回类型
     * @Title: getBatchSendMessageMaxCount
     * @Description: 获取发送消息的最大批次数
     */
    public static int getBatchSendMessageMaxCount() {
        // Default 150. The value must be a numeric String, e.g. "200" gives 200, while "abc" or a
        // non-String value throws, is logged, and leaves 150.
        int count = 150;
        try {
            Object ret= EvtConfigurationUtil.getConfigCenterVal(BATCHSENDMESSAGEMAXCOUNT);
            if (ret != null) {
                count = Integer.parseInt((String) ret);
            }
        } catch (Exception e) {
            logger.info("getBatchSendMessageMaxCount function has exception:"+ EvtUtils.getExceptionStacktrace(e));
        }
        return count;
    }

    public static String getSendEvtMqThreshold() {
        try {
            // Returns the raw string, or null when it is absent or the cast fails.
            return (String)WfConfigurationUtil.getConfigCenterVal(ENGINESENDEVTTHRESHOLD);
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isEvtNeedSubApp() {
        try {
            return getBooleanConfigCenterVal(ENGINEIFNEEDSUBAPP);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean ifNeedDegrade(Long executionId){
        try{
            //当前执行id为空则不降级
            if(WfUtils.isEmpty(executionId)){
                return false;
            }
            Object executionIds = EvtConfigurationUtil.getConfigCenterVal(IFNEEDDEGRADE);
            //取不到需要降级的列表
            if(executionIds == null || !WfUtils.isNotEmptyString(executionIds)){
                return false;
            }
            //需要降级的列表
            List<String> result = Arrays.asList(((String) executionIds).split(","));
            // Matching is exact after splitting, without trimming: with "101,102" id 102 matches,
            // but with "101, 102" the entry is " 102" and does not.
            return result.contains(executionId.toString());
        }catch (Exception e){
            logger.error(String.format("get ifNeedDegrade system params is error: %s",WfUtils.getExceptionStacktrace(e)));
        }
        return false;
    }

    /**
     * @Description: 是否需要降级
     * @Param: [eventId]
     * @return: boolean
     */
    public static boolean ifNeedDownGrade(Long eventId){
        try{
            //当前降级事件id为空则不降级
            if(WfUtils.isEmpty(eventId)){
                return false;
            }
            Object downGradeQueue = WfConfigurationUtil.getConfigCenterVal(DOWNGRADEQUEUE);
            //取不到需要降级的事件列表
            if(downGradeQueue == null || !WfUtils.isNotEmptyString(downGradeQueue)){
                return false;
            }
            //前两项为降级时段的起止小时，其后为需要降级的事件列表
            List<String> result = Arrays.asList(((String) downGradeQueue).split(","));
            // At least the two hour bounds plus one id are required.
            if(result.size() < 3){
                return false;
            }
            //当前小时是否在降级时段内
            int hour = LocalDateTime.now().getHour();
            int low = Integer.parseInt(result.get(0));
            int high = Integer.parseInt(result.get(1));
            if(hour < low || hour >= high){
                return false;
            }
            //事件id是否在需要降级的事件列表中
            return result.contains(eventId.toString());
        }catch (Exception e){
        }
        // Non-numeric hour bounds throw NumberFormatException, which is swallowed here, so the
        // result is false.
        return false;
    }

    /**
     * @Description: businesskey 最大个数
     */
    public static Integer getBecTriggerBusinesskeyMaxCount(){
        //默认最大值1万
        Integer result = 10000;
        try {
            Object val = getConfigCenterVal(BUSINESSKEYMAXCOUNT);
            // 判断是否有值
            if (null != val && WfUtils.isNotEmptyString(val)) {
                 // For example "5000" gives 5000, while a non-numeric value throws
                 // NumberFormatException and the catch returns the default 10000.
                 result = Integer.valueOf(val.toString());
            }
        } catch (Exception e) {
            // 如果配置项有异常则取默认值
            return result;
        }
        return result;
    }
}
