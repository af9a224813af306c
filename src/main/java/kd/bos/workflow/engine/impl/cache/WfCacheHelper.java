/*
 * Wraps a distributed sessionless cache in the "workflow" region with typed helpers for the
 * workflow engine's short-lived state: cached process-definition lookups, running-job markers,
 * deduplication locks, blocking queues and assorted per-entity sets. Most keys go through
 * getWholeKey, which puts the account id and ".wf." in front of the given segments; a few keys are
 * used as given or are built by other helpers. Many entries carry an expiry taken from the
 * second-based duration constants. Large per-entity sets of primary keys are split into buckets
 * named entityNumber_suffix, where the suffix is the trailing digits of the key and the digit
 * count comes from a JSON system property that is read once per account. Several lookups tell a
 * missing entry (null, so the caller reloads from the database) apart from a cached "-1" marker,
 * which means a query already found nothing.
 */
package kd.bos.workflow.engine.impl.cache;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

/**
 *
 * 利用分布式缓存存放工作流基于key,value的临时数据
 *
 */
public class WfCacheHelper {
    
    /**
     * Region name handed to the cache factory, so every entry written by this class shares one
     * cache region.
     */
    public final static String WORKFLOWDISTRICT = "workflow";
    public final static String PROCESSDEF = "PRODEF";
    public final static String PROCESSINSTANCE = "PROINST";
    //缓存没有结果的缓存数据
    public final static String EMPTYVALUE = "-1";
    // 不再需要查询流程的标记
    public final static String NOTEMPTYVALUE = "NOTEMPTY";
    //判断是否存在流程定义流程的key前缀
    public final static String EXISTPROCESS = "existProcess";
    
    public final static String V_OPERATION = "operation";
    
    /**
     * Same text as the literal that the job route-key methods below pass to getWholeKey.
     */
    public final static String SCANDBOFJOB = "scanDBOfJob";
    
    /**
     * Key segment of the per-business-key set of running job ids; several methods spell out the
     * same text as a literal.
     */
    public final static String CURRENTEXECUTEJOB = "CURRENTEXECUTEJOB";
    
    private static final String SERIALJOB = "SERIALJOB";
    
    private static Log logger = LogFactory.getLog(WfCacheHelper.class);
    
    private static final String USERNAME = "USERNAME";
    
    /**
     * Created on the first call to getDisCache and then reused by every method; nothing else
     * assigns it.
     */
    private static DistributeSessionlessCache disCache = null;
    
    private static final int EightHours = 8*60*60; //八小时的秒数
    
    /**
     *  10分钟
     */
    private static final int TenMinutes = 10*60;
    
    private static final int FourHours = 4*60*60; //四小时的秒数
    
    private static final int OneHour = 60*60; //一小时的秒数
    
    /*
     * 缓存三天的秒数
     */
    private static final int ThreeDays = 3*24*3600;
    

    /**
     * 两分钟
     */
    private static final int TwoMINITUE = 120;   
  
    /**
     * Set key holding the database route keys recorded as having the job record table; see
     * existWfJobRecordTable.
     */
    private static final String WFJOBRECORDTABLE = "WFJOBRECORDTABLE";
    
    /**
     * Key segment for the marker that maps a business key to the task id created while bill
     * processing failed.
     */
    private static final String BILLEXCEPTIONCREATETASK =  "BECT";
    /**
     * 阻塞状态 key
     */
    private static final String BLOCKSTATE = "BSTATE";
    /**
     * 阻塞队列 key
     */
    private static final String BLOCKQUEUE = "BQUEUE";
    /**
     * 通迅地址，IMAP地址字典 缓存KEY
     */
    private static final String ADDRESSPK = "addressPks";
    /**
     * MQ消息处理测试表
     */
    private static final String TESTJOBANDMQ = "testJobAndMQ";
    /**
     * 自动恢复，系统错误流程特记标志
     */
    private static final String AUTORECOVERSYSERRORPROCSSIGNPREFIX = "wf.autorecover";
    
    /**
     * Key segment for per-plan sets of testing plan values.
     */
    private static final String TESTINGPLAN = "testingplan";
    
    /**
     * 当前启动流程的主数据pk 
     */
    public final static String CURRENTSTARTPROCESSPK = "CURRENTSTARTPROCESSPK";
    /**
     * 撤销定时器任务和死信job 所用的key
     */
    public final static String WITHDRAWTIMERORDEADJOBROOTID = "withdrawTimerOrDeadJobRootId";
    
	/**
	 * Key segment for the draft-node reject lock markers.
	 */
	private static final String CANREJECTLOCK = "canRejectLock";

	/**
	 * Key segment for the per-entity, per-business-key data source details.
	 */
	private static final String TRDBUSINESSOBJECTDATASOURCE = "trdBusinessObjectDataSource";

    //获取分布式缓存
    private static DistributeSessionlessCache getDisCache(){
        // The null check makes the first caller build the cache handle for the "workflow" region
        // with a default HA policy; every later call returns that same instance.
        if(disCache == null){
            disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WfCacheHelper.WORKFLOWDISTRICT, new DistributeCacheHAPolicy());
        }
        return disCache;
    }
    
    public static String getAccountId() {
		// Used as the first segment of every getWholeKey result, so identical logical keys written
		// under different accounts stay apart.
		return CacheKeyUtil.getAcctId();
	}

    /**
     * 拼接带账套前缀的完整缓存key
     * @param values
     * @return
     */
    public static String getWholeKey(String... values){
        //取出accountid
        StringBuilder  head = new StringBuilder();
        // The prefix is the account id followed by ".wf."; the values are then joined behind it
        // with dots, which gives layouts such as acctid.wf.appIdOfJob, as documented further down.
        head.append(getAccountId());
        head.append(".wf.");
        return WfUtils.strAppend(head.toString(), ".", values);
    }
    /**
     * 对大key进行打散操作
     * @param cacheKey
     * @param entityNumber
     * @param pk
     * @return
     */
    private static String getWholeKeyWithBucketNum(String cacheKey,String entityNumber ,String pk){
    	// Resolves the bucket digit count for this cacheKey and entity pair, then appends the pk's
    	// bucket suffix before adding the prefix. With the default of 1 digit, entity "bill" and
    	// pk "8812" give acctid.wf.<cacheKey>.bill_2.
    	int cutDigit = getCutDigitValueFromConfig(cacheKey,entityNumber);
    	entityNumber = getEntityNumberWithBucketNumSuf(cacheKey,entityNumber ,pk ,cutDigit);
    	return getWholeKey(cacheKey,entityNumber);
    }
    

    private static String getEntityNumberWithBucketNumSuf(String cacheKey, String entityNumber, String pk,
			int cutDigit) {
    	// Zero, which only an explicit configuration can produce, turns bucketing off and keeps
    	// the plain entity number used by the older unsplit keys.
    	if(cutDigit <= 0) {
    		return entityNumber;
    	}
    	try {
	        // This sits inside the try, so a null pk, an empty pk or a pk shorter than cutDigit
	        // makes trim or substring throw. The exception is logged and entityNumber is returned
	        // without a suffix.
	        String baseStr = pk.trim();
	        // A key containing any non-digit character is replaced by the decimal text of its
	        // hashCode, which may start with "-", and the tail is taken from that text instead.
	        if(!isNumberStr(baseStr)){//非数字格式取hashCode后再取尾
	        	baseStr =  String.valueOf(pk.hashCode());
	        }
			// Takes the last cutDigit characters: pk "1234567" with cutDigit 2 yields "67", and
			// the entity becomes entityNumber_67.
			String bucketNum = baseStr.substring(baseStr.length()-cutDigit);
			if(StringUtils.isNotBlank(bucketNum)) {
	        	entityNumber = String.format("%s_%s", entityNumber,bucketNum);
	        }
        }catch (Exception e) {
			logger.warn(String.format("calculate bucketNum error. cacheKey[%s], entityNumber[%s], pk[%s], errMsg[%s]",cacheKey,entityNumber,pk,WfUtils.getExceptionStacktrace(e)));
		}
		return entityNumber;
	}
	/**按账套缓存的分桶位数配置*/
    private static Map<String,JSONObject> bigKeySplitBucketCutDigitConfig = new HashMap<String,JSONObject>(16);
    /**
     * 从系统参数 workflow.runtime.bigKey.bucketDigit 中读取cacheKey下实体的分桶位数，未配置或出错时默认为1
     * @param cacheKey
     * @param entityNumber
     * @return
     */
  private static  int getCutDigitValueFromConfig(String cacheKey ,String entityNumber) {
  	// The expected property shape is {cacheKey: {entityNumber: digits}}. A missing cacheKey or
  	// entity entry, a parse failure or a negative value all yield 1; only an explicit 0 turns
  	// bucketing off.
  	try {
      	String accountId = getAccountId();
      	// The first time an account is seen, the property is read and parsed, and a blank property
      	// stores an empty JSON object. Later changes to the property therefore never reach
      	// accounts already cached, and an empty config falls through to the default.
      	if(!bigKeySplitBucketCutDigitConfig.containsKey(accountId)) {
      		String configJson = System.getProperty("workflow.runtime.bigKey.bucketDigit");
      		JSONObject jsonObject = StringUtils.isBlank(configJson)?new JSONObject():JSONObject.parseObject(configJson);
      		bigKeySplitBucketCutDigitConfig.put(accountId, jsonObject);
      	}
      	JSONObject config = bigKeySplitBucketCutDigitConfig.get(accountId);
      	if(config == null || config.get(cacheKey) == null) {
      		return 1;
      	}
  		JSONObject entityNumberDigitVal = (JSONObject)config.get(cacheKey);
  		if(entityNumberDigitVal == null || entityNumberDigitVal.get(entityNumber) == null) {
				return 1;
  		}else {
  			// The value is read through String.valueOf, so both numeric and quoted JSON values
  			// parse. A non-numeric value throws, and the catch below turns that into 1.
  			int digitVal = Integer.parseInt(String.valueOf(entityNumberDigitVal.get(entityNumber)));
  			return  digitVal < 0 ? 1 : digitVal;
  		}
  	}catch(Exception e) {
  		logger.warn(String.format("get cutDigitValue from config error.[%s]",WfUtils.getExceptionStacktrace(e)));
  	}
  	return 1;
  }
  /**
   * 获取所有大key相关entityNumber的所有pks
   * @param cacheKey
   * @param entityNumber
   * @param values
   */
  private static void getEntityAllPksFromEachBucket(String cacheKey,String entityNumber ,Set<String> values) {
	  // Passing an empty business-key list makes the scan read every bucket.
	  getEntityAllPksFromEachBucket(cacheKey,entityNumber ,values,new ArrayList<String>());
  }
  
  /**
   * 获取大key相关entityNumber的所有pks
   * @param cacheKey
   * @param entityNumber
   * @param values
   * @param businessKeys 为空时，查询所有bucket下的pks；
   */
  private static void getEntityAllPksFromEachBucket(String cacheKey,String entityNumber ,Set<String> values,List<String> businessKeys) {
  	 // Adds to values the members of every bucket set for the entity, or of the single plain key
  	 // when bucketing is off.
  	 int cutDigit = getCutDigitValueFromConfig(cacheKey,entityNumber);
  	 if(cutDigit == 0) {
  		 String entityKey = getWholeKey(cacheKey,entityNumber);
  		 Collections.addAll(values, getDisCache().getSetValues(entityKey));
  	 }else if(cutDigit > 0){//散列存储key
  		// There are 10^cutDigit buckets: 1 digit gives suffixes 0 to 9, and 2 digits give 00 to
  		// 99.
  		int bucketNums = (int)Math.pow(10,cutDigit);
  		Set<Integer> bucketNumsSet = new HashSet<>(bucketNums);
  		//仅遍历businessKeys涉及到的bucket
  		if(WfUtils.isNotEmptyForCollection(businessKeys)) {
  			// Maps each business key to its bucket number with the same trailing-digit rule as
  			// getEntityNumberWithBucketNumSuf, so that only those buckets are fetched. Exceptions
  			// from substring or parseInt are not caught here and reach the caller.
  			businessKeys.forEach(pk->{
  				String baseStr = pk.trim();
  		        if(!isNumberStr(baseStr)){//非数字格式取hashCode后再取尾
  		        	baseStr =  String.valueOf(pk.hashCode());
  		        }
  		        String bucketNum1 = baseStr.substring(baseStr.length()-cutDigit);
  		        bucketNumsSet.add(Integer.parseInt(bucketNum1));
  			});
  		}
  		for(int i = 0;i<bucketNums;i++) {
  			// An empty bucket set, meaning no business keys were given, makes every bucket be
  			// read; otherwise only the listed bucket numbers are read.
  			if(bucketNumsSet.isEmpty() || bucketNumsSet.contains(i)){
  				// Zero-pads the index to cutDigit digits so it matches the substring suffix: with
  				// 2 digits, bucket 7 reads entityNumber_07.
  				String bucketNum = String.format("%0"+cutDigit+"d", i);
  				String entityNumberWithBucketNum = String.format("%s_%s", entityNumber,bucketNum);
  				String entityKey = getWholeKey(cacheKey,entityNumberWithBucketNum);
  				String[] value = getDisCache().getSetValues(entityKey);
  				Collections.addAll(values, value);
  			}
		}
  	 }
  }
  
  /**
   * Groups the pks by bucket first, so each bucket key gets one addToSet call with the shared
   * expiry instead of one call per pk.
   */
  private static void batchPutEntityPksInCache(String cacheKey,String entityNumber,List<String> pks,int timeoutSeconds) {
  	Map<String, List<String>> groupResult = getGroupResult(cacheKey, entityNumber, pks);
  	groupResult.forEach((key,value)->{
  		String wholeKeyWithBucketNum = getWholeKey(cacheKey,key);
  		getDisCache().addToSet(wholeKeyWithBucketNum, value.toArray(new String[0]), timeoutSeconds);
  	});
  }

  /**
   * Mirror of the batch put: one removeSetValues call for each bucket touched by the given pks.
   */
  private static void batchRemoveEntityPksInCache(String cacheKey,String entityNumber,List<String> pks) {
  	Map<String, List<String>> groupResult = getGroupResult(cacheKey, entityNumber, pks);
  	groupResult.forEach((key,value)->{
  		String wholeKeyWithBucketNum = getWholeKey(cacheKey,key);
  		getDisCache().removeSetValues(wholeKeyWithBucketNum, value.toArray(new String[0]));
  	});
  }
  /**
   * Returns an empty map for a blank entity number or an empty pk list, and the batch callers then
   * touch no keys. With 1 digit, pks 101, 211 and 305 give {e_1:[101,211], e_5:[305]}; with 0
   * digits the whole list is filed under the plain entity number.
   */
  private static Map<String, List<String>> getGroupResult(String cacheKey, String entityNumber,
			List<String> pks) {
		Map<String,List<String>> groupResult = new HashMap<>(16);
		if(StringUtils.isBlank(entityNumber) || WfUtils.isEmptyForCollection(pks)) {
			return groupResult;
		}
		int cutDigit = getCutDigitValueFromConfig(cacheKey,entityNumber);
		if(cutDigit == 0) {
			groupResult.put(entityNumber, pks);
		}else {
			pks.forEach(pk->{
				String entityNumberWithBucketNumSuf = getEntityNumberWithBucketNumSuf(cacheKey,entityNumber ,pk,cutDigit);
				// Reuses the list already filed under this bucket or starts a new one. putIfAbsent
				// files a new list, and for an existing list it does nothing because that list was
				// already changed in place.
				List<String> sameBucketNumPks = groupResult.get(entityNumberWithBucketNumSuf)==null?new ArrayList<String>(16):groupResult.get(entityNumberWithBucketNumSuf);
				sameBucketNumPks.add(pk);
				groupResult.putIfAbsent(entityNumberWithBucketNumSuf, sameBucketNumPks);
			});
		}
		return groupResult;
	}

	/**
     * 通过实体和操作，查找是否能缓存当前操作，存储方式
     * 为entitynumber.operation为键，value 存储流程模板的pk，如果一个entitynumber + operation 无对应流程定义的话，则存储 -1
     * 缓存中无值则返回null；包含-1则返回false；否则返回true
     * @param entityNumber
     * @param operation
     * @return
     */
    public static Boolean cacheableOfProcessDefByEntityAndOperation(String entityNumber,String operation){
    	// The key is acctid.wf.<entityNumber>.<operation>.
    	// putProcessToCacheDefByEntityAndOperation fills it, and updateProcessDefWhenStateChange
    	// deletes it.
    	String key = getWholeKey(entityNumber,operation);
    	String[] ret = getDisCache().getSetValues(key);
    	// A null result tells the caller that nothing has been cached yet and the database must
    	// decide; a false result means an earlier query cached the "-1" no-definition marker.
    	if(ret.length == 0){
    		return null;
    	}
        return !WfUtils.inArray(ret, EMPTYVALUE);
    }
    
    /**
     * 通过实体判断是否存在启用的流程定义
     * @param entityNumber
     * @return 如果存在值则返回true false,不存在，则返回null
     */
    public static Boolean existEnableProcDefByEntityNumber(String entityNumber){
    	// Reads the single string written by putEnableProcDefByEntityNumber: blank gives null
    	// (unknown), "NOTEMPTY" gives true, and "-1" or any other text gives false.
    	String existKey = getWholeKey(EXISTPROCESS,entityNumber);
    	String val = getDisCache().get(existKey);
    	return StringUtils.isBlank(val)?null:NOTEMPTYVALUE.equals(val);
    }
    
    /**
     * 缓存机制中存放流程定义，
     *      ids如果为 -1字符串表示无流程定义
     * @param entityNumber
     * @param operation
     * @param ids 如果为空表示查询后未找到缓存数据，那么  将添加 -1 的key
     */
    public static void putProcessToCacheDefByEntityAndOperation(String entityNumber,String operation,List<String> ids) {
    	// A null list becomes a new list, and an empty list, including the caller's own, gets "-1"
    	// appended so that the absence of definitions is cached too. A non-empty list also marks
    	// the entity as having enabled definitions.
    	String key = getWholeKey(entityNumber,operation);
    	if(ids == null){
    		ids = new ArrayList<>();
    	}
    	if(ids.isEmpty()){
    		ids.add(EMPTYVALUE);
    	}else {
    		putEnableProcDefByEntityNumber(entityNumber, ids.size());
    	}
    	
    	// addToSet only adds members, so the key is removed first; the new set then replaces the
    	// old one instead of merging with stale ids, and it lives for three days.
    	getDisCache().remove(key);
    	getDisCache().addToSet(key, ids.toArray(new String[]{}),ThreeDays); 
    }
    /**
     * 标记实体是否存在启用的流程定义，缓存三天
     * key为 EXISTPROCESS + entityNumber，enableNum大于0时值为NOTEMPTYVALUE，否则为EMPTYVALUE
     * @param entityNumber
     * @param enableNum
     */
    public static void putEnableProcDefByEntityNumber(String entityNumber, int enableNum) {
        String existKey = getWholeKey(EXISTPROCESS,entityNumber);
        // Removing before the put clears any earlier value. An enableNum of 0 or less stores "-1",
        // so existEnableProcDefByEntityNumber then returns false rather than null.
        getDisCache().remove(existKey);
        getDisCache().put(existKey,enableNum>0?NOTEMPTYVALUE:EMPTYVALUE,ThreeDays); 
    }
    
    /**
     * 当涉及到流程定义的状态改变  以及操作的表改变，则更新缓存
     */
    public static void updateProcessDefWhenStateChange(CommandContext commandContext,String entityNumber,List<ProcessOperation> operations) {
        // Invalidation runs in three steps. First the entity's existProcess flag is dropped. Then
        // every entity.operation pair touched by the change is gathered, together with the pairs
        // the database already records. Finally each pair's set key is deleted, so the next lookup
        // returns null and reloads.
        String existKey = getWholeKey(EXISTPROCESS,entityNumber);
        getDisCache().remove(existKey);
        Map<String, Set<String>> entityOperMap = new HashMap<>(16);
        //获取流程实体变化的直接相关的
        entityOperMap.put(entityNumber, new HashSet<>());
        
        if(operations != null && !operations.isEmpty()){
            Set<String> opers = null;
            for(ProcessOperation operation : operations){
            	// An operation without its own entity number counts against the changed entity.
            	// For example, ops (save, no entity) and (audit, entity "other") on "bill" give
            	// bill:{save} and other:{audit}.
            	String number = WfUtils.isNotEmpty(operation.getEntityNumber()) ? operation.getEntityNumber(): entityNumber;
                opers = entityOperMap.get(number);
                if(opers ==null) {
                    opers = new HashSet<>();
                    entityOperMap.put(number, opers);
                }
                opers.add(operation.getOp());
            }
        }
        // Operations already stored for these entities are merged in, so keys for unchanged
        // operations are cleared as well. If bill also has submit in the database, then bill.save,
        // bill.submit and other.audit are all removed.
        Map<String, Set<String>>  dbEntityOperMap = commandContext.getProcessDefinitionInfoEntityManager().findAllOperations(entityOperMap.keySet());
        Set<String> opers = null;
        //合并数据库中已有的操作
        for(Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()) {
            opers = dbEntityOperMap.get(entry.getKey());
            if(opers == null || opers.isEmpty())
                continue;
            entry.getValue().addAll(opers);
        }
        
        Set<String> oper = null;
        for(Map.Entry<String, Set<String>> entry : entityOperMap.entrySet()){
            String entity = entry.getKey();
            
            oper = entry.getValue();
            // An entity left without operations has no keys to clear and is skipped; the main
            // entity ends up here when neither the arguments nor the database list any operation
            // for it.
            if(oper ==null || oper.isEmpty())
                continue;          
            int index = 0;
            int size = oper.size();
            // Collects every key for one entity into an array so they are all removed in a single
            // call.
            String[] keys = new String[size];
            for(String o: oper){
                keys[index++] = getWholeKey(entity,o);
            }
            getDisCache().remove(keys);
        }
    }
    /**
     * 批量移除缓存key
     */
    public static void removeCacheByKeys(String[] keys){
        getDisCache().remove(keys);
    }

    /**
     * 更新允许下一环节负责人为空的流程定义
     */
    public static void updateProcessDefAllowNextParticipantWhenStart(Boolean state, Long processDefId, String entityNumber, String operation){
        // The key is acctid.wf.isallownextparticipant.<entity>.<operation>. A missing key is
        // seeded from the database first, so the single id added or removed below edits the full
        // set rather than a set holding only that id.
        String key = getWholeKey("isallownextparticipant", entityNumber, operation);
        if(!getDisCache().contains(key)) {//如果不存在则从数据库中捞取
        	initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key);
        }
        if(state){
            // Dropping the "-1" placeholder keeps isAllowNextParticipantWhenStart from finding it
            // next to the real id. This set is written without an expiry.
            getDisCache().removeSetValues(key, new String[]{EMPTYVALUE});
            getDisCache().addToSet(key, new String[]{String.valueOf(processDefId)});
        }else{
            // Disabling removes only this definition's id and leaves the ids of other definitions
            // that still allow it.
            getDisCache().removeSetValues(key, new String[]{String.valueOf(processDefId)});
        }
    }
    
	private static String[] initProcessDefAllowNextParticipantWhenStart(String entityNumber, String operation, String key) {
		// Selects the process configs for this entity whose allow-next-person flag is '1' and
		// whose operation column names the operation.
		QFilter q2 = new QFilter(ManagementConstants.IS_ALLOW_NEXT_PERSON_WHEN_PROC_START, "=", '1');
        QFilter q3 = new QFilter("entitynumber", "=", entityNumber);
        // The operation column holds comma-separated operations, so the four alternatives match
        // the operation as the whole value, the last item, a middle item or the first item. For
        // example, "save,submit,audit" matches submit through %,submit,%.
        QFilter q4 = new QFilter("operation", "=", operation)
                .or("operation", "like", "%," + operation)
                .or("operation", "like", "%," + operation + ",%")
                .or("operation", "like", operation + ",%");
        QFilter[] filters = new QFilter[]{q2, q3, q4};
        DynamicObject[] procs = BusinessDataServiceHelper.load("wf_processconfig", "procdefid", filters);
        List<String> procDefIds = new ArrayList<>();
        // Clears the key before refilling it, so the rebuilt set holds only the current database
        // rows.
        getDisCache().remove(key);
        if(procs != null && procs.length > 0){
            for(DynamicObject proc : procs){
                Long procdefId = (Long)proc.getLong("procdefid");
                procDefIds.add(procdefId.toString());
            }
        }else{
            // When no config matches, "-1" is cached, so later calls find the key present and skip
            // the query.
            procDefIds.add(EMPTYVALUE);
        }
        String[] ret = procDefIds.toArray(new String[procDefIds.size()]);
        getDisCache().addToSet(key, ret);
        // The array is returned so that isAllowNextParticipantWhenStart can use it without a
        // second cache read.
        return ret;
	}
    
    /**
     * 判断是否存在允许下一环节负责人为空的流程
     */
    public static boolean isAllowNextParticipantWhenStart(String entityNumber, String operation){
        String key = getWholeKey("isallownextparticipant", entityNumber, operation);
        boolean ret = false;
        String[] processDefIds = null;
        if(!getDisCache().contains(key)){
           processDefIds = initProcessDefAllowNextParticipantWhenStart(entityNumber, operation, key); 
        } else{
        	processDefIds = getDisCache().getSetValues(key);
        }
        // True when some real id is present: ["123"] or ["-1","123"] give true, while ["-1"] alone
        // or an empty set gives false.
        if(processDefIds != null && (processDefIds.length > 1 || (processDefIds.length == 1 && !EMPTYVALUE.equals(processDefIds[0])))){
            ret = true;
        }
        return ret;
    }

    /**
     * 记录保存job的数据库路由key
     * @param dbRouteKey
     */
    public static void putJobSourceOfDBRouteKey(String dbRouteKey) {
    	// Route keys live in acctid.wf.scanDBOfJob with no expiry, so they stay until
    	// removeJobSourceOfDBRouteKey deletes them.
    	String key = getWholeKey("scanDBOfJob");
    	getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)});
	}  
    /**
     * 获取保存job的数据库key
     * @return
     */
    public static String[] getJobSourceOfDBRouteKey() {
    	String key = getWholeKey("scanDBOfJob");
    	return getDisCache().getSetValues(key);
	}
    /**
     * 移除job的数据库key
     * @param dbRouteKey
     */
    public static void removeJobSourceOfDBRouteKey(String dbRouteKey) {
    	String key = getWholeKey("scanDBOfJob");
    	getDisCache().removeSetValues(key, new String[]{dbRouteKey});
	}
    /**
     * 放入事件job的数据库标记
     * @param dbRouteKey
     */
    public static void putEventJobSourceOfDbRouteKey(String dbRouteKey) {
    	String key = getWholeKey("scanDBOfEventJob");
    	// Unlike the job route set, the event route set is written with a three-day expiry.
    	getDisCache().addToSet(key, new String[]{String.valueOf(dbRouteKey)},ThreeDays);
    }
    
    
    public static boolean existEvtJobRecordTable(String dbRouteKey) {
    	String[] catchDbKey = getEventJobSourceOfDBRouteKey();
    	// A null read counts as no route keys; otherwise membership of the given route key
    	// decides.
    	if(catchDbKey == null) {
    		return false;
    	}
        return Arrays.asList(catchDbKey).contains(dbRouteKey);
    }
    
    /**
     * 获取事件存放的key
     */
    public static String[] getEventJobSourceOfDBRouteKey() {
    	String key = getWholeKey("scanDBOfEventJob");
    	return getDisCache().getSetValues(key);
    }
    /**
     * 移除事件存的数据库存在标记
     * @param dbRouteKey
     */
    public static void removeSingleEventJobSourceOfDBRouteKey(String dbRouteKey) {
    	String key = getWholeKey("scanDBOfEventJob");
    	getDisCache().removeSetValues(key, new String[]{dbRouteKey});
    }
    /**
     * 移除整个key
     * @param dbkey
     */
    public static void removeEventJobSourceOfDBRouteKey(String dbkey) {
    	// Deletes both the event route-key set and the scanDBOfEventBusinessKey set in one call,
    	// whatever route key is passed.
    	getDisCache().remove(new String[]{getWholeKey("scanDBOfEventJob"),getWholeKey("scanDBOfEventBusinessKey")});
    }
    
    /**
     * 保存流程的业务job id
     * @param businesskeys
     */
    @Deprecated
    public static void setWithdrawDeleteBizJobIds(String[] businesskeys) {
    	// This set is written without an expiry, unlike the per-entity two-minute set of
    	// putWithdrawDeleteBizJobs.
    	String key = getWholeKey("withdrawDeleteBizJobIds");
    	getDisCache().addToSet(key, businesskeys);
    }
    /**
     * 获取流程的业务job id
     */
    @Deprecated
    public static String[] getWithdrawDeleteBizJobIds() {
    	String key = getWholeKey("withdrawDeleteBizJobIds");
    	return getDisCache().getSetValues(key);
    }
    /**
     * 删除流程的业务job id
     */
    @Deprecated
    public static void removerWithdrawDeleteBizJobIds(String jobId) {
    	String key = getWholeKey("withdrawDeleteBizJobIds");
    	getDisCache().removeSetValues(key, new String[]{jobId});
    }
    @Deprecated
    public static void removerWithdrawDeleteBizJobIds(String[] jobIds) {
    	String key = getWholeKey("withdrawDeleteBizJobIds");
    	getDisCache().removeSetValues(key, jobIds);
    }
    
    @Deprecated
    public static void addProcDefIdsOfTheEndedProcess(String procDefId) {
    }
    
    @Deprecated
    public static String[] getProcDefIdsOfTheEndedProcess() {
    	return new String[]{};
    }
    
    @Deprecated
    public static void removeProcDefIdsOfTheEndedProcess(String[] procDefIds) {
    }    	
    
	/**
     * 记录业务主键下当前正在执行的job id，缓存一小时
     */
    public static void putCurrentExecuteJobState(Long id, String businessKey,String entityNumber) {
    	// The key depends only on the business key, so all jobs of that business key share one set
    	// that expires after an hour. isCurrentExecuting checks the set either for a given id or
    	// for any member.
    	String key = getWholeKey("CURRENTEXECUTEJOB",businessKey);
    	getDisCache().addToSet(key, new String[]{String.valueOf(id)},OneHour);
	}
    
	public static void removeCurrentExecuteJobState(Long id, String businessKey) {
    	String key = getWholeKey("CURRENTEXECUTEJOB",businessKey);
    	getDisCache().removeSetValues(key, new String[]{String.valueOf(id)});
	}
	
	public static boolean isCurrentExecuting(Long id, String businessKey) {
		String key = getWholeKey("CURRENTEXECUTEJOB",businessKey);
    	String[] ids = getDisCache().getSetValues(key);
    	return WfUtils.inArray(ids, String.valueOf(id));
	}
	
	public final static String CURRENTEXECUTEROOTJOB = "CURRENTEXECUTEROOTJOB";
	
    /**
     * 放入当前执行的根job，缓存十分钟
     */
    public static void putCurrentExecuteRootJob(Long rootid) {
    	String rootIdStr = String.valueOf(rootid);
    	// Each root job gets its own set holding just its id, and that set expires ten minutes
    	// after it is written.
    	String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
    	getDisCache().addToSet(key, new String[]{rootIdStr},TenMinutes);
    }
    
    /**
     * 放入当前执行的根job，缓存一小时，返回addToSet的结果
     */
    public static int putCurrentExecuteRootJobInc(Long rootid) {
    	String rootIdStr = String.valueOf(rootid);
    	String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
    	// Uses the same key as putCurrentExecuteRootJob but a one-hour expiry; addToSet's result
    	// is narrowed to int and handed back to the caller.
    	return (int) getDisCache().addToSet(key, new String[]{rootIdStr},OneHour);
    }   
	/**
     * 移除当前根任务执行
     */
    public static void removeCurrentExecuteRootJob(Long rootid) {
    	String rootIdStr = String.valueOf(rootid);
    	String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
    	getDisCache().removeSetValues(key, new String[]{rootIdStr});
	}
    
    public static int putCurrentExecuteBySceneAndKey(String markId) {
    	// markId is both the key segment and the only member; removeCurrentExecuteBySceneAndKey
    	// deletes the whole key.
    	String key = getWholeKey(markId);
    	return (int) getDisCache().addToSet(key, new String[]{markId},TenMinutes);
    }
	 
    public static void removeCurrentExecuteBySceneAndKey(String markId) {
    	String key = getWholeKey(markId);
    	getDisCache().remove(key);
    }
    
    /**
     * 校验当前的根任务是否正在执行
     * @param rootid
     * @return
     */
    public static boolean isCurrentExecutingJob(Long rootid) {
    	String rootIdStr = String.valueOf(rootid);
    	String key = getWholeKey(CURRENTEXECUTEROOTJOB,rootIdStr);
    	String[] ids = getDisCache().getSetValues(key);
    	return WfUtils.inArray(ids, rootIdStr);
	}
    
    /**
     * Cache key for the bucketed per-entity sets of business keys that have running jobs.
     */
    public final static String CURRENTJOBGYENTITY = "CURRENTJOBGYENTITY";
    /**
     * 放入当前正在执行的实体类型的业务主键缓存集合中，按业务主键分桶存储
     */
    public static void putExecutingBusinesskeysByEntityNumber(String businessKey,String entityNumber) {
    	// An empty business key is only logged at debug level and is never stored.
    	if(WfUtils.isEmpty(businessKey))
    	{
    		logger.debug("CURRENTJOBGYENTITY - businesskey is null !");
    		return ;
    	}
    	//此处对数据打散
     	String entityKey = getWholeKeyWithBucketNum(CURRENTJOBGYENTITY,entityNumber,businessKey);
    	// A bucketed set with a three-day expiry: business key 8812 under entity bill, with the
    	// default 1 digit, lands in the bill_2 bucket.
    	getDisCache().addToSet(entityKey,new String[]{businessKey},ThreeDays);
    	logger.debug(String.format("CURRENTJOBGYENTITY[%s]add，key[%s]",businessKey,entityKey));
    }
    public static boolean isNumberStr(String str) {  
		 // The pattern must match the whole string, and "*" allows zero digits, so "" returns true
		 // while "-12" or " 12" return false. The pattern is compiled again on every call.
		 Pattern pattern = Pattern.compile("[0-9]*");
		 return pattern.matcher(str).matches();    
	}
    
    /**
     * 获取当前正在执行的实体类型的业务主键集合
     */
    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber) {
    	// An empty list tells the bucket scan to read every bucket.
    	return getExecutingBusinesskeysByEntityNumber(entityNumber,new ArrayList<>());
    }
    
    public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber,List<String> businessKeys) {
        Set<String> values = new HashSet<>(); 
        // Reads the bucket sets first, limited to the buckets of the given business keys when any
        // are passed.
        getEntityAllPksFromEachBucket(CURRENTJOBGYENTITY,entityNumber, values,businessKeys);
        //兼容老环境，此处还需要判断老的 原有的 key 集合
        String entityKey = getWholeKey(CURRENTJOBGYENTITY,entityNumber);
        // The unbucketed key from before the split is still read and merged in; the HashSet
        // removes duplicates between it and the buckets.
        Collections.addAll(values, getDisCache().getSetValues(entityKey));
    	return values.toArray(new String[] {});
    }
    
    /**
     * 移除当前正在执行的业务主键标识，分桶的key与未分桶的老key都会移除
     * @param businessKey
     * @param entityNumber
     */
    public static void removeExecutingJobGYEntityOfCurrentBusiness(String businessKey,String entityNumber) {
    	if(WfUtils.isNotEmpty(businessKey))
    	{
    		logger.debug("CURRENTJOBGYENTITY - businesskey is null !");
    		// Removes the business key from the bucket it maps to.
    		String entityKey = getWholeKeyWithBucketNum(CURRENTJOBGYENTITY,entityNumber,businessKey);
    		getDisCache().removeSetValues(entityKey, new String[]{businessKey});
    		logger.debug(String.format("CURRENTJOBGYENTITY[%s]delete with suffix，key[%s]",businessKey,entityKey));
    	}    
    	/**
    	 * 兼容老环境，此处还需要判断老的 原有的 key 集合
    	 */
    	String entityKey = getWholeKey(CURRENTJOBGYENTITY,entityNumber);
    	// The legacy unbucketed set is cleaned on every call, including calls with an empty
    	// business key.
    	getDisCache().removeSetValues(entityKey, new String[]{businessKey});
    	logger.debug(String.format("CURRENTJOBGYENTITY[%s]delete，key[%s]",businessKey,entityKey));
    }
    
    public static void removeExecutingJobOfCurrentBusiness(String businessKey,String entityNumber) {
    	String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
    	// Deletes the whole CURRENTEXECUTEJOB set for the business key, which drops every job id
    	// in it at once.
    	getDisCache().remove(key);
    }
    /**
     * 根据业务主键判断是否存在正在执行的job
     * @param businessKey
     * @return
     */
    public static boolean isCurrentExecuting(String businessKey){
        String key = getWholeKey(CURRENTEXECUTEJOB,businessKey);
        String[] ids = getDisCache().getSetValues(key);
        // A null or empty set means no job is running for the business key.
        return ids == null || ids.length <= 0?false:true;
    }
    
    /**
     * 扩展表达式属性缓存key
     */
    public final static String EXTEXPRESSIONPROPS = "extExpressionProps";
    
    public static void putAllExtExpressionProps(Map<String, String> props) {
    	String key = getWholeKey(EXTEXPRESSIONPROPS);
    	// The whole map is stored under one key without an expiry, and the readers below fetch all
    	// of it back with getAll.
    	getDisCache().put(key,props);
	}
    
    public static void removeAllExtExpressionProps() {
    	String key = getWholeKey(EXTEXPRESSIONPROPS);
    	getDisCache().remove(key);
	}
	
    public static String getExtExpressionPropByNumber(String number) {
    	String key = getWholeKey(EXTEXPRESSIONPROPS);
    	Map<String, String> props = getDisCache().getAll(key);
    	// The full map is loaded to pick out one entry, so the cost grows with the number of
    	// stored properties.
    	return props.get(number);
	}
    
    public static Map<String, String> getExtExpressionProps() {
    	String key = getWholeKey(EXTEXPRESSIONPROPS);
    	return getDisCache().getAll(key);
	}
    
    /**
     * 设计方案国际化数据缓存处理
     */
    public static String getSchemeMultiLangDatas(Long schemeId) {
    	// The key is acctid.wf.SchemeMultiLangDatas.<schemeId>; put keeps the text for eight hours
    	// and remove drops it.
    	final String SchemeMultiLangDatas = "SchemeMultiLangDatas";
        String wholeKey = getWholeKey(SchemeMultiLangDatas, String.valueOf(schemeId));
        return getDisCache().get(wholeKey);
    }
    public static void putSchemeMultiLangDatas(Long schemeId, String multiLangDatas) {
    	final String SchemeMultiLangDatas = "SchemeMultiLangDatas";
        String wholeKey = getWholeKey(SchemeMultiLangDatas, String.valueOf(schemeId));
		getDisCache().put(wholeKey, multiLangDatas, EightHours);
	}
	public static void removeSchemeMultiLangDatas(Long schemeId) {
    	final String SchemeMultiLangDatas = "SchemeMultiLangDatas";
        String wholeKey = getWholeKey(SchemeMultiLangDatas, String.valueOf(schemeId));
		getDisCache().remove(wholeKey);
    }
    
    /**
     * 动态流程模型配置的时间戳 @see ModelConfigUtil.getEntityNumberKey
     */
    public static String getDynModelConfig(String appConfigKey, String stencilType) {
        // appConfigKey is used as given, without getWholeKey's account prefix; callers build it,
        // see ModelConfigUtil.getEntityNumberKey.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        return config.get(stencilType);
    }
    /**
     * 动态流程模型配置的时间戳 @see ModelConfigUtil.getEntityNumberKey
     */
    public static void putDynModelConfig(String appConfigKey, String stencilType, String updateTime) {
        // A read-modify-write of the whole map: the entry is set on the copy just read and the map
        // is written back, which restarts the eight-hour expiry for every stencil type in it.
        Map<String, String> config = getDisCache().getAll(appConfigKey);
        config.put(stencilType, updateTime);
        getDisCache().put(appConfigKey, config, EightHours);
    }
    
    /**
     * 缓存多实例节点的变量
     * @param procInstId 流程实例id
     * @param activityId 节点id
     * @param key 变量名
     * @param value 变量值
     */
    @Deprecated
    public static void putMultiInstVariable(Long procInstId,String activityId,String key,String value) {
    	String wholeKey = getWholeKey("multiInstVariable",String.valueOf(procInstId),activityId,key);
    	getDisCache().put(wholeKey, value);
	}
    @Deprecated
    public static String getMultiInstVariable(Long procInstId,String activityId,String key) {
    	String wholeKey = getWholeKey("multiInstVariable",String.valueOf(procInstId),activityId,key);
    	return getDisCache().get(wholeKey);
    }
    @Deprecated
    public static void removeMultiInstVariable(Long procInstId,String activityId,String key) {
    	String wholeKey = getWholeKey("multiInstVariable",String.valueOf(procInstId),activityId,key);
    	getDisCache().remove(wholeKey);
    }
    private final static String MICROOPERATEVARIABLE = "microOperateVariable";
    /**
     * 缓存微服务走异步任务时，异步任务流程变量值
     * @param microOperateVariable
     * @param value
     */
    public static void putMicroOperateVariable(Long microOperateVariable,String value) {
    	String wholeKey = getWholeKey(MICROOPERATEVARIABLE,String.valueOf(microOperateVariable));
    	// Stored as a string for one hour; getMicroOperateVariable parses it back from JSON.
    	getDisCache().put(wholeKey, value,OneHour); //缓存1小时
    }
    
    public static Map<String,Object> getMicroOperateVariable(Long microOperateVariable) {
    	Map<String, Object> variableObject = null;
    	String wholeKey = getWholeKey(MICROOPERATEVARIABLE,String.valueOf(microOperateVariable));
    	String result = getDisCache().get(wholeKey);
    	// Missing or empty text gives null rather than an empty map.
    	if(WfUtils.isNotEmpty(result)) {
    		variableObject = (Map<String,Object>) SerializationUtils.fromJsonString(result, Map.class);
    	}
    	return  variableObject;
    }
    
    public static void removeMicroOperateVariable(Long microOperateVariable) {
    	String wholeKey = getWholeKey(MICROOPERATEVARIABLE,String.valueOf(microOperateVariable));
    	getDisCache().remove(wholeKey);
    }
    
    private final static String DYNAMICPROCESS = "dynamicProcessVal";
    
    /**
     * 标记生成的流程实例是否是动态流程实例
     * @param procInstId 流程实例id
     * @param val 动态流程信息
     */
    public static void markProcessInstanceIsDynamic(Long procInstId,Map<String,String> val) {
    	String wholeKey = getWholeKey(DYNAMICPROCESS,String.valueOf(procInstId));
    	// The map expires after ten minutes, so getCachedSchemeId only finds instances that were
    	// marked recently.
    	getDisCache().put(wholeKey, val, TenMinutes); //缓存10分钟
	}
    
    /**
     * 获取动态创建的流程实例的缓存信息
     * @param procInstId 流程实例pk
     * @return
     */
    public static Map<String,String> getCachedDynamicProcessInstance(Long procInstId) {
    	String wholeKey = getWholeKey(DYNAMICPROCESS,String.valueOf(procInstId));
    	return getDisCache().getAll(wholeKey);
    }
	/**
	 * 删除动态流程实例标记
	 * @param procInstId
	 */
	public static void removeCachedDynamicProcessInstance(Long procInstId) {
    	String wholeKey = getWholeKey(DYNAMICPROCESS,String.valueOf(procInstId));
    	getDisCache().remove(wholeKey);
	}
	
	public static Long getCachedSchemeId(Long processInstanceId) {
		Long schemeId = null;
    	Map<String, String> cacheVal = WfCacheHelper.getCachedDynamicProcessInstance(processInstanceId);
    	// Prefers the "scheme" entry. Otherwise it takes the text after the first "#" of
    	// "procinstance", so "x#1001" gives 1001. No entry, or no "#", gives null, and non-numeric
    	// text makes Long.valueOf throw NumberFormatException.
    	if(cacheVal != null) {
    		if(cacheVal.get("scheme") != null) {
    			schemeId = Long.valueOf(cacheVal.get("scheme"));
    		}else if(cacheVal.get("procinstance") != null) {
    			String t = cacheVal.get("procinstance");
    			if(t != null && t.contains("#") && t.length() > 1) {
    				schemeId= Long.valueOf(t.substring(t.indexOf("#") + 1));
    			}
    		}
    	}
    	return schemeId;
	}
	public static String getISVModelConfig(String isv) {
		// All ISV configs share one map under acctid.wf.ISVModelConfig and are looked up by ISV
		// key.
		String isvConfigKey = getWholeKey(ISVModelConfig);
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
		return config.get(isv);
	}

	private final static String ISVModelConfig = "ISVModelConfig";
	public static void putISVModelConfig(String isv, String modelConfig) {
		String isvConfigKey = getWholeKey(ISVModelConfig);
        // Rewrites the full map after setting one entry; the put has no expiry.
        Map<String, String> config = getDisCache().getAll(isvConfigKey);
        config.put(isv, modelConfig);
        getDisCache().put(isvConfigKey, config);
        
	}
	
	public static void removeISVModelConfig(String isv) {
		String isvConfigKey = getWholeKey(ISVModelConfig);
        getDisCache().remove(isvConfigKey,isv);
	}
	
    
    /**
     * 根据 实体标识获取当前实体所属应用id
     * @param entityNumber
     * @return
     */
    public static String getAppIdByEntityNumber(String entityNumber) {
    	// The key comes from ModelConfigUtil without the account prefix. On a miss the app id is
    	// fetched from BizAppServiceHelp, and only a non-empty answer is cached, without expiry.
    	// An entity with no app id is therefore looked up again on every call.
    	String key = ModelConfigUtil.getEntityNumberKey(entityNumber);
    	String appId = getDisCache().get(key);
    	if(appId == null) {
    		appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
    		if (WfUtils.isNotEmpty(appId)) {
    			getDisCache().put(key, appId);
    		}
        }
    	return appId;
    }
    
    // 记录流程变更场景下需要删除的业务主键
    final private static String DELETEDBUSINESSKEYS = "deletedBusinessKeys";
    @Deprecated
    public static void addDeletedBusinessKeys(String businessKey) {
    	String key = getWholeKey(DELETEDBUSINESSKEYS);
		getDisCache().addToSet(key, new String[] { businessKey },TenMinutes);
	}
    @Deprecated
    public static void removeDeletedBusinessKeys(String[] businessKeys) {
    	String key = getWholeKey(DELETEDBUSINESSKEYS);
		getDisCache().removeSetValues(key, businessKeys);
	}
    @Deprecated
    public static String[] getDeletedBusinessKeys() {
    	String key = getWholeKey(DELETEDBUSINESSKEYS);
		return getDisCache().getSetValues(key);
	}
    
    /**
     * 变更时需要删除的任务缓存记录
     */
    final private static String DELETEDTASKIDS = "deletedTaskIds";
    public static void addDeletedTaskIds(String proInstId, String[] taskIds) {
    	// One set per process instance, expiring ten minutes after it is written.
    	String key = getWholeKey(DELETEDTASKIDS, proInstId);
		getDisCache().addToSet(key, taskIds,TenMinutes);
	}
    public static void removeDeletedTaskIds(String proInstId, String[] taskIds) {
    	String key = getWholeKey(DELETEDTASKIDS, proInstId);
		getDisCache().removeSetValues(key, taskIds);
	}
    public static String[] getDeletedTaskIds(String proInstId) {
    	String key = getWholeKey(DELETEDTASKIDS, proInstId);
		return getDisCache().getSetValues(key);
	}
    
    /**
     * 缓存测试计划数据，缓存一小时
     * @param key
     * @param values
     */
    public static void putTestingPlanData(String key,String[] values) {
        // Values collect in one set per plan key for an hour; removeTestingPlanData deletes the
        // whole set.
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().addToSet(wholeKey, values,OneHour);
    }
    
    public static String[] getTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        return getDisCache().getSetValues(wholeKey);
    }
    
    
    public static void removeTestingPlanData(String key) {
        String wholeKey = getWholeKey(TESTINGPLAN, key);
        getDisCache().remove(wholeKey);
    }
    
    public static String getMsgConfig(){
    	 // Reads the message service hash tag for the current account; the distributed cache is
    	 // not involved.
    	 String accountId = getAccountId();
         return MessageServiceHelper.getHashTag(accountId);
    }
    
    public static boolean isOlderMsgConfig(String accountId ,String tag){
    	 String v = MessageServiceHelper.getHashTag(accountId);
    	 // A null tag, or one that differs from the service's current tag, counts as older.
    	 if (tag == null || !tag.equals(v)) {
             return true;
         }
    	 return false;
    }
    @Deprecated
    public static void putMsgConfig(String accountId,String tag){
        // The account id becomes a key segment after the prefix and is stored with a four-hour
        // expiry; empty tags are never stored.
        String key = WfCacheHelper.getWholeKey(accountId,"msgConfig");
        if (WfUtils.isNotEmpty(tag)) {
            getDisCache().put(key, tag,FourHours);
        }
    }
    
    public final static String MSGCHANNEL ="msgChannel";
    /**
     * 获取默认通知方式
     * @param type
     * @return
     */
    @Deprecated
	public static String getDefaultNotifyType(String type) {
		String key = WfCacheHelper.getWholeKey(MSGCHANNEL,type);
        return getDisCache().get(key);
	}
   /**
    * 放入默认通知方式
    * @param type
    * @param val
    */
    @Deprecated
	public static void putDefaultNotifyType(String type,String val) {
		String key = WfCacheHelper.getWholeKey(MSGCHANNEL,type);
        getDisCache().put(key,val,FourHours);
	}
   
	/**
	 * 移除默认通知方式
	 * @param type
	 */
	public static void removeDefaultNotifyType(String type) {
		String key = WfCacheHelper.getWholeKey(MSGCHANNEL,type);
		getDisCache().remove(key);
	}
	
	/**
     *  移除该KEY的缓存
     */
    public static void removeAllSet(String targetKey) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().remove(wholeKey);
    }
    
    /**
     * 移除某些缓存的缓存Key
     */
    public static void removeSetOfSome(String targetKey,String[] some) {
        String wholeKey = getWholeKey(targetKey);
        getDisCache().removeSetValues(wholeKey,some);
    }
    
    /**
     * 获取该KEY来的所有值
     */
    public static Object getCacheValue(String targetKey,int i) {
        String wholeKey = getWholeKey(targetKey);
        Object tmp = null;
        // i selects how the key is read: 0 as a plain string, 1 as set members, and any other
        // value as a map.
        if(i == 0){
        	tmp = getDisCache().get(wholeKey);
        }else if(i == 1){
        	tmp = getDisCache().getSetValues(wholeKey);
        }else{
        	tmp = getDisCache().getAll(wholeKey);
        }
        // When WfUtils.isNotEmptyString accepts the value it is turned into JSON text; otherwise
        // it is returned as read.
        if(WfUtils.isNotEmptyString(tmp)){
        	tmp = SerializationUtils.toJsonString(tmp);
        }
        return tmp ;
    }
    
    /**
     * 异步任务，判断是否已经处理过消息的缓存KEY
     */
    public static void putJobLock(String type, String executionId){
    	// A marker whose value is the execution id, lasting two minutes. hasJobLock tests whether
    	// it is present, removeJobLock ends it early, and the check and the set are separate
    	// calls.
    	String key = getWholeKey(type, executionId);
    	getDisCache().put(key, executionId,TwoMINITUE);
    }
    
    /**
     * 异步任务，是否已经处理过消息，是否还存在缓存KEY
     */
    public static boolean hasJobLock(String type, String executionId){
    	String key = WfCacheHelper.getWholeKey(type, executionId);
    	return getDisCache().get(key) != null;
    }
    
    /**
     * 异步任务，移除消息处理缓存KEY
     */
    public static void removeJobLock(String type, String executionId){
    	String key = WfCacheHelper.getWholeKey(type, executionId);
    	getDisCache().remove(key);
    }
    
    private static final String HADADDTARGETACTINSTID = "hadAddTargetActInstId";
    
    /**
     * 并行网关下的子流程，判断是否已经添加过对应到父流程的信息
     * @param processInstanceId
     * @param srcActInstId
     * @return
     */
    public static boolean isSettedTargetActInstId(Long processInstanceId, Long srcActInstId) {
		// The key is acctid.wf.hadAddTargetActInstId.<processInstanceId>.<srcActInstId>;
		// setTargetActInstId stores the target id there for two minutes.
		String key = WfCacheHelper.getWholeKey(HADADDTARGETACTINSTID,String.valueOf(processInstanceId) , String.valueOf(srcActInstId));
	    return getDisCache().get(key) != null;
	}
    
    /**
     * 设置父流程信息到子流程，防止重复添加
     * @param processInstanceId
     * @param srcActInstId
     * @param targetActInstId
     */
    public static void setTargetActInstId(Long processInstanceId, Long srcActInstId, final Long targetActInstId) {
    	String key = WfCacheHelper.getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
	    getDisCache().put(key, String.valueOf(targetActInstId), TwoMINITUE);
	}
    
    public static void removeTargetActInstId(Long processInstanceId, Long srcActInstId) {
    	String key = WfCacheHelper.getWholeKey(HADADDTARGETACTINSTID, String.valueOf(processInstanceId), String.valueOf(srcActInstId));
	    getDisCache().remove(key);
	}
    
    private static final String  HADADDYUNZHIJIATASKPARENTID = "hadAddYunzhijiaTaskParentId";
    
    /**
     * 判断是否已经给云之家添加过任务父子关系
     * 
     * @param parentTaskId
     * @return
     */
    public static boolean isSettedYunzhijiaTaskParentId(Long parentTaskId) {
		// Checks for the marker that setYunzhijiaTaskParentId keeps for ten minutes.
		String key = WfCacheHelper.getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
	    return getDisCache().get(key) != null;
	}
    
    /**
     * 标记已给云之家添加任务父子关系，防止重复添加
     * 
     * @param parentTaskId
     */
    public static void setYunzhijiaTaskParentId(Long parentTaskId) {
    	String key = WfCacheHelper.getWholeKey(HADADDYUNZHIJIATASKPARENTID, String.valueOf(parentTaskId));
	    getDisCache().put(key, String.valueOf(parentTaskId), TenMinutes);
	}
    
 
    private static final String HANDLEDREQUEST = "handledRequest";
    
    /**
     * 是否已经处理过同一消息体的请求
     * @param scene 缓存请求是哪个场景的标志
     * @param value 缓存请求的所需比对值
     * @return
     */
    public static boolean isHandledRequest(String scene , String value) {
		// The key combines scene and value, so the same value is tracked separately for each
		// scene; setHandledRequest stores "true" there for two minutes.
		String key = WfCacheHelper.getWholeKey(HANDLEDREQUEST, scene,value);
	    return getDisCache().get(key) != null;
	}
    
    /**
     * 设置已经处理过同一消息体的请求
     * @param scene 缓存请求是哪个场景的标志
     * @param value 缓存请求的所需比对值
     */
    public static void setHandledRequest(String scene ,String value) {
    	String key = WfCacheHelper.getWholeKey(HANDLEDREQUEST, scene,value);
	    getDisCache().put(key, "true", TwoMINITUE);
	}
    
    /**
     * 移除已处理过同一消息体的请求标记
     * @param scene 缓存请求是哪个场景的标志
     * @param value 缓存请求的所需比对值
     */
    public static void removeHandledRequest(String scene ,String value) {
    	String key = WfCacheHelper.getWholeKey(HANDLEDREQUEST, scene,value);
	    getDisCache().remove(key);
	}
    
    /**
     * 获取缓存的审批流用户名
     * @param userId
     */
    public static ILocaleString getUserName(String userId){
        String key = WfCacheHelper.getWholeKey(USERNAME, userId);
        // The name is stored as JSON of the locale string for three days; an empty entry returns
        // null.
        String value = getDisCache().get(key);
        if(WfUtils.isNotEmpty(value)){
        	return SerializationUtils.fromJsonString(value, LocaleString.class);
        }
        return null;
    }
    
    /**
     * 缓存审批流用户名
     * @param userId
     * @param localString
     */
    public static void putUserName(String userId, ILocaleString localString){
    	// A null name is never cached.
    	if(localString != null){
	        String key = WfCacheHelper.getWholeKey(USERNAME, userId);
			getDisCache().put(key, SerializationUtils.toJsonString(localString),ThreeDays);
    	}
    }
    
    /**
     * 清空指定用户名缓存
     * @param userId 
     */
    public static void clearUserName(String userId){
        String key = WfCacheHelper.getWholeKey(USERNAME, userId);
        getDisCache().remove(key);
    }

    
    /**
     * 获取该KEY来的所有值
     */
    public static String getCacheValue(String cacheKey) {
        String key = WfCacheHelper.getWholeKey(cacheKey);
        // Returns the JSON of a present, non-empty value; a missing value or a serialization error
        // gives "", and the error is logged.
        Object value = getDisCache().get(key);
        try {
	    	if(null !=value){
	    		if(WfUtils.isNotEmptyString(value)){
	    			return SerializationUtils.toJsonString(value);
	    		}
	    	}
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return "";
    }
    
    /**
     * 判断库是否存在流程job 存放表
     * @param dbRouteKey
     * @return
     */
    public static boolean existWfJobRecordTable(String dbRouteKey) {
    	String key = WfCacheHelper.getWholeKey(WFJOBRECORDTABLE);
		// A set of route keys with no expiry; removeWfJobRecordTable deletes all of it at once.
		String[] routeKeys = getDisCache().getSetValues(key);
		return WfUtils.inArray(routeKeys, dbRouteKey);
    }
    
    /**
     * 记录存在job 记录表的数据库路由
     * @param dbRouteKey
     * @param exist
     */
    public static void putWfJobRecordTable(String dbRouteKey, Boolean exist) {
    	String key = WfCacheHelper.getWholeKey(WFJOBRECORDTABLE);
		getDisCache().addToSet(key, new String[] { dbRouteKey });
    }
    
    public static void removeWfJobRecordTable() {
    	String key = WfCacheHelper.getWholeKey(WFJOBRECORDTABLE);
    	getDisCache().remove(key);
    }
    
    private static final String WFADMINISTRATORUSERIDS = "wfAdministratorUserIds";
    /**
     * 缓存 bpm admin的userid
     * @param value
     */
    public static void putWfAdminUserIdsCache(String value){
        String key = WfCacheHelper.getWholeKey(WFADMINISTRATORUSERIDS);
		// Admin user ids are kept as one string for eight hours.
		getDisCache().put(key, value,EightHours);
    }
    /**
     * 获取缓存的 bpm admin的userid
     * @return
     */
    public static String getWfAdminUserIdsCache(){
        String key = WfCacheHelper.getWholeKey(WFADMINISTRATORUSERIDS);
		return getDisCache().get(key);
    }
    
    /**
     * 清除缓存的 bpm admin的userid
     */
    public static void removeWfAdminUserIdsCache(){
        String key = WfCacheHelper.getWholeKey(WFADMINISTRATORUSERIDS);
    	getDisCache().remove(key);
    }
    
    
    //记录每种类型缓存的bpm管理员用户id
	public static void putWfAdminCache(String cacheKey, String userId, String value) {
		// Keyed by a caller-chosen cacheKey and the user id, with an eight-hour expiry.
		String key = WfCacheHelper.getWholeKey(cacheKey, userId);
		getDisCache().put(key, value, EightHours);
	}
    //获取每种类型缓存的bpm管理员用户id
	public static String getWfAdminCache(String cacheKey, String userId) {
		String key = WfCacheHelper.getWholeKey(cacheKey, userId);
		return getDisCache().get(key);
	}
	//移除每种类型缓存的bpm管理员用户id
	public static void removeWfAdminCache(String cacheKey, String userId) {
		String key = WfCacheHelper.getWholeKey(cacheKey, userId);
		getDisCache().remove(key);

	}
	/**
	 * 单据处理异常，单据已创建任务
	 * @param businesskey
	 * @param taskId
	 */
	public static void putBillExceptionCreateTaskCache(String businesskey, String taskId) {
		String key = WfCacheHelper.getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
		// An eight-hour marker from the business key to the id of the task that was created.
		getDisCache().put(key, taskId, EightHours);
	}
	/**
	 * 单据处理异常 将已创建任务的单据移除缓存
	 * @param businesskey
	 */
	public static void removeBillExceptionCreateTaskCache(String businesskey) {
		String key = WfCacheHelper.getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
		getDisCache().remove(key);
	}
	public static String getBillExceptionCreateTaskCache(String businesskey) {
		String key = WfCacheHelper.getWholeKey(BILLEXCEPTIONCREATETASK, businesskey);
		return getDisCache().get(key);
	}
	public static final String EXECUTINGREPAIRTASK = "EXECUTINGREPAIRTASK";

	/**
	 * 判断是否有正在执行按钮恢复子流程的异步任务
	 */
	public static String getRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		return getDisCache().get(wholeKey);
	}

	/**
	 * 创建一个正在执行按钮恢复子流程的异步任务标识
	 */
	public static void putRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		// The key doubles as its own value and has no expiry; a non-null getRepairTaskCache result
		// lasts until removeRepairTaskCache runs.
		getDisCache().put(wholeKey, wholeKey);
	}

	/**
	 * 删除按钮创建流程任务标识
	 */
	public static void removeRepairTaskCache() {
		String wholeKey = getWholeKey(EXECUTINGREPAIRTASK);
		getDisCache().remove(wholeKey);
	}
	
	
	/**
	 * blockaction arg  判断当前阻塞状态
	 */
	public static boolean exsitBlockState(String stateKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKSTATE, stateKey);
		// Presence alone signals the block state; the stored state text is never read back here.
		return getDisCache().contains(key);
	}
	
	/**
	 * blockaction arg  设置阻塞状态缓存
	 */
	public static void setBlockState(String stateKey, String state) {
		String key = WfCacheHelper.getWholeKey(BLOCKSTATE, stateKey);
		// No expiry, so the state stays until removeBlockState clears it.
		getDisCache().put(key, state);
	}
	
	/**
	 * blockaction arg  清除阻塞状态缓存
	 */
	public static void removeBlockState(String stateKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKSTATE, stateKey);
		getDisCache().remove(key);
	}
	
	
	/**
	 * blockaction arg  从阻塞队列中获取阻塞对象
	 */
	public static String getBlockedItem(String blockQueueKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKQUEUE, blockQueueKey);
		// Reads the element at index 0 and then removes it in a separate call, so the list is
		// consumed from its head; an empty or missing list gives null.
		int len = getDisCache().getListLength(key);
		if (len > 0) {
			String item = getDisCache().getListObject(key, 0);
			getDisCache().removeListObject(key, 0);
			return item;
		}
		return null;
	}
	
	/**
	 * blockaction arg  向阻塞队列添加对象
	 */
	public static void setBlockedItem(String blockQueueKey, String data) {
		String key = WfCacheHelper.getWholeKey(BLOCKQUEUE, blockQueueKey);
		// Appends through addList; getBlockedItem takes items from index 0.
		getDisCache().addList(key, new String[] { data });
	}
	
	/**
	 * blockaction arg  清除阻塞队列
	 */
	public static void removeBlockQueue(String blockQueueKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKQUEUE, blockQueueKey);
		getDisCache().remove(key);
	}
	
	
	/**
	 * blockaction arg  获取阻塞队列长度
	 */
	public static int getBlockQueueLength(String blockQueueKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKQUEUE, blockQueueKey);
		return getDisCache().getListLength(key);
	}
	
	
	/**
	 * spi debug，获取当前队列对象
	 * @param blockQueueKey
	 * @return
	 */
	public static List<String> getBlockQueueValus(String blockQueueKey) {
		String key = WfCacheHelper.getWholeKey(BLOCKQUEUE, blockQueueKey);
		String[] queue = getDisCache().getList(key);
		// A null or empty list gives an immutable empty list; otherwise the result is a fixed-size
		// list view of the array.
		if(queue == null || queue.length < 1) {
			return Collections.emptyList();
		}
		return Arrays.asList(queue);
	}
	
	
	//获取工作流模型中格式化JS属性
	public static String getModelConfigFormatter(String configType,String formatterKey) {
		// Keyed by config type and formatter key, with no expiry.
		String key = WfCacheHelper.getWholeKey(configType, formatterKey);
		return  getDisCache().get(key);
	}
	//设置工作流模型中格式化JS属性
	public static void putModelConfigFormatter(String configType,String formatterKey,String formmaterValue) {
		String key = WfCacheHelper.getWholeKey(configType, formatterKey);
		getDisCache().put(key, formmaterValue);
	}
	
	/**
	 *     通迅地址，IMAP地址字典 缓存位置
	 *     需要对大key进行打散存储
	 * 
	 * @param entityNumber
	 * @param pks
	 */
	public static void putAddressPks(String entityNumber,List<String> pks) {
		// The pks are split into bucket sets named acctid.wf.addressPks.<entity>_<suffix> with an
		// eight-hour expiry, so no single set holds every address pk.
		batchPutEntityPksInCache(ADDRESSPK, entityNumber, pks, EightHours); 
	}
	
	/**已废弃，地址pk已改为分桶存储*/
    @Deprecated
	public static String[] getAddressPks(String entityNumber) {
		return new String[] {};
	}
	
	public static boolean existAddressPk(String entityNumber,String pk) {
		// Only the bucket the pk maps to is read, which keeps the lookup to one small set.
		String key = getWholeKeyWithBucketNum(ADDRESSPK, entityNumber, pk);
		String[] ret = getDisCache().getSetValues(key);
		return Arrays.asList(ret).contains(pk);
	}
	
	public static void removeAddressPks(String entityNumber,String pk) {
		String key = getWholeKeyWithBucketNum(ADDRESSPK, entityNumber, pk);
		getDisCache().removeSetValues(key, new String[]{pk});
	}
	
	public static void removeAddressPksBatch(String entityNumber,String[] pks) {
		// Groups the pks by bucket so there is one removal per bucket; Arrays.asList wraps the
		// array without copying it.
		batchRemoveEntityPksInCache(ADDRESSPK, entityNumber, Arrays.asList(pks));
	}
	
	
	/**
	 * 当前MQ处理业务逻辑最后一环作为测试检测位
	 * 
	 */
	public static void putCurrentMQDealResult() {
		String key = WfCacheHelper.getWholeKey(TESTJOBANDMQ);
		getDisCache().put(key, "ture");
	}
	
	public static String getCurrentMQDealResult() {
		String key = WfCacheHelper.getWholeKey(TESTJOBANDMQ);
		return getDisCache().get(key);
	}
	
	public static void removeMQDealResult() {
		String key = WfCacheHelper.getWholeKey(TESTJOBANDMQ);
		getDisCache().remove(key);
	}
	
	public final static String APPIDOFJOB = "appIdOfJob";
	/**
	 * 记录存在流程job的应用id，缓存八小时
	 * key = acctid.wf.appIdOfJob
	 */
	public static void putJobSourceOfAppId(String appId) {
    	// App ids share one set with an eight-hour expiry.
    	String key = getWholeKey(APPIDOFJOB);
    	getDisCache().addToSet(key, new String[]{appId},EightHours);
	}

	public static void putJobSourceOfAppId(String[] appIds) {
	    String key = getWholeKey(APPIDOFJOB);
	    getDisCache().addToSet(key, appIds,EightHours);
	}
	
	public static String[] getJobSourceOfAppId() {
    	String key = getWholeKey(APPIDOFJOB);
    	return getDisCache().getSetValues(key);
	}
	
	public static void removeJobSourceOfAppId(String appId) {
    	String key = getWholeKey(APPIDOFJOB);
    	getDisCache().removeSetValues(key, new String[]{appId});
	}
	
	/**
	 * 自动恢复系统异常流程的标记
	 * wf.autorecover.accountId
	 */
	public static void putAutoRecoverSysErrorProcsSign() {
		// The key is built outside getWholeKey as wf.autorecover.<accountId>, taking the account
		// from RequestContext; the flag value "repair" has no expiry.
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		getDisCache().put(key, "repair");
	}
	
	public static void removeAutoRecoverSysErrorProcsSign() {
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		getDisCache().remove(key);
	}
	
	public static String getAutoRecoverSysErrorProcsSign() {
		String key = WfUtils.strAppend(AUTORECOVERSYSERRORPROCSSIGNPREFIX, ".", RequestContext.get().getAccountId());
		return getDisCache().get(key);
	}
	
	private final static String NODETEMPLATE = "nodeTemplate";
	
	public static void putStencilConfigTime(String nodeTemplateNumber,String time) {
		// One timestamp per node template, with no expiry.
		String key = WfCacheHelper.getWholeKey(NODETEMPLATE, nodeTemplateNumber);
        getDisCache().put(key,time);
	}
	
	public static void removeStencilConfigTime(String nodeTemplateNumber) {
		String key = WfCacheHelper.getWholeKey(NODETEMPLATE, nodeTemplateNumber);
        getDisCache().remove(key);
	}
	
	public static String getStencilConfigTime(String nodeTemplateNumber) {
		String key = WfCacheHelper.getWholeKey(NODETEMPLATE, nodeTemplateNumber);
		return getDisCache().get(key);
	}
	
	private final static String NODETEMPLATEEXPEND = "nodeTemplateExpend";

	public static void putNodeTemplateExpendData(String stencilType,List<NodeTemplate> nodeTemplates) {
		String key = WfCacheHelper.getWholeKey(NODETEMPLATEEXPEND, stencilType);
		// The templates are stored as JSON text for three days, and getNodeTemplateExpendData
		// returns that text unparsed.
		getDisCache().put(key, SerializationUtils.toJsonString(nodeTemplates),ThreeDays);
	}	

	public static void removeNodeTemplateExpendData(String stencilType) {
		String key = WfCacheHelper.getWholeKey(NODETEMPLATEEXPEND, stencilType);
        getDisCache().remove(key);
	}
	
	public static String getNodeTemplateExpendData(String stencilType) {
		String key = WfCacheHelper.getWholeKey(NODETEMPLATEEXPEND, stencilType);
		return getDisCache().get(key);
	}
	
	
	public static Long getNextSerialJob(String serialJobKey) {
		String key = WfCacheHelper.getWholeKey(SERIALJOB,serialJobKey);
		// Takes the first member of the set, removes it and parses it as a Long; an empty or
		// missing set gives null. The read and the removal are separate calls.
		String[] ids = getDisCache().getSetValues(key);
		if(ids == null || ids.length == 0) {
			return null;
		}
		getDisCache().removeSetValues(key, new String[] {ids[0]});
		return Long.valueOf(ids[0]);
	}
	
	public static void putSerialJobIds(String serialJobKey, Long jobId) {
		String key = WfCacheHelper.getWholeKey(SERIALJOB,serialJobKey);
		// Each job id joins the set for its serial key, and every add passes the three-day expiry.
		getDisCache().addToSet(key, new String[] {String.valueOf(jobId)},ThreeDays);
	}
	
	public static void removeSerialJobIds(String serialJobKey) {
		String key = WfCacheHelper.getWholeKey(SERIALJOB,serialJobKey);
		getDisCache().remove(key);
	}
	
	/**
	 * 保存流程的业务job id，缓存两分钟
	 * @param entityNumber
	 * @param jobIds
	 */
    public static void putWithdrawDeleteBizJobs(String entityNumber,String[] jobIds){
    	// A per-entity set of job ids kept for two minutes; existWithdrawDeleteBizJobs compares
    	// the ids as strings.
    	String key = getWholeKey("withdrawDeleteBizJobIds",entityNumber);
    	getDisCache().addToSet(key, jobIds,TwoMINITUE);
    }
    
    public static boolean existWithdrawDeleteBizJobs(String entityNumber,Long jobId){
    	String key = getWholeKey("withdrawDeleteBizJobIds",entityNumber);
		String[] jobIds = getDisCache().getSetValues(key);
		if(jobIds == null || jobIds.length <= 0){
			return false;
		}else{
			return Arrays.asList(jobIds).contains(String.valueOf(jobId));
		}
    }
    
    /**
     * 撤销定时器任务和死信job 所用的key，缓存rootJobid，缓存两分钟
     * @param entityNumber
     * @param rootJobIds
     */
    public static void putWithdrawTimerOrDeadJobRootId(String entityNumber,String[] rootJobIds){
    	// Follows the same two-minute per-entity pattern, here for root job ids.
    	String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID,entityNumber);
    	getDisCache().addToSet(key, rootJobIds,TwoMINITUE);
    }

    public static void removeWithdrawTimerOrDeadJobRootId(String entityNumber,String[] rootJobIds){
    	String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID,entityNumber);
    	getDisCache().removeSetValues(key, rootJobIds);
    }
    
    public static boolean existWithdrawTimerOrDeadJobRootId(String entityNumber,Long rootJobId){
    	String key = getWholeKey(WITHDRAWTIMERORDEADJOBROOTID,entityNumber);
		String[] rootJobIds = getDisCache().getSetValues(key);
		if(rootJobIds == null || rootJobIds.length <= 0){
			return false;
		}else{
			return Arrays.asList(rootJobIds).contains(String.valueOf(rootJobId));
		}
    }
    
	/**
	 * 当前启动流程的业务主键pk
	 * 
	 * 内部自动进行散存
	 * @param entityNumber
	 * @param businesskey
	 */
	public static void putCurrentStartProcessBusinessKey(String entityNumber,String businesskey){
		// Bucketed by business key with a two-minute expiry; existCurrentStartProcessBusinessKey
		// reads only the matching bucket.
		String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK,entityNumber,businesskey);
		getDisCache().addToSet(key, new String[]{businesskey},TwoMINITUE);
	}
	
	public static void removeCurrentStartProcessBusinessKey(String entityNumber,String businesskey){
		String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK,entityNumber,businesskey);
		getDisCache().removeSetValues(key, new String[]{businesskey});
	}
	
	/**已废弃，业务主键已改为分桶存储*/
    @Deprecated
	public static String[] getCurrentStartProcessBusinessKey(String entityNumber) {
		return new String[] {};
	}
	
	
	public static boolean existCurrentStartProcessBusinessKey(String entityNumber,String businesskey) {
		String key = getWholeKeyWithBucketNum(CURRENTSTARTPROCESSPK,entityNumber,businesskey);
		String[] ret = getDisCache().getSetValues(key);
		return Arrays.asList(ret).contains(businesskey);
	}
	
	/**
	 * 草稿环节驳回锁
	 */
	public static void putCanRejectLock(String key, String value) {
		// The lock is a plain key with no expiry; existCanRejectLock only checks that it is
		// present, and removeCanRejectLock releases it.
		String cacheKey = getWholeKey(CANREJECTLOCK, key);
		getDisCache().put(cacheKey,value);
	}
	
	public static boolean existCanRejectLock(String key) {
		String cacheKey = getWholeKey(CANREJECTLOCK, key);
        return getDisCache().contains(cacheKey);
	}
	
	public static void removeCanRejectLock(String key) {
		String cacheKey = getWholeKey(CANREJECTLOCK, key);
		getDisCache().remove(cacheKey);
	}
	
	
	/**
	 * 暂存当前用户的抄送消息模型，缓存三十分钟
	 * key为 accountid.wf.userid.copyMessageModel
	 * @param copyObject 抄送模型转json串
	 */
	public static void putCopyMessageModel(String copyObject) {
		// The user id from RequestContext forms the key, so each user has one model, and the next
		// put replaces it.
		String key = getWholeKey(RequestContext.get().getUserId(),"copyMessageModel");
		getDisCache().put(key, copyObject, 30*60);
	}
	
	/**
	 * 获取当前用户的抄送消息模型
	 * @return
	 */
	public static String getCopyMessageModel() {
		String key = getWholeKey(RequestContext.get().getUserId(),"copyMessageModel");
		return getDisCache().get(key);
	}
	
	/**
	 * 计划任务到期消息缓存key
	 * @param key
	 */
	public static void putSendExpireMessage(String key) {
		String cacheKey = getWholeKey("ExpireSendMessage", key);
		// The key doubles as the value; if it is still present within the hour,
		// getSendExpireMessage returns true.
		getDisCache().put(cacheKey,key, OneHour);
	}
	
	/**
	 * 计划任务到期消息缓存是否存在
	 * @param key
	 * @return
	 */
	public static boolean getSendExpireMessage(String key) {
		String cacheKey = getWholeKey("ExpireSendMessage", key);
		return getDisCache().get(cacheKey) != null ;
	}
	
	/**
	 * 标识按老版本导出按钮
	 * @param pageId
	 */
	public static void putWorkflowRoleOldExport(String pageId) {
		String cacheKey = getWholeKey("exportoldversion", pageId);
		// A per-page "old" flag kept for one hour.
		getDisCache().put(cacheKey, "old", OneHour);
	}
	
	public static String getWorkflowRoleOldExport(String pageId) {
		String cacheKey = getWholeKey("exportoldversion", pageId);
		return getDisCache().get(cacheKey);
	}
	
	public static void removeWorkflowRoleOldExport(String pageId) {
		String cacheKey = getWholeKey("exportoldversion", pageId);
		getDisCache().remove(cacheKey);
	}
	
	/**
	 * 标记业务实体，业务主键推送变更的数据源
	 */
	public static void putTrdBusinessObjectDataSource(String entityNumber, String businessKey, String details) {
		// The details text is kept per entity and business key for three days.
		String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
		getDisCache().put(wholeKey, details,ThreeDays);
	}
	
	public static String getTrdBusinessObjectDataSource(String entityNumber, String businessKey) {
		String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
    	return getDisCache().get(wholeKey);
    }
	
	public static void removeTrdBusinessObjectDataSource(String entityNumber, String businessKey) {
		String wholeKey = getWholeKey(TRDBUSINESSOBJECTDATASOURCE, entityNumber, businessKey);
    	getDisCache().remove(wholeKey);
	}
	
	/**
	 * 按实体标识缓存业务字段
	 */
	public static void putBusinessField(String entitynumber, String value) {
		// The key is acctid.wf.<entitynumber> with nothing after it, and it is stored without an
		// expiry.
		String wholeKey = getWholeKey(entitynumber);
		getDisCache().put(wholeKey, value);
	}
	
	public static String getBusinessField(String entitynumber) {
		String wholeKey = getWholeKey(entitynumber);
    	// A missing value becomes ""; when the value is present the cache is read twice.
    	return getDisCache().get(wholeKey) == null ? "" : getDisCache().get(wholeKey);
	}
	
	
	
}
