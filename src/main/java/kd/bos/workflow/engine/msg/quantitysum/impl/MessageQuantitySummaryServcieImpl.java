/*
 * Keeps per-user counters of workflow and message items, each row keyed by user, data type
 * (tohandle, handled, toapply, applyed, msg, transfer, delegate, custom) and bill type, and
 * holding a signed sum. The gather methods turn engine entity events into lists of
 * QuantitySummaryInfo deltas. storeCommandContextQuantitySummaryInfos batches those deltas on the
 * open CommandContext and, on close, hands them to the service's updateQuantitySummary, which
 * serializes them to a ConcurrentDataService. dealConcurrentQuantitySummary applies such a batch
 * to each user's cache object first, then to the msg_quantitysum table, then clears matching
 * compensation entries and pushes avatar badges. Reads go from the cache to the table to a rebuild
 * from business data, or go straight to business data when summaries are disabled in
 * configuration; when asynchronous compensation is on, deltas caused by view operations are also
 * recorded per user and later removed or turned back into infos.
 */
package kd.bos.workflow.engine.msg.quantitysum.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MessageQuantitySummaryCacheUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.portal.NewPortalServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.CompensationType;
import kd.bos.workflow.engine.msg.quantitysum.IdModifyRecord;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * The instance keeps only a logger and its ConcurrentDataService. The counts it works on live in
 * the cache, the msg_quantitysum table, the command context and the compensation store of
 * MsgServiceCacheHelper.
 */
public class MessageQuantitySummaryServcieImpl implements MessageQuantitySummaryServcie {

    private Log logger = LogFactory.getLog(MessageQuantitySummaryServcieImpl.class);

    /**
     * Serves two purposes: it is the column filtered in wf_confcenter lookups, and it is the field
     * that names the target control in the badge push payload.
     */
    private static final String KEY = "key";

    private static final String DATA = "data";

    private static final String VALUE = "value";

    /**
     * Field of a user's cache object that holds the user id. db2CacheConverter matches users on
     * it, and updateQuantitySummaryCache indexes the loaded objects by it.
     */
    private static final String USERID ="userId";

    /**
     * Cache object field holding the Java hashCode of the string form of the data object. Every
     * method here that edits data recomputes it right after the edit.
     */
    private static final String HASHCODE = "hashCode";

    /**
     * Fields loaded from msg_quantitysum. updateQuantitySummaryDB appends updatedate when it
     * reloads rows for a delta merge.
     */
    private static final String QUANTITYSUMMARYFIELDS = "id,userid,datatype,billtype,quantitysum";

    /**
     * Result-map key whose Boolean tells whether the returned counts were rebuilt from business
     * data instead of read from the cache or the table.
     */
    private static final String ISCORRECTFROMBIZDB = "isCorrectFormBizDB";

    /**
     * Result-map key under which the List of QuantitySummaryInfo is stored.
     */
    private static final String QUANTITYSUMMARYINFOS = "quantitySummaryInfos";

    /**
     * Passed as the data type to getMsgQuantitySummary, it returns every data type but keeps msg
     * rows only for bill types found in the user's personal menu configuration.
     */
    public static final String USERAVATAEBADGE = "userAvatarBadge";

    /**
     * Key in an IdModifyRecord's params naming the kind of task link; wrapTaskQuantitySummary sets
     * it to delegate or coordinate.
     */
    public static final String TASKTYPE = "taskType";

    /**
     * Passed as the data type to the public getMsgQuantitySummary, it returns all rows unfiltered.
     */
    public static final String MAINPAGECARD = "mainPageCard";

    /**
     * A msg info whose sum is above 300 or below -300 has its id records dropped before
     * serialization and takes no part in compensation. Exactly 300 or -300 is still within the
     * limit.
     */
    public static final int MSGIDMODIFYRECORDMAXLEVEL = 300;

    private ConcurrentDataService concurrentDataService = null;

    /**
     * Each instance gets its own ConcurrentDataService, which updateQuantitySummary uses for the
     * handoff.
     */
    public MessageQuantitySummaryServcieImpl(){
        this.concurrentDataService = ConcurrentDataService.create();
    }

    /**
     * Builds one msg delta per listed user, with the message type as bill type and one MESSAGE id
     * record holding the message id, so that clearDiffData can later find the matching
     * compensation entry. A user listed twice yields two entries.
     */
    @Override
    public List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds,MessageInfo messageInfo,QuantitySummary qs){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>(userIds.size());
        for(Long userId:userIds){
            quantitySummaryInfos.add(wrapMessageQuantitySummary(userId, "msg",messageInfo.getType(),qs,messageInfo));
        }
        return quantitySummaryInfos;
    }

    /**
     * Builds a plain delta without id records. The sum is qs.getValue(), so PLUS and MINUS map to
     * whatever signed values QuantitySummary defines.
     */
    private QuantitySummaryInfo wrapQuantitySummary(Long userId, String dataType, String billType, QuantitySummary qs){
        return new QuantitySummaryInfo(userId,dataType,billType,qs.getValue());
    }

    /**
     * Only the msg data type gets an id record; any other data type returns the plain delta.
     */
    private QuantitySummaryInfo wrapMessageQuantitySummary(Long userId, String dataType, String billType, QuantitySummary qs,MessageInfo messageInfo){
        QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId,dataType,billType,qs);
        if("msg".equals(dataType)){
            quantitySummaryInfo.getIdModifyRecords().add(new IdModifyRecord(IdModifyRecord.IdTypeEnum.MESSAGE,messageInfo.getId(),qs,new Date()));
        }
        return quantitySummaryInfo;
    }

    /**
     * For tohandle deltas, attaches a TASK id record with the task id and the direction, tagged so
     * that clearDiffData can find the matching compensation entries. Other data types return the
     * plain delta, and only the tohandle path reads the link.
     */
    private QuantitySummaryInfo wrapTaskQuantitySummary(Long userId,String dataType, String billType, QuantitySummary qs, TaskEntity taskEntity,IdentityLinkEntity identityLinkEntity){
        QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId,dataType,billType,qs);
        if("tohandle".equals(dataType)){
            IdModifyRecord idModifyRecord = new IdModifyRecord(IdModifyRecord.IdTypeEnum.TASK,taskEntity.getId(),qs,new Date());
            // A removed to-handle item of a delegated link (no composite task, positive owner and
            // delegate) is tagged delegate with the owner id, so clearDiffData also clears the
            // owner's entry. Each Long is null-checked before the compare, because unboxing a null
            // would throw.
            if(QuantitySummary.MINUS == qs
                    && identityLinkEntity.getCompositeTaskId() != null && identityLinkEntity.getCompositeTaskId() == 0
                    && identityLinkEntity.getOwnerId() != null && identityLinkEntity.getOwnerId() > 0
                    && identityLinkEntity.getDelegateId() != null && identityLinkEntity.getDelegateId() > 0){
                Map<String,String>  params = idModifyRecord.getParams();
                params.put(TASKTYPE,"delegate");
                params.put("ownerId",String.valueOf(identityLinkEntity.getOwnerId()));
            }
            // An added to-handle item from a coordinate link is tagged coordinate; clearDiffData
            // reads only the delegate tag.
            if(QuantitySummary.PLUS == qs && "coordinate".equals(identityLinkEntity.getType())){
                idModifyRecord.getParams().put(TASKTYPE,"coordinate");
            }
            quantitySummaryInfo.getIdModifyRecords().add(idModifyRecord);
        }
        return quantitySummaryInfo;
    }

    /**
     * Only a top-level execution, meaning a scope with no super execution, yields a toapply delta
     * for its creator under the execution's bill type. Any other execution returns an empty list.
     */
    @Override
    public List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity,QuantitySummary qs){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        boolean isScope = executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId());
        if(isScope){
            Long userId = executionEntity.getCreatorId();
            String billType = executionEntity.getBillType();
            quantitySummaryInfos.add(wrapQuantitySummary(userId,"toapply",billType,qs));
        }
        return quantitySummaryInfos;
    }

    /**
     * Uses the same top-level check as gatherQuantitySummaryOfToApply. An instance deleted with
     * the withdraw reason (compared case-insensitively) gives no applyed delta, while a null
     * reason does give one.
     */
    @Override
    public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity,String deleteReason,QuantitySummary qs){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        boolean isScope = executionEntity.isScope() && WfUtils.isEmpty(executionEntity.getSuperExecutionId());
        if(isScope){
            Long userId = executionEntity.getCreatorId();
            String billType = executionEntity.getBillType();
            if(deleteReason == null || !DeleteReason.PROCESS_INSTANCE_WITHDRAW.equalsIgnoreCase(deleteReason)){
                quantitySummaryInfos.add(wrapQuantitySummary(userId,"applyed",billType,qs));
            }
        }
        return quantitySummaryInfos;
    }

    /**
     * Uses the historic instance's creator and bill type without the scope check. An empty creator
     * id gives an empty list.
     */
    @Override
    public List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(HistoricProcessInstanceEntity historicProcessInstanceEntity, QuantitySummary qs) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        Long creatorId = historicProcessInstanceEntity.getCreatorId();
        String billType = historicProcessInstanceEntity.getBillType();
        if(WfUtils.isNotEmpty(creatorId)){
            quantitySummaryInfos.add(wrapQuantitySummary(creatorId,"applyed",billType,qs));
        }
        return quantitySummaryInfos;
    }

    private void printQuantitySummaryTraceLog(List<QuantitySummaryInfo> quantitySummaryInfos){
        List<Long> traceUserIds = getQuantitySummaryTraceUserIds();
        if(!traceUserIds.isEmpty()){
            Map<Long, List<QuantitySummaryInfo>> qsInfosMapping = new HashMap<>();
            for(QuantitySummaryInfo qs:quantitySummaryInfos){
                Long userId = qs.getUserId();
                if(!traceUserIds.contains(userId)){
                    continue;
                }
                if(qsInfosMapping.containsKey(userId)){
                    qsInfosMapping.get(userId).add(qs);
                }else{
                    List<QuantitySummaryInfo> qsInfos = new ArrayList<>();
                    qsInfos.add(qs);
                    qsInfosMapping.put(userId,qsInfos);
                }
            }
            if(!qsInfosMapping.isEmpty()){
                Exception logException = new Exception("message qs trace log");
                String stack = WfUtils.getExceptionStacktrace(logException);
                String traceId = RequestContext.get().getTraceId();
                Set<Map.Entry<Long, List<QuantitySummaryInfo>>> entrySet = qsInfosMapping.entrySet();
                for(Map.Entry<Long, List<QuantitySummaryInfo>> entry:entrySet){
                    Long traceUserId = entry.getKey();
                    List<QuantitySummaryInfo> value = entry.getValue();
                    String v = "";
                    if(value != null && !value.isEmpty()){
                        v = value.toString();
                    }
                    logger.debug(String.format("msgqs_traceLog_%s, traceId [%s], qsValue: [%s], stack: [%s] ",traceUserId,traceId,v,stack));
                }
            }
        }
    }

    /**
     * True only for msg infos outside plus or minus MSGIDMODIFYRECORDMAXLEVEL: a sum of 301 or
     * -301 qualifies, 300 does not, and a non-msg info never does.
     */
    private boolean isIdModifyRecordBeyondMaxLevel(QuantitySummaryInfo quantitySummaryInfo){
        if("msg".equals(quantitySummaryInfo.getDataType())
                && (quantitySummaryInfo.getQuantitysum() > MSGIDMODIFYRECORDMAXLEVEL || quantitySummaryInfo.getQuantitysum() < -MSGIDMODIFYRECORDMAXLEVEL)){
            return true;
        }
        return false;
    }

    /**
     * Hands a batch of deltas over for asynchronous application; null or empty input does nothing.
     * Inside an open command context the handoff waits for the context to close, so it runs after
     * the command's own work; otherwise it happens at once.
     */
    @Override
    public void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
        if(quantitySummaryInfos == null || quantitySummaryInfos.isEmpty()){
            return;
        }

        logger.debug(String.format("MessageQuantitySummaryServcieImpl_updateqs: %s",quantitySummaryInfos.toString()));

        // Oversize msg infos lose their id records here, before serialization, so their record
        // lists are not carried in the payload.
        for(QuantitySummaryInfo quantitySummaryInfo: quantitySummaryInfos){
            if(isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo)){
                quantitySummaryInfo.getIdModifyRecords().clear();
            }
        }
        // The JSON string is built now, so changes made to the infos after this call do not alter
        // what the close listener sends.
        String data = SerializationUtils.toJsonString(quantitySummaryInfos);
        CommandContext commandContext = Context.getCommandContext();
        // The isClose attribute is unset while the context is still open. A null context or a
        // closed one sends immediately.
        if (commandContext != null && commandContext.getAttribute("isClose") == null) {
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("message-updateqs") {
                @Override
                public void closed(CommandContext commandContext) {
                    concurrentDataService.gatherConcurrentData(data, ConcurrentBizType.MESSAGEQUANTITYSUMMARY, null);
                }
            });
        } else {
            this.concurrentDataService.gatherConcurrentData(data, ConcurrentBizType.MESSAGEQUANTITYSUMMARY,null);
        }
    }

    /**
     * Applies one batch in a fixed order. The cache goes first because it reports which users were
     * just rebuilt from business data; then the table for all other users; then compensation
     * cleanup; then avatar badges. A failure in the cache step leaves correctedUserIds null, so
     * every info goes to the table; a badge failure is only logged.
     */
    @Override
    public void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos) {
        //更新缓存
        List<Long> correctedUserIds = null;
        try{
            correctedUserIds = updateQuantitySummaryCache(quantitySummaryInfos);
        }catch (Exception e){
            logger.debug("MessageQuantitySummaryUtils updateQSError andMessageIs:"+MessageUtils.getExceptionStacktrace(e));
        }
        //更新数据库
        List<QuantitySummaryInfo> needUpdateQsDBInfos = new ArrayList<>();
        // Users whose counts were rebuilt from business data during the cache step are left out,
        // so their deltas are not added on top of the rebuilt counts.
        if(correctedUserIds != null && !correctedUserIds.isEmpty()){
            for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                if(correctedUserIds.contains(quantitySummaryInfo.getUserId())){
                    logger.debug(String.format("MessageQuantitySummaryUtils hasCorrectFormBizDB[%s]",quantitySummaryInfo.getUserId()));
                    continue;
                }
                needUpdateQsDBInfos.add(quantitySummaryInfo);
            }
        }else{
            needUpdateQsDBInfos.addAll(quantitySummaryInfos);
        }
        if(!needUpdateQsDBInfos.isEmpty()){
            updateQuantitySummaryDB(needUpdateQsDBInfos);
        }

        // Runs after the table write even when that write failed, because updateQuantitySummaryDB
        // logs its exceptions instead of throwing them.
        clearDiffData(quantitySummaryInfos);
        //更新头像badge
        try{
            updateUserAvatarBadge(quantitySummaryInfos);
        }catch (Exception e){
            logger.warn("MessageQuantitySummaryUtils updateUserAvatarError andMessageIs:"+MessageUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Applies deltas to each user's cache object and returns the users whose counts were rebuilt
     * from business data. Each distinct user is read once, then all objects, rebuilt ones
     * included, are pushed back in one call at the end. Example: data {tohandle:{B1:3}} with delta
     * tohandle/B1/-1 becomes 2, and delta handled/B2/+1 with no handled key creates {B2:1}.
     */
    private List<Long> updateQuantitySummaryCache(List<QuantitySummaryInfo> quantitySummaryInfos){
        //获取所有的userid
        Set<Long> userIds = new HashSet<>(quantitySummaryInfos.size());
        quantitySummaryInfos.forEach(quantitySummaryInfo -> userIds.add(quantitySummaryInfo.getUserId()));
        //获取用户缓存
        List<Long> correctedUserIds = new ArrayList<>(userIds.size());
        Map<Long,JSONObject> quantitySummaryCacheDatas = new HashMap<> (userIds.size());
        for(Long userId:userIds){
            // Reads with updateCache false, since the single push at the end writes everything,
            // including the objects of rebuilt users.
            Map<String, Object> qsInfos = getMsgQuantitySummary(userId,Boolean.FALSE);
            boolean isCorrectFormBizDB = (boolean)qsInfos.get(ISCORRECTFROMBIZDB);
            if(isCorrectFormBizDB){
                correctedUserIds.add(userId);
            }
            List<QuantitySummaryInfo> oneUserQuantitySummaryInfos = (List<QuantitySummaryInfo>)qsInfos.get(QUANTITYSUMMARYINFOS);
            JSONArray oneUserQuantitySummaryCacheDatas = db2CacheConverter(oneUserQuantitySummaryInfos);
            // A user read above with no rows at all has nothing to cache and is skipped.
            // Index 0 is that user's single cache object, because db2CacheConverter merges all
            // rows of one user into one object.
            if(oneUserQuantitySummaryCacheDatas.isEmpty()){
                continue;
            }
            JSONObject onUserQsCacheData = oneUserQuantitySummaryCacheDatas.getJSONObject(0);
            quantitySummaryCacheDatas.put(onUserQsCacheData.getLong(USERID),onUserQsCacheData);
        }
        //更新缓存数据
        quantitySummaryInfos.forEach(quantitySummaryInfo -> {
            Long userId = quantitySummaryInfo.getUserId();
            if(!correctedUserIds.contains(userId)){ //若用户已经从业务数据修正过qsinfo信息，则不需要再单独更新相应的数据
                JSONObject qsCache = quantitySummaryCacheDatas.get(userId);
                String dataType = quantitySummaryInfo.getDataType();
                String billType = quantitySummaryInfo.getBillType();
                int diffCount = quantitySummaryInfo.getQuantitysum();
                // getJSONObject returns the nested JSONObject itself, so the puts below edit
                // qsCache in place, and qsCache is the object later pushed to the cache.
                JSONObject dataCache = qsCache.getJSONObject(DATA);

                JSONObject dataTypeCache = new JSONObject();
                //判断dataype数据是否已存在
                if(!dataCache.isEmpty() && dataCache.containsKey(dataType)){
                    dataTypeCache = dataCache.getJSONObject(dataType);
                }
                //计算billtype数据
                int newQuantitySum = 0;
                // An existing bill-type count is adjusted by the delta; a missing one starts from
                // the delta, so a first delta of -1 stores -1.
                if(!dataTypeCache.isEmpty() && dataTypeCache.containsKey(billType)){
                    newQuantitySum = dataTypeCache.getIntValue(billType) + diffCount;
                }else{
                    newQuantitySum = diffCount;
                }

                // Putting the data-type object back matters only when it was newly created; an
                // existing one is the same object already held in dataCache.
                dataTypeCache.put(billType,newQuantitySum);
                dataCache.put(dataType,dataTypeCache);

                // The hash is taken over the string form of data after the change, matching the
                // way db2CacheConverter computes it.
                String data = qsCache.getString(DATA);
                qsCache.put(HASHCODE,data.hashCode());
            }
        });
        //回推缓存
        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
        return correctedUserIds;
    }

    /**
     * Shorthand for the three-argument read with no data type, so no badge filtering applies.
     */
    private Map<String, Object> getMsgQuantitySummary(Long userId,Boolean updateCache){
        return getMsgQuantitySummary(userId,updateCache,null);
    }

    /**
     * Reads one user's counts and reports whether they were rebuilt from business data. With
     * summaries disabled, counts always come from business data, limited to the given data type
     * when one is set. Otherwise it uses the cache object if present, else the table rows (pushed
     * to the cache when updateCache is set), else a rebuild from business data that also replaces
     * the table rows. The USERAVATAEBADGE filter applies only on this second path.
     */
    private Map<String, Object> getMsgQuantitySummary(Long userId,Boolean updateCache,String dataType){
        Map<String, Object> result = new HashMap<>();
        boolean isCorrectFormBizDB = Boolean.FALSE;
        List<QuantitySummaryInfo> quantitySummaryInfos = null;
        if(WfConfigurationUtil.diableUseQuantitySummary()){
            if(WfUtils.isNotEmpty(dataType)){
                quantitySummaryInfos = new ArrayList<>();
                MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId,dataType,quantitySummaryInfos);
            }else{
                quantitySummaryInfos = getQuantitySummaryFromBizData(userId);
            }
            isCorrectFormBizDB = Boolean.TRUE;
            logger.debug(String.format("MessageQuantitySummaryServcieImpl_getqs_%s",userId));
        }else{
            JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
            // The single cache object is wrapped in an array because cache2DBConverter reads an
            // array of user objects.
            if(qsCacheData != null){
                JSONArray qsCacheDatas = new JSONArray();
                qsCacheDatas.add(qsCacheData);
                quantitySummaryInfos = cache2DBConverter(qsCacheDatas);
            }else{
                QFilter[] filters = {new QFilter("userid", "=", userId)};
                quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
                if(!quantitySummaryInfos.isEmpty()){
                    if (updateCache) {
                        //update cache
                        JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
                        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
                    }
                }else{
                    //修正表中脏数据
                    quantitySummaryInfos = correctQuantitySummaryFromBizData(userId,updateCache);
                    // An empty table for the user triggers the rebuild. The flag is set even when
                    // the rebuild yields nothing, in which case the list stays empty.
                    isCorrectFormBizDB = Boolean.TRUE;
                }
            }

            String traceId = RequestContext.get().getTraceId();
            logger.debug(String.format("msgqs_traceLog_%s, traceId: %s, qsValue: %s, isCorrectFormBizDB: %s",userId,traceId,"",isCorrectFormBizDB));

            // For badge reads, msg rows survive only when their bill type is a menu number of the
            // personal menu configuration; with no configuration, every msg row is dropped.
            // Example: menu numbers [A] with rows msg/A 2, msg/B 5 and tohandle/X 1 keep msg/A and
            // tohandle/X.
            if(USERAVATAEBADGE.equals(dataType) && quantitySummaryInfos.size()>0){
                List<MessageMenuConfigObject> menuConfigObjects = MenuConfigUtil.getPersonMenuConfig();
                if(menuConfigObjects.size() == 0){
                    quantitySummaryInfos = quantitySummaryInfos.stream().
                            filter(quantitySummaryInfo -> !"msg".equals(quantitySummaryInfo.getDataType()))
                            .collect(Collectors.toList());
                }else{
                    List<String> numbers = menuConfigObjects.stream().map(MessageMenuConfigObject::getNumber).collect(Collectors.toList());
                    quantitySummaryInfos = quantitySummaryInfos.stream().
                            filter(quantitySummaryInfo -> !"msg".equals(quantitySummaryInfo.getDataType())
                                    || ("msg".equals(quantitySummaryInfo.getDataType()) && numbers.contains(quantitySummaryInfo.getBillType())))
                            .collect(Collectors.toList());
                }
            }
        }
        result.put(ISCORRECTFROMBIZDB,isCorrectFormBizDB);
        result.put(QUANTITYSUMMARYINFOS,quantitySummaryInfos);
        return result;
    }

    /**
     * Public read of all rows for a user. A cache miss pushes the table rows into the cache.
     */
    @Override
    public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId){
        Map<String, Object> qsInfos = getMsgQuantitySummary(userId,Boolean.TRUE);
        return (List<QuantitySummaryInfo>)qsInfos.get(QUANTITYSUMMARYINFOS);
    }

    /**
     * USERAVATAEBADGE and MAINPAGECARD return the read as is. Any other data type keeps only rows
     * whose data type matches it case-insensitively.
     */
    @Override
    public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId,String dataType) {
        Map<String, Object> qsMapInfos = getMsgQuantitySummary(userId,Boolean.TRUE,dataType);
        List<QuantitySummaryInfo> qsInfos = (List<QuantitySummaryInfo>)qsMapInfos.get(QUANTITYSUMMARYINFOS);
        if(USERAVATAEBADGE.equals(dataType) || MAINPAGECARD.equals(dataType)){
            return qsInfos;
        }else {
            List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
            qsInfos.forEach(quantitySummaryInfo -> {
                if(dataType.equalsIgnoreCase(quantitySummaryInfo.getDataType())) {
                    quantitySummaryInfos.add(quantitySummaryInfo);
                }
            });
            return quantitySummaryInfos;
        }
    }

    /**
     * Sums rows of the exact data type: for one bill type when billType is non-empty, for all bill
     * types otherwise. A negative total is then clamped to zero. Example: tohandle/B1 3 and
     * tohandle/B2 -5 give -2, returned as 0 when no bill type is given, and 3 for B1.
     */
    @Override
    public int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos,String dataType, String billType) {
        int count = 0;
        if(quantitySummaryInfos.isEmpty()){
            return count;
        }
        for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
            if(dataType.equals(quantitySummaryInfo.getDataType())){
                if(MessageUtils.isNotEmpty(billType)){
                    if(billType.equals(quantitySummaryInfo.getBillType())){
                        count += quantitySummaryInfo.getQuantitysum();
                    }
                }else{
                    count += quantitySummaryInfo.getQuantitysum();
                }
            }
        }
        count = count < 0 ? 0 : count;
        return count;
    }

    /**
     * Loads matching msg_quantitysum rows into infos without id records; no rows gives an empty
     * list.
     */
    private List<QuantitySummaryInfo> getQuantitySummaryDataFromQst(QFilter[] filters){
        DynamicObject[] quantitySummarys = BusinessDataServiceHelper.load("msg_quantitysum", QUANTITYSUMMARYFIELDS, filters);
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        if(quantitySummarys != null && quantitySummarys.length>0){
            for(DynamicObject qs:quantitySummarys){
                Long userId = qs.getLong("userid");
                String dataType = qs.getString("datatype");
                String billType = qs.getString("billtype");
                int quantitySum = qs.getInt("quantitysum");
                QuantitySummaryInfo quantitySummaryInfo = new QuantitySummaryInfo(userId,dataType,billType,quantitySum);
                quantitySummaryInfos.add(quantitySummaryInfo);
            }
        }
        return quantitySummaryInfos;
    }

    /**
     * The default mode adds deltas onto the stored counts.
     */
    private void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos){
        updateQuantitySummaryDB(quantitySummaryInfos,Boolean.TRUE);
    }

    /**
     * Writes infos to msg_quantitysum in its own new transaction. With isDiffQuantity set, each
     * info is added to the stored row with the same user, data type and bill type; otherwise all
     * rows of the involved users are deleted and one row per info is inserted. Any exception marks
     * the transaction for rollback and is logged, not rethrown, so callers carry on without an
     * error.
     */
    private void updateQuantitySummaryDB(List<QuantitySummaryInfo> quantitySummaryInfos, boolean isDiffQuantity){
        if(quantitySummaryInfos.isEmpty()){
            return;
        }
        //获取userid集合
        Set<Long> userIds = new HashSet<>();
        // Only users that appear in the infos are loaded or deleted; rows of other users are not
        // touched.
        quantitySummaryInfos.forEach(quantitySummaryInfo -> {userIds.add(quantitySummaryInfo.getUserId());});
        TXHandle txHandle = TX.requiresNew();
        try {
            List<DynamicObject> updateQsDynamicObjects = new ArrayList<>(quantitySummaryInfos.size());
            if(isDiffQuantity){
                QFilter[] filters = {new QFilter("userid", "in", userIds)};
                String selectFields = QUANTITYSUMMARYFIELDS + ",updatedate";
                // One query loads all stored rows of the involved users. The loops below match
                // infos to those rows in memory, costing infos times rows comparisons.
                DynamicObject[] qsCollection = BusinessDataServiceHelper.load("msg_quantitysum", selectFields, filters);
                if(qsCollection != null && qsCollection.length != 0){
                    for(QuantitySummaryInfo qsInfo:quantitySummaryInfos){
                        Long userId = qsInfo.getUserId();
                        String dataType = qsInfo.getDataType();
                        String billType = qsInfo.getBillType();
                        boolean isExitInDB = Boolean.FALSE;
                        for(DynamicObject qsDynamicObject:qsCollection){
                            if(userId.equals(qsDynamicObject.getLong("userid")) && dataType.equals(qsDynamicObject.getString("datatype")) && billType.equals(qsDynamicObject.getString("billtype"))){
                                isExitInDB = Boolean.TRUE;
                                int newCount = qsDynamicObject.getInt("quantitysum") + qsInfo.getQuantitysum();
                                qsDynamicObject.set("quantitysum",newCount);
                                qsDynamicObject.set("updatedate",new Date());
                                updateQsDynamicObjects.add(qsDynamicObject);
                                break;
                            }
                        }
                        // An info with no stored row may still match a row created earlier in this
                        // batch. Example: two +1 deltas for a key absent from the table, for a
                        // user who has other rows, end up as one new row holding 2.
                        boolean isExitInWillUpdate = Boolean.FALSE;
                        if(!isExitInDB && !updateQsDynamicObjects.isEmpty()){
                            for(DynamicObject updateQsDo:updateQsDynamicObjects){
                                if(userId.equals(updateQsDo.getLong("userid")) && dataType.equals(updateQsDo.getString("datatype")) && billType.equals(updateQsDo.getString("billtype"))){
                                    isExitInWillUpdate = Boolean.TRUE;
                                    int newCount = updateQsDo.getInt("quantitysum") + qsInfo.getQuantitysum();
                                    updateQsDo.set("quantitysum",newCount);
                                    break;
                                }
                            }
                        }
                        if(!isExitInDB && !isExitInWillUpdate){
                            updateQsDynamicObjects.add(packQuantitySumObject(qsInfo));
                        }
                    }
                }else{
                    // When the involved users have no stored rows at all, each info becomes its
                    // own new row.
                    quantitySummaryInfos.forEach(quantitySummaryInfo -> {
                        updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo));
                    });
                }
            }else{
                //删除原有数据
                QFilter[] filters = {new QFilter("userid", "in", userIds)};
                // In replace mode, the delete and the insert run in the same new transaction, so a
                // failed save rolls the delete back too.
                DeleteServiceHelper.delete("msg_quantitysum", filters);
                //构造新添加的数据
                quantitySummaryInfos.forEach(quantitySummaryInfo -> {
                    updateQsDynamicObjects.add(packQuantitySumObject(quantitySummaryInfo));
                });
            }
            //保存更新数据
            if(!updateQsDynamicObjects.isEmpty()){
                DynamicObject[] qm = new DynamicObject[updateQsDynamicObjects.size()];
                SaveServiceHelper.save(updateQsDynamicObjects.toArray(qm));
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("MessageQuantitySummaryUtils UpdateDBQSError, andMessageIs:"+MessageUtils.getExceptionStacktrace(e));
        }finally {
            txHandle.close();
        }
    }

    /**
     * Builds a new msg_quantitysum row from one info, stamped with the current time.
     */
    private DynamicObject packQuantitySumObject(QuantitySummaryInfo quantitySummaryInfo){
        DynamicObject qs = BusinessDataServiceHelper.newDynamicObject("msg_quantitysum");
        qs.set("userid",quantitySummaryInfo.getUserId());
        qs.set("datatype",quantitySummaryInfo.getDataType());
        qs.set("billtype",quantitySummaryInfo.getBillType());
        qs.set("quantitysum",quantitySummaryInfo.getQuantitysum());
        qs.set("updatedate",new Date());
        return qs;
    }

    /**
     * With isCompensation set, rebuilds counts from business data for every user who has tohandle
     * or handled rows in t_msg_quantitysum, replacing their table rows and cache objects one user
     * at a time. Otherwise it only publishes a business message of type CORRECTAllQUANTITYSUMMARY
     * with no data.
     */
    @Override
    public void correctAllQuantitySummaryFromBizData(boolean isCompensation) {
        if(isCompensation){
            String sql = "select fuserid userid from t_msg_quantitysum tmq where fdatatype in ('tohandle', 'handled') group by fuserid;";
            Set<Long> userIds = new HashSet<>();
            // A failed query is logged and leaves the set with whatever users were read before the
            // failure, possibly none.
            try (DataSet dataSet = DB.queryDataSet("correctAllQuantitySummaryFromBizData", DBRoute.workflow, sql, null)){
                if(dataSet != null){
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        userIds.add(iter.next().getLong("userid"));
                    }
                }
            }catch (Exception e){
                logger.error(String.format("correctAllQuantitySummaryFromBizData and sql[%s], message[%s]",sql,MessageUtils.getExceptionStacktrace(e)));
            }
            if(!userIds.isEmpty()){
                for(Long userId:userIds){
                    // Non-positive user ids are skipped.
                    if(userId>0){
                        correctQuantitySummaryFromBizData(userId,Boolean.TRUE);
                    }
                }
            }
        }else{
            MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
            messageBussinessInfo.setType(MessageBussinessInfo.Type.CORRECTAllQUANTITYSUMMARY.getNumber());
            messageBussinessInfo.setData(null);
            try {
                MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
            }catch (Exception e){
                logger.error(String.format("correctAllQuantitySummaryFromBizData, message[%s]",MessageUtils.getExceptionStacktrace(e)));
            }
        }
    }

    /**
     * Rebuilds one user's counts from business data. A non-empty result replaces the user's table
     * rows and, with updateCache set, the cache object; an empty result writes nothing and is
     * returned as is.
     */
    private List<QuantitySummaryInfo> correctQuantitySummaryFromBizData(Long userId,boolean updateCache){
        List<QuantitySummaryInfo> quantitySummaryInfos = getQuantitySummaryFromBizData(userId);
        if(!quantitySummaryInfos.isEmpty()){
            updateQuantitySummaryDB(quantitySummaryInfos,Boolean.FALSE);
            if (updateCache) {
                JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
                MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
            }
        }
        return quantitySummaryInfos;
    }

    /**
     * MessageQuantitySummaryCorrectUtils fills the list that is passed in.
     */
    private List<QuantitySummaryInfo> getQuantitySummaryFromBizData(Long userId){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId,quantitySummaryInfos);
        return quantitySummaryInfos;
    }

    /**
     * Groups infos into one cache object per user, holding userId, data as
     * {dataType:{billType:sum}}, and the hashCode of data's string form. A later info with the
     * same user, data type and bill type overwrites the earlier sum rather than adding to it.
     * Example: u1 tohandle/B1 2, u1 msg/M 4 and u2 tohandle/B1 1 give two objects, with u1's data
     * being {tohandle:{B1:2}, msg:{M:4}}.
     */
    private JSONArray db2CacheConverter(List<QuantitySummaryInfo> quantitySummaryInfos){
        JSONArray quantitySummaryCacheDatas = new JSONArray();
        if(quantitySummaryInfos == null || quantitySummaryInfos.isEmpty()){
            return quantitySummaryCacheDatas;
        }
        for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
            Long userId = quantitySummaryInfo.getUserId();
            String dataType = quantitySummaryInfo.getDataType();
            String billType = quantitySummaryInfo.getBillType();
            int quantitySum = quantitySummaryInfo.getQuantitysum();
            boolean isUserNotExit = Boolean.TRUE;
            // Each info scans all objects built so far to find its user.
            for(int i=0; i<quantitySummaryCacheDatas.size();i++){
                JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
                if(qsCache.getLong(USERID).equals(userId)){
                    isUserNotExit = Boolean.FALSE;
                    JSONObject dataCache = qsCache.getJSONObject(DATA);
                    if(dataCache.containsKey(dataType)){
                        JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
                        dataTypeCache.put(billType,quantitySum);
                    }else{
                        JSONObject dataTypeCache = new JSONObject();
                        dataTypeCache.put(billType,quantitySum);
                        dataCache.put(dataType,dataTypeCache);
                    }
                    // The hash is refreshed after every merged info, so the final value covers the
                    // whole data object.
                    qsCache.put(HASHCODE,qsCache.getString(DATA).hashCode());
                }
            }
            if(isUserNotExit){
                JSONObject qsCache = new JSONObject();
                qsCache.put(USERID,userId);
                JSONObject dataCache = new JSONObject();
                JSONObject dataTypeCacheData = new JSONObject();
                dataTypeCacheData.put(billType,quantitySum);
                dataCache.put(dataType,dataTypeCacheData);
                qsCache.put(DATA,dataCache);
                qsCache.put(HASHCODE,qsCache.getString(DATA).hashCode());
                quantitySummaryCacheDatas.add(qsCache);
            }
        }
        return quantitySummaryCacheDatas;
    }

    /**
     * Flattens cache objects back into one info per user, data type and bill type, without id
     * records. Empty data objects or data-type objects yield no rows.
     */
    private List<QuantitySummaryInfo> cache2DBConverter(JSONArray quantitySummaryCacheDatas){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>(quantitySummaryCacheDatas.size());
        if(quantitySummaryCacheDatas == null || quantitySummaryCacheDatas.isEmpty()){
            return quantitySummaryInfos;
        }
        for(int i=0;i<quantitySummaryCacheDatas.size();i++){
            JSONObject qsCache = quantitySummaryCacheDatas.getJSONObject(i);
            JSONObject dataCache = qsCache.getJSONObject(DATA);
            Long userId = qsCache.getLong(USERID);
            if(dataCache != null && !dataCache.isEmpty()){
                Set<Map.Entry<String, Object>> dataSets = dataCache.entrySet();
                for(Map.Entry<String,Object> dataEntry:dataSets){
                    String dataType = dataEntry.getKey();
                    JSONObject dataTypeCache = dataCache.getJSONObject(dataType);
                    if(dataTypeCache == null || dataTypeCache.isEmpty()){
                        continue;
                    }
                    Set<Map.Entry<String, Object>> dataTypeSets = dataTypeCache.entrySet();
                    for(Map.Entry<String,Object> dataTypeEntry:dataTypeSets){
                        String billType = dataTypeEntry.getKey();
                        int quantitySum = dataTypeCache.getIntValue(billType);
                        QuantitySummaryInfo qsInfo = new QuantitySummaryInfo(userId,dataType,billType,quantitySum);
                        quantitySummaryInfos.add(qsInfo);
                    }
                }
            }
        }
        return quantitySummaryInfos;
    }

    /**
     * Starts a badge refresh for users whose batch holds tohandle or msg deltas; other data types
     * do not change the badge. When NoCodeFlowUtil reports a license, an
     * UPDATENOCODEFLOWUSERAVATARBADGE event is first subscribed for those users and wf_nocodeflow,
     * with errors only logged. Users excluded by configuration are then removed, and the rest go
     * to the incremental refresh.
     */
    private void updateUserAvatarBadge(List<QuantitySummaryInfo> quantitySummaryInfos){
        Map<Long, List<QuantitySummaryInfo>> userQsImmapping = new HashMap<>();
        quantitySummaryInfos.forEach(quantitySummaryInfo -> {
            String dataType = quantitySummaryInfo.getDataType();
            Long userId = quantitySummaryInfo.getUserId();
            if("tohandle".equals(dataType)
                    ||"msg".equals(dataType)){
                if(userQsImmapping.containsKey(userId)){
                    userQsImmapping.get(userId).add(quantitySummaryInfo);
                }else{
                    List<QuantitySummaryInfo> qs = new ArrayList<>();
                    qs.add(quantitySummaryInfo);
                    userQsImmapping.put(userId,qs);
                }
            }
        });

        if(userQsImmapping.isEmpty()){
            return;
        }
        //更新无代码的应用
        try{
            if(NoCodeFlowUtil.hasNoCodeLicense()){//无代码license
                Map<String,Object> param = new HashMap<>();
                param.put("userIds",userQsImmapping.keySet());
                param.put("entityNumber", "wf_nocodeflow");
                MessageEventListenerUtils.subscribeMsgResult("*","wf_nocodeflow", MessageEventType.UPDATENOCODEFLOWUSERAVATARBADGE,null,param);
            }
        }catch (Exception e){
            logger.debug("updateNoCodeFlowUserAvatarBadge is error :"+ WfUtils.getExceptionStacktrace(e));
        }
        //过滤包含的userid
        Set<Long> userIds = filterUserAvtarBadge(userQsImmapping.keySet());
        if(userIds.isEmpty()){
            return;
        }
        // Passing the mapping marks the refresh as incremental, which suppresses pushes for counts
        // above 100.
        updateUserAvatarBadge(userIds, userQsImmapping);
    }

    /**
     * Recomputes each user's badge count from the badge read and pushes it; a null set or a batch
     * of more than 1000 users pushes nothing. Each user costs one count read, which may load the
     * table or rebuild from business data and update the cache. A negative count is never pushed,
     * and counts above 100 are pushed only in full refreshes (null mapping). Example: a count of
     * 150 is skipped when incremental but pushed by updateUserAvatarBadge(Set).
     */
    private void updateUserAvatarBadge(Set<Long> userIds, Map<Long, List<QuantitySummaryInfo>> userQsImmapping){
        //限制若一次推送超过1000则不更新
        if(userIds == null || userIds.size() > 1000){
            return;
        }
        boolean isUseNewPortal = NewPortalServiceHelper.isPersonalSettingNewPortal();
        for(Long userId:userIds){
            long count = 0;
            // The badge read keeps msg rows only for configured menu numbers, so count covers
            // those messages plus all to-handle rows.
            List<QuantitySummaryInfo> quantitySummaryInfos = getMsgQuantitySummary(userId,MessageQuantitySummaryServcieImpl.USERAVATAEBADGE);
            for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                String dataType = quantitySummaryInfo.getDataType();
                if("tohandle".equals(dataType)
                        || "msg".equals(dataType)){
                    count += quantitySummaryInfo.getQuantitysum();
                }
            }
            //数量为负或增量推送时超过100不推送消息
            if(count<0 || (userQsImmapping != null && count > 100)){
                logger.debug(String.format("user of [%s] count is [%s], stop push",userId, count));
                continue;
            }
            pushUserAvatarBadge(userId, count,isUseNewPortal);
        }
    }

    /**
     * Full refresh: no mapping is passed, so counts above 100 are still pushed. The exclusion
     * setting read by filterUserAvtarBadge is not applied on this path.
     */
    @Override
    public void updateUserAvatarBadge(Set<Long> userIds) {
        updateUserAvatarBadge(userIds,null);
    }

    /**
     * Pushes a setBadgeInfo call over the web socket to one user's control, keyed taskandmsg on
     * the new portal and usericon otherwise. The horizontal offset grows with the number of digits
     * in count: below 10 it is -5 (bell -3), from 10 to 99 it is -12 (bell -9), and from 100 up it
     * is -16 for both. Example: count 42 gets offset [-6, -12] on the old portal and [0, -9] on
     * the new one.
     */
    private void pushUserAvatarBadge(Long userId, long count,boolean isUseNewPortal){
        int rightSize = -5;
        int bellRightSize = -3;
        if (count >= 10 && count < 100) {
            rightSize = -12;
            bellRightSize = -9;
        } else if (count >= 100) {
            rightSize = -16;
            bellRightSize = -16;
        }
        Map<String, Object> p2 = new HashMap<>();
        p2.put("dot", false);
        p2.put("offset", new Integer[]{-6, -12});
        p2.put("overflowCount", 99);
        p2.put("showZero", false);
        List<Object> l = new ArrayList<>();
        l.add(p2);
        Map<String, Object> p1 = new HashMap<>();
        p1.put("args", l);

        String sign;
        if(isUseNewPortal){
            sign = "taskandmsg";
        }else{
            sign ="usericon";
        }
        p1.put(KEY, sign);
        p1.put("methodname", "setBadgeInfo");
        List<Object> param = new ArrayList<>();
        param.add(p1);


        // pp2 is the same p2 map reached back through param. The count and the final offset are
        // written into it, replacing the offset put above.
        Map<String, Object> pp2 = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) param.get(0)).get("args")).get(0);
        pp2.put("count", Long.valueOf(count));
        Integer[] offset;
        if(isUseNewPortal){
            offset = new Integer[]{0,bellRightSize};
        }else{
            offset = new Integer[]{-6,rightSize};
        }
        pp2.put("offset", offset);

        List<String> userArray = new ArrayList<>();
        userArray.add(String.valueOf(userId));
        PushServiceHelper.sendWebSocketAction("InvokeControlMethod", param, userArray);
    }

    /**
     * Applies the msg.disableUserAvatarBadge setting from wf_confcenter: true keeps no user, false
     * keeps all, and any other value is a comma-separated list of user ids to exclude. A missing
     * row or an empty value returns the input set itself. Example: value 101,102 with users {101,
     * 103} gives {103}.
     */
    private Set<Long> filterUserAvtarBadge(Set<Long> userIds){
        Set<Long> userIdsAfterFilter = userIds;
        try{
            logger.debug(String.format("disableUserAvatarBadge userId original [%s]",userIds.toString()));
            QFilter qs = new QFilter(KEY, "=", "msg.disableUserAvatarBadge");
            DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", VALUE, new QFilter[]{qs});
            if(ret != null){
                String value = ret.getString(VALUE);
                if(WfUtils.isNotEmpty(value)){
                    if("true".equalsIgnoreCase(value)){//不更新所有用户
                        userIdsAfterFilter = new HashSet<>();
                    }else if("false".equalsIgnoreCase(value)){//更新所有用户
                        userIdsAfterFilter = userIds;
                    }else{//value表示不更新的人员
                        // The empty set is assigned before parsing, so an id that fails
                        // Long.valueOf ends in the catch below with no user kept.
                        userIdsAfterFilter = new HashSet<>();
                        List<Long> uids = new ArrayList<>(value.split(",").length);
                        for(String uid: value.split(",")){
                            uids.add(Long.valueOf(uid));
                        }
                        for(Long userId:userIds){
                            if(!uids.contains(userId)){
                                userIdsAfterFilter.add(userId);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info("disableUserAvatarBadge function has exception:"+WfUtils.getExceptionStacktrace(e));
        }
        return userIdsAfterFilter;
    }

    private List<Long> getQuantitySummaryTraceUserIds(){
        List<Long> traceUserIds = new ArrayList<>();
        try{
            QFilter qs = new QFilter(KEY, "=", "msg.quantitySummaryTraceUserIds");
            DynamicObject ret = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", VALUE, new QFilter[]{qs});
            if(ret != null){
                String uIds = ret.getString(VALUE);
                if(WfUtils.isNotEmpty(uIds)){
                    for(String s:uIds.split(",")){
                        traceUserIds.add(Long.valueOf(s.trim()));
                    }
                }
            }
        }catch (Exception e){
            logger.info("update qsInfos function has exception:" + WfUtils.getExceptionStacktrace(e));
        }
        return traceUserIds;
    }

    /**
     * Turns an identity-link event into deltas and batches them on the command context. Links
     * without a task and tasks ended on mobile are ignored. A hidden task is also ignored unless
     * it carries the SYNCTASKCOMPLATE transient variable, or the event is for a coordinate link on
     * a task of the category checked below.
     */
    @Override
    public void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLinkEntity,ActivitiEventType eventType) {
        if(WfUtils.isEmpty(identityLinkEntity.getTaskId())){
            return;
        }

        TaskEntity taskEntity = identityLinkEntity.getTask();
        if ("mobile".equalsIgnoreCase(taskEntity.getEndType())) {
            return;
        }
        Object taskComplate = taskEntity.getTransientVariable(VariableConstants.SYNCTASKCOMPLATE);
        if(taskComplate == null && !taskEntity.isDisplay()){
            boolean yunzhijiaCoordinate = "YunzhijiaTask".equals(taskEntity.getCategory())
                    && "coordinate".equals(identityLinkEntity.getType());
            if(!yunzhijiaCoordinate){
                return;
            }
        }
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        // An update compares old and new field values. Changes to userid, display or
        // compositetaskid move the to-handle item; changes to ownerid, delegateid or
        // compositetaskid move the owner's transfer or delegate item. Each user whose to-handle
        // count moved then gets matching custom-folder deltas.
        if(ActivitiEventType.ENTITY_UPDATED == eventType){
            //区分更新方向
            Map<String, AttributeModifyRecord> records = identityLinkEntity.getAttributesModifyRecords();
            //修改userid
            gatherInfosByUserId(identityLinkEntity, taskEntity, records, quantitySummaryInfos);
            //修改ownerid
            gatherInfosByOwnerId(identityLinkEntity, taskEntity, records, quantitySummaryInfos);
            //人员变更后同步自定义分组
            Map<Long, Integer> immapping = new HashMap<>();
            for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                if("tohandle".equals(quantitySummaryInfo.getDataType())){
                    immapping.put(quantitySummaryInfo.getUserId(), quantitySummaryInfo.getQuantitysum());
                }
            }
            if(!immapping.isEmpty()){
                gatherInfosOfCustomFile(quantitySummaryInfos, taskEntity.getId(), immapping);
            }
        }else{
            // Any event other than ENTITY_CREATED counts as a removal here.
            QuantitySummary quantitySummary = ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
            //若是代办，且work3.0在子任务未生成之前不生成待办，子任务生成后不再生成普通用户待办。
            if(identityLinkEntity.isDisplay() && identityLinkEntity.getCompositeTaskId() == 0){
                // Only a displayed link with no composite task is a to-handle item for its user.
                Long userId = identityLinkEntity.getUserId();
                quantitySummaryInfos.add(wrapTaskQuantitySummary(userId,"tohandle",taskEntity.getBillType(),quantitySummary,taskEntity,identityLinkEntity));
            }
            // Owner-side deltas follow the link. A set delegate id gives a delegate delta, and a
            // participant link gives a transfer delta, with owners of other transfer logs also
            // decremented on delete. For a coordinate link, only those other log owners get
            // transfer deltas, on creation and on deletion alike.
            if(identityLinkEntity.getCompositeTaskId() == 0){
                Long ownerId = identityLinkEntity.getOwnerId();
                if(WfUtils.isNotEmpty(ownerId)){
                    if(WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())){
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"delegate","delegate",quantitySummary));
                    }else if("participant".equals(identityLinkEntity.getType())){
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"transfer","transfer",quantitySummary));
                        if(ActivitiEventType.ENTITY_DELETED == eventType){
                            gatherInfosOfTransfer(quantitySummaryInfos, taskEntity, ownerId,quantitySummary);
                        }
                    }else if("coordinate".equals(identityLinkEntity.getType())){
                        gatherInfosOfTransfer(quantitySummaryInfos, taskEntity, ownerId,quantitySummary);
                    }
                }
            }
            // Custom folders follow the to-handle item of the same user, in the same direction.
            if(identityLinkEntity.isDisplay() && identityLinkEntity.getCompositeTaskId() == 0){
                //同步自定义分组
                Map<Long, Integer> immapping = new HashMap<>();
                immapping.put(identityLinkEntity.getUserId(), quantitySummary.getValue());
                gatherInfosOfCustomFile(quantitySummaryInfos, taskEntity.getId(), immapping);
            }
        }
        storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
    }

    /**
     * Adds a transfer delta for the owner of each non-admin transfer log of the task, except the
     * given owner. An owner with two such logs gets two deltas.
     */
    private void gatherInfosOfTransfer(List<QuantitySummaryInfo> quantitySummaryInfos, TaskEntity taskEntity,Long ownerId,QuantitySummary quantitySummary){
        TaskHandleLogEntityManager taskHandleLogEntityManager = Context.getCommandContext().getTaskHandleLogEntityManager();
        QFilter f1 = new QFilter("taskid", "=", taskEntity.getId());
        QFilter f3 = new QFilter("type", "=", "transfer");
        QFilter f4 = new QFilter(TaskHandleLogEntityImpl.ISADMINFORWARD, "=", "0");
        List<TaskHandleLogEntity> userTaskTransferLogs = taskHandleLogEntityManager.findByQueryFilters(new QFilter[]{f1,f3,f4});
        if(userTaskTransferLogs != null && !userTaskTransferLogs.isEmpty()){
            for(TaskHandleLogEntity taskHandleLogEntity:userTaskTransferLogs){
                if(!taskHandleLogEntity.getOwnerId().equals(ownerId)){
                    quantitySummaryInfos.add(wrapQuantitySummary(taskHandleLogEntity.getOwnerId(),"transfer","transfer",quantitySummary));
                }
            }
        }
    }

    /**
     * Adds a custom delta, with the rule id as bill type, for each folder relation of the task
     * that belongs to a mapped user. The direction is PLUS only when the user's mapped value
     * equals PLUS's value, and MINUS otherwise. Example: mapping {u1: MINUS value} turns u1's
     * folder relation into a custom MINUS.
     */
    private void gatherInfosOfCustomFile(List<QuantitySummaryInfo> quantitySummaryInfos, Long taskId,Map<Long, Integer> immapping){
        Set<Long> userIds = immapping.keySet();
        RuleTaskRelationEntityManager ruleTaskRelationEntityManager = Context.getCommandContext().getRuleTaskRelationEntityManager();
        QFilter f1 = new QFilter("taskid", "=", taskId);
        QFilter f2 = new QFilter("ruletype", "=", "folder");
        QFilter f3 = new QFilter("userid", "in", userIds);
        // A single user is filtered with equality instead of in.
        if(userIds.size() == 1){
            f3 = new QFilter("userid", "=", userIds.iterator().next());
        }
        List<RuleTaskRelationEntity> rtRelationEntities = ruleTaskRelationEntityManager.findByQueryFilters(new QFilter[]{f1,f2,f3});
        if(rtRelationEntities != null && !rtRelationEntities.isEmpty()){
            for(RuleTaskRelationEntity rtRelationEntity:rtRelationEntities){
                Long ruleid = rtRelationEntity.getRuleid();
                Long userId = rtRelationEntity.getUserid();
                QuantitySummary quantitySummary = immapping.get(userId) == QuantitySummary.PLUS.getValue() ? QuantitySummary.PLUS : QuantitySummary.MINUS;
                quantitySummaryInfos.add(wrapQuantitySummary(userId,"custom",String.valueOf(ruleid),quantitySummary));
            }
        }
    }

    /**
     * A created comment adds one handled item for its user and bill type, and any other event
     * removes one. Suggestion comments, hidden ones, automatic executions and mobile-ended ones
     * are ignored, as are comments that lack a user or a bill type.
     */
    @Override
    public void gatherQuantitySummaryInfosFromHiComment(CommentEntity commentEntity,ActivitiEventType eventType) {
        if(CommentEntityImpl.TYPE_SUGGESTION.equalsIgnoreCase(commentEntity.getType())){
            return;
        }
        QuantitySummary quantitySummary = ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
        boolean hitaskDisplay = commentEntity.isDisplay();
        String hitaskExecutionType = commentEntity.getExecutionType();
        String hitaskEndType = commentEntity.getEndType();
        if(!hitaskDisplay || "byAuto".equalsIgnoreCase(hitaskExecutionType) || "mobile".equalsIgnoreCase(hitaskEndType)){
            return;
        }
        //本人手工处理
        Long userId = commentEntity.getUserId();
        String billType = commentEntity.getBillType();
        if(WfUtils.isNotEmpty(userId) && WfUtils.isNotEmpty(billType)){
            QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId,"handled",billType,quantitySummary);
            storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
        }
    }

    /**
     * A folder relation counts only while its user holds a to-handle item on the task, meaning a
     * displayed link with no composite task. Relations are ignored when the task is gone (which is
     * logged), ended on mobile, or hidden without the UPDATEQSDONE transient variable.
     */
    @Override
    public void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity ruleTaskRelationEntity,ActivitiEventType eventType) {
        if(!"folder".equalsIgnoreCase(ruleTaskRelationEntity.getRuletype())){
            return;
        }
        QuantitySummary quantitySummary = ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
        TaskEntityManager taskEntityManager = Context.getCommandContext().getTaskEntityManager();
        TaskEntity taskEntity = taskEntityManager.findById(ruleTaskRelationEntity.getTaskid());
        if(taskEntity == null){
            logger.debug(String.format("EntityCreateListener_rtrealtion[%s] exist and taskentity gone when event[%s]", ruleTaskRelationEntity.getId(), eventType.getName()));
            return;
        }
        if ("mobile".equalsIgnoreCase(taskEntity.getEndType())) {
            return;
        }

        Object updateQsDone = taskEntity.getTransientVariable(VariableConstants.UPDATEQSDONE);
        if(!taskEntity.isDisplay() && updateQsDone == null){
            return;
        }
        boolean isIdentityLinkExist = Boolean.FALSE;
        Long userId = ruleTaskRelationEntity.getUserid();
        //本人待办是否存在
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        for(IdentityLinkEntity identityLinkEntity:identityLinks){
            if(userId.equals(identityLinkEntity.getUserId()) && identityLinkEntity.isDisplay() && identityLinkEntity.getCompositeTaskId() == 0){
                isIdentityLinkExist = Boolean.TRUE;
                break;
            }
        }
        if(!isIdentityLinkExist){
            return;
        }
        Long ruleId = ruleTaskRelationEntity.getRuleid();
        QuantitySummaryInfo quantitySummaryInfo = wrapQuantitySummary(userId,"custom",String.valueOf(ruleId),quantitySummary);
        storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
    }

    /**
     * Counts transfers recorded in handle logs. Only non-admin transfer logs count, and outside
     * the coordinate-task scene only when the thread's LocalVariables carries a non-empty
     * isMultiLevelTransfer param. The task must be displayed and not ended on mobile; creation
     * adds a transfer item for the owner, and removal takes one away.
     */
    @Override
    public void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity taskHandleLogEntity,ActivitiEventType eventType) {
        if(taskHandleLogEntity.getIsadminforward() || !"transfer".equals(taskHandleLogEntity.getType())){
            return;
        }
        if(!TaskHandleLogEntityImpl.SCENES_COORDINATE_TASK.equals(taskHandleLogEntity.getScenes())){
            if(LocalVariables.get() == null){
                return;
            }
            if(WfUtils.isEmpty(LocalVariables.get().getParams().get("isMultiLevelTransfer"))){
                return;
            }
        }
        Long taskId = taskHandleLogEntity.getTaskId();
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if(!taskEntity.isDisplay() || "mobile".equalsIgnoreCase(taskEntity.getEndType())){
            return;
        }
        QuantitySummaryInfo quantitySummaryInfo = null;
        Long ownerId = taskHandleLogEntity.getOwnerId();
        Long assigneeid = taskHandleLogEntity.getAssigneeid();
        QuantitySummary quantitySummary = ActivitiEventType.ENTITY_CREATED == eventType ? QuantitySummary.PLUS : QuantitySummary.MINUS;
        if(ActivitiEventType.ENTITY_CREATED == eventType){
            // In scene task, the owner's transfer item is added directly. Other scenes need a
            // coordinate link of the owner on this task that is marked deleted and has no
            // composite task.
            if("task".equals(taskHandleLogEntity.getScenes())){
                quantitySummaryInfo = wrapQuantitySummary(ownerId,"transfer","transfer",quantitySummary);
            }else{
                //校验是不是协办
                QFilter f1 = new QFilter("taskid", "=", taskId);
                QFilter f2 = new QFilter("userid", "=", ownerId);
                QFilter f3 = new QFilter("type", "=", "coordinate");
                List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{f1,f2,f3},true);
                if(identityLinkEntities != null && !identityLinkEntities.isEmpty()){
                    for(IdentityLinkEntity identityLinkEntity:identityLinkEntities){
                        if(identityLinkEntity.isDeleted() && identityLinkEntity.getCompositeTaskId() == 0){
                            quantitySummaryInfo = wrapQuantitySummary(ownerId,"transfer","transfer",quantitySummary);;
                        }
                    }
                }
            }
        }else{
            //校验assigneeid是否为协办
            QFilter f1 = new QFilter("taskid", "=", taskId);
            // On removal, the owner's transfer item drops only if the assignee has a coordinate
            // link on the task with no composite task.
            QFilter f2 = new QFilter("userid", "=", assigneeid);
            QFilter f3 = new QFilter("type", "=", "coordinate");
            List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{f1,f2,f3});
            if(identityLinkEntities != null && !identityLinkEntities.isEmpty()){
                for(IdentityLinkEntity identityLinkEntity:identityLinkEntities){
                    if(identityLinkEntity.getCompositeTaskId() == 0){
                        quantitySummaryInfo = wrapQuantitySummary(ownerId,"transfer","transfer",quantitySummary);;
                    }
                }
            }
        }
        // Several matching links overwrite the same variable, so one log yields at most one delta.
        if(quantitySummaryInfo != null){
            storeCommandContextQuantitySummaryInfos(quantitySummaryInfo);
        }
    }

    /**
     * Moves the to-handle item when userid, display or compositetaskid change. A link shows a
     * to-handle item when it is displayed and has composite task id 0; old values come from the
     * modify records, or from the current value when no change is recorded. Example: userid
     * changing from u1 to u2, with display true and compositetaskid 0 before and after, gives u1
     * MINUS and u2 PLUS.
     */
    private void gatherInfosByUserId(IdentityLinkEntity identityLinkEntity,TaskEntity taskEntity,Map<String, AttributeModifyRecord> records,List<QuantitySummaryInfo> quantitySummaryInfos){
        boolean newIsDisplay = identityLinkEntity.isDisplay();
        //区分待办人变更过程
        boolean oldIsDisplay;
        if(records.get("display") == null){
            oldIsDisplay = identityLinkEntity.isDisplay();
        }else{
            oldIsDisplay = (Boolean)records.get("display").getOldValue();
        }
        Long newCompositeTaskId = identityLinkEntity.getCompositeTaskId();
        Long oldCompositeTaskId;
        if(records.get("compositetaskid") == null){
            oldCompositeTaskId = identityLinkEntity.getCompositeTaskId();
        }else{
            oldCompositeTaskId = (Long) records.get("compositetaskid").getOldValue();
        }
        if(records.get("userid") == null){//display或compositetaskid发生变更
            Long userId = identityLinkEntity.getUserId();
            // Without a userid change, only a flip of the visible state produces a delta. Example:
            // display going from true to false gives one MINUS, and an unchanged state gives none.
            if(oldIsDisplay && oldCompositeTaskId == 0){
                if(!newIsDisplay || newCompositeTaskId != 0){
                    quantitySummaryInfos.add(wrapTaskQuantitySummary(userId,"tohandle",taskEntity.getBillType(),QuantitySummary.MINUS,taskEntity,identityLinkEntity));
                }
            }else if((!oldIsDisplay || oldCompositeTaskId != 0) && newIsDisplay && newCompositeTaskId == 0){
                quantitySummaryInfos.add(wrapTaskQuantitySummary(userId,"tohandle",taskEntity.getBillType(),QuantitySummary.PLUS,taskEntity,identityLinkEntity));
            }
        }else{//userid变更
            AttributeModifyRecord userIdModifyRecord = records.get("userid");
            Long oldUserId = (Long)userIdModifyRecord.getOldValue();
            if(oldIsDisplay && oldCompositeTaskId == 0){
                quantitySummaryInfos.add(wrapTaskQuantitySummary(oldUserId,"tohandle",taskEntity.getBillType(),QuantitySummary.MINUS,taskEntity,identityLinkEntity));
            }
            //若是代办，且work3.0子任务在未生成之前不生成待办，子任务生成后不再生成普通用户待办。
            Long userId = identityLinkEntity.getUserId();
            if(newIsDisplay && newCompositeTaskId == 0){
                quantitySummaryInfos.add(wrapTaskQuantitySummary(userId,"tohandle",taskEntity.getBillType(),QuantitySummary.PLUS,taskEntity,identityLinkEntity));
            }
        }
    }

    /**
     * Moves the owner's count between three states: transfer (composite task 0, delegate 0),
     * delegate (composite task 0, delegate set) and none (composite task set). With ownerid
     * unchanged, each state change takes one from the old state and adds one to the new. Example:
     * delegate going from 0 to 5 with composite task 0 throughout gives transfer MINUS and
     * delegate PLUS.
     */
    private void gatherInfosByOwnerId(IdentityLinkEntity identityLinkEntity, TaskEntity taskEntity, Map<String, AttributeModifyRecord> records, List<QuantitySummaryInfo> quantitySummaryInfos){
        //区分待办人变更过程
        Long newCompositeTaskId = identityLinkEntity.getCompositeTaskId();
        Long oldCompositeTaskId;
        if(records.get("compositetaskid") == null){
            oldCompositeTaskId = identityLinkEntity.getCompositeTaskId();
        }else{
            oldCompositeTaskId = (Long) records.get("compositetaskid").getOldValue();
        }

        Long newDelegateId = identityLinkEntity.getDelegateId();
        Long oldDeletateId;
        if(records.get("delegateid") == null){
            oldDeletateId = identityLinkEntity.getDelegateId();
        }else{
            oldDeletateId = (Long) records.get("delegateid").getOldValue();
        }

        //若是代办，且work3.0在子任务未生成之前不生成待办，子任务生成后不再生成普通用户待办。
        if(records.get("ownerid") == null){//增量变更，最终owner为ownerid
            Long ownerId = identityLinkEntity.getOwnerId();
            if(WfUtils.isEmpty(ownerId)){
                return;
            }

            if(oldCompositeTaskId == 0){//1.旧onwer未生成子任务
                if(oldDeletateId == 0){//2.旧owner未生成委托流程
                    if(newCompositeTaskId == 0){//3.新owner未生成子任务
                        if(newDelegateId != 0){//4.生成委托流程
                            quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"transfer","transfer",QuantitySummary.MINUS));
                            quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"delegate","delegate",QuantitySummary.PLUS));
                        }
                    }else{//3.生成子任务
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"transfer","transfer",QuantitySummary.MINUS));
                    }
                }else{//2.旧owner生成委托流程
                    if(newCompositeTaskId == 0){//3.新owner未生成子任务
                        if(newDelegateId == 0){//4.委托流程取消
                            quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"transfer","transfer",QuantitySummary.PLUS));
                            quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"delegate","delegate",QuantitySummary.MINUS));
                        }
                    }else{//3.生成子任务
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"delegate","delegate",QuantitySummary.MINUS));
                    }
                }
            }else{//1.旧owner生成子任务
                if(newCompositeTaskId == 0){//2.新owner未生成子任务
                    if(newDelegateId == 0){//3.未生成委托流程
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"transfer","transfer",QuantitySummary.PLUS));
                    }else{
                        quantitySummaryInfos.add(wrapQuantitySummary(ownerId,"delegate","delegate",QuantitySummary.PLUS));
                    }
                }
            }
        }else{//整体变更，最终owner为userid
            // When ownerid changes, the old owner leaves its old state and the new owner enters
            // its new one. An empty id, or a set composite task, on either side skips that side.
            AttributeModifyRecord ownerIdModifyRecord = records.get("ownerid");
            Long oldOwnerId = (Long)ownerIdModifyRecord.getOldValue();
            if(WfUtils.isNotEmpty(oldOwnerId) && oldCompositeTaskId == 0){
                if(oldDeletateId == 0){
                    quantitySummaryInfos.add(wrapQuantitySummary(oldOwnerId,"transfer","transfer",QuantitySummary.MINUS));
                }else{
                    quantitySummaryInfos.add(wrapQuantitySummary(oldOwnerId,"delegate","delegate",QuantitySummary.MINUS));
                }
            }
            Long userId = identityLinkEntity.getOwnerId();
            if(WfUtils.isNotEmpty(userId) && newCompositeTaskId == 0) {
                if(newDelegateId == 0){
                    quantitySummaryInfos.add(wrapQuantitySummary(userId,"transfer","transfer",QuantitySummary.PLUS));
                }else{
                    quantitySummaryInfos.add(wrapQuantitySummary(userId,"delegate","delegate",QuantitySummary.PLUS));
                }
            }
        }

    }

    /**
     * Collects deltas on the current command context and flushes them once, on close, through
     * updateQuantitySummary. Because the close listener is registered only while the shared list
     * is empty, the first call in a context adds it and later calls just append. The listener then
     * sends every delta collected by the time the context closes. A context already marked closed
     * sends the batch straight away, and empty input does nothing.
     */
    @Override
    public void storeCommandContextQuantitySummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos){
        if(quantitySummaryInfos.isEmpty()){
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext.getAttribute("isClose") == null) {
            List<QuantitySummaryInfo> infos = commandContext.getQuantitySummaryInfos();
            if (infos.isEmpty()){
                // The listener must be added before the append below, since an empty list is what
                // marks the first call.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("message-pushQuantitySummary") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        MessageQuantitySummaryServcie messageQuantitySummaryService = MessageServiceUtil.getMessageQuantitySummaryService();
                        List<QuantitySummaryInfo> qsInfos = commandContext.getQuantitySummaryInfos();
                        messageQuantitySummaryService.updateQuantitySummary(qsInfos);
                    }
                });
            }
            infos.addAll(quantitySummaryInfos);
        }else{
            MessageQuantitySummaryServcie messageQuantitySummaryService = MessageServiceUtil.getMessageQuantitySummaryService();
            messageQuantitySummaryService.updateQuantitySummary(quantitySummaryInfos);
        }
    }

    /**
     * Single-delta form of the method above.
     */
    private void storeCommandContextQuantitySummaryInfos(QuantitySummaryInfo quantitySummaryInfo){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        quantitySummaryInfos.add(quantitySummaryInfo);
        storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
    }

    /**
     * Compensation runs only when summaries are in use and asynchronous compensation is enabled in
     * configuration.
     */
    private boolean isCompensationEnable(){
        boolean useQS = !WfConfigurationUtil.diableUseQuantitySummary();
        //开启异步补偿
        boolean canCompensation = WfConfigurationUtil.canAsyncCompensationEnable();
        return canCompensation && useQS;
    }

    private boolean isCompensationOfDelegateAndFile(){
        return WfConfigurationUtil.canCompensationOfDelegateAndFile();
    }


    /**
     * For view operations only, records one compensation entry per task of the user: a key built
     * by wrapAsyncCompensationValue from the TASK type, the bill type, the task id and the
     * direction, mapped to the data types that LocalVariables lists. calculateCompensationData
     * later splits the key on & and reads index 1 as the bill type and index 3 as the count.
     * Errors are logged and swallowed.
     */
    @Override
    public void gatherDiffData(String userId,List<TaskEntity> taskEntities,QuantitySummary summary){
        if(!isCompensationEnable()){
            return;
        }
        try{
            LocalVariables localVariables = LocalVariables.get();
            if(localVariables == null || !localVariables.isViewOperate()){
                //非view接口直接返回
                return;
            }
            Map<String, String> immapping = new HashMap<>();
            Map<String, List<String>> values = new HashMap<>();
            taskEntities.forEach(item -> {
                String value = MsgServiceCacheHelper.wrapAsyncCompensationValue(CompensationType.TASK.getType(),item.getBillType(),item.getId(),summary.getValue());
                values.put(value,new ArrayList<>(localVariables.getCompensationDataTypes()));
                immapping.put(String.valueOf(item.getId()), value);
            });
            List<Long> taskIds = new ArrayList<>(taskEntities.size());
            for(TaskEntity taskEntity:taskEntities){
                taskIds.add(taskEntity.getId());
            }
            //补偿委托和自定义分组
            if(QuantitySummary.MINUS == summary && isCompensationOfDelegateAndFile()){
                // For removals with delegate and folder compensation on, two things extend a
                // task's list. A task where the user owns a displayed participant row with a
                // positive delegate also lists delegate. Each of the user's folder relations on
                // the task adds its rule id.
                QFilter f = new QFilter("taskid", "in", taskIds);
                QFilter f0 = new QFilter("display","=",Character.valueOf('1'));
                DynamicObject[] participants = BusinessDataServiceHelper.load("wf_participant", "taskid,ownerid,delegateid,userid",new QFilter[]{f,f0});
                if(participants != null && participants.length > 0){
                    boolean toHandleDisplay = false;
                    for(DynamicObject participant:participants){
                        if(userId.equals(participant.getString("ownerid")) && participant.getLong("delegateid") > 0){
                            String taskId = participant.getString("taskid");
                            List<String> dataTypes = values.get(immapping.get(taskId));
                            // Each key holds its own copy of the data type list from
                            // LocalVariables, so a change made through one key affects only that
                            // key.
                            dataTypes.add("delegate");
                        }
                        if(userId.equals(participant.getString("userid"))) {
                            toHandleDisplay = true;
                        }
                    }
                    // With a single task and no displayed participant row for the user, tohandle
                    // is dropped from that task's list. Example: one task whose displayed rows all
                    // belong to other users keeps only the remaining data types.
                    if(taskIds.size() == 1 && !toHandleDisplay){
                        //当前用户没有显示的待办时移除“待办”类型
                        String taskId = String.valueOf(taskIds.get(0));
                        List<String> dataTypes = values.get(immapping.get(taskId));
                        dataTypes.remove("tohandle");
                    }
                }
                // Folder relations of the user are looked up across all tasks in one query.
                QFilter f1 = new QFilter("userid", "=", Long.parseLong(userId));
                QFilter f2 = new QFilter("taskid", "in", taskIds);
                QFilter f3 = new QFilter("ruletype", "=", "folder");
                DynamicObject[] customFiles = BusinessDataServiceHelper.load("wf_ruletaskrelation", "taskid,ruleid",new QFilter[]{f1,f2,f3});
                if(customFiles != null && customFiles.length > 0){
                    for(DynamicObject customFile:customFiles){
                        String taskId = customFile.getString("taskid");
                        List<String> dataTypes = values.get(immapping.get(taskId));
                        dataTypes.add(customFile.getString("ruleid"));
                    }
                }
            }
            //userid + billtype + taskid + qt value -> datatypes
            MsgServiceCacheHelper.putMCAsyncOperateCompensation(userId,values);
        }catch (Exception e){
            logger.error(String.format("gatherDiffData has error : %s",WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * During view operations, records compensation entries for msg deltas of the current request's
     * user. Each id record of a msg info gives a MSG key mapped to the LocalVariables data types.
     * Deltas of other users and oversize msg infos are skipped.
     */
    @Override
    public void gatherDiffData(List<QuantitySummaryInfo> quantitySummaryInfos){
        if(!isCompensationEnable()){
            return;
        }
        try{
            LocalVariables localVariables = LocalVariables.get();
            if(localVariables == null || !localVariables.isViewOperate()){
                //非view接口直接返回
                return;
            }
            String currentUserId = RequestContext.get().getUserId();
            Map<String, List<String>> values = new HashMap<>();
            for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                if(!currentUserId.equals(String.valueOf(quantitySummaryInfo.getUserId()))
                        || isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo)){
                    continue;
                }
                String dataType = quantitySummaryInfo.getDataType();
                if("msg".equals(dataType)){
                    List<IdModifyRecord> idModifyRecords = quantitySummaryInfo.getIdModifyRecords();
                    idModifyRecords.forEach(item -> {
                        String value = MsgServiceCacheHelper.wrapAsyncCompensationValue(CompensationType.MSG.getType(),quantitySummaryInfo.getBillType(),item.getId(),item.getQs().getValue());
                        values.put(value,localVariables.getCompensationDataTypes());
                    });
                }
            }
            if(!values.isEmpty()){
                //userid + billtype + msgid + qt value -> datatypes
                MsgServiceCacheHelper.putMCAsyncOperateCompensation(currentUserId, values);
            }
        }catch (Exception e){
            logger.error(String.format("gatherDiffData has error : %s",WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * Removes the compensation entries of applied deltas. For msg and tohandle infos within the
     * size limit, it rebuilds the same keys from the id records and removes them per user; a
     * tohandle removal tagged delegate also removes the key from the owner's entries. Example: u1
     * tohandle/B1 MINUS for task 7, tagged with owner 9, removes the task-7 key from both u1 and
     * 9.
     */
    private void clearDiffData(List<QuantitySummaryInfo> quantitySummaryInfos){
        if(!isCompensationEnable()){
            return;
        }
        if(quantitySummaryInfos == null || quantitySummaryInfos.isEmpty()){
            return;
        }
        try{
            List<Long> taskIds = new ArrayList<>();
            Map<String, List<String>> immapping = new HashMap<>();
            for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                Long userId = quantitySummaryInfo.getUserId();
                String dataType = quantitySummaryInfo.getDataType();
                // Skips infos that are neither msg nor tohandle, and oversize msg infos, whose id
                // records updateQuantitySummary has already cleared.
                if(!"msg".equals(dataType) && !"tohandle".equals(dataType)
                        || isIdModifyRecordBeyondMaxLevel(quantitySummaryInfo)){
                    continue;
                }
                List<IdModifyRecord> idModifyRecords = quantitySummaryInfo.getIdModifyRecords();
                // Keys accumulate per user across infos, so several infos of one user are removed
                // in one call.
                List<String> values = immapping.get(String.valueOf(userId));
                if(values == null){
                    values = new ArrayList<>(idModifyRecords.size());
                }
                CompensationType compensationType = "msg".equals(dataType)?CompensationType.MSG:CompensationType.TASK;
                for(IdModifyRecord idModifyRecord:idModifyRecords){
                    taskIds.add(idModifyRecord.getId());
                    String value = MsgServiceCacheHelper.wrapAsyncCompensationValue(compensationType.getType(),quantitySummaryInfo.getBillType(),idModifyRecord.getId(),idModifyRecord.getQs().getValue());
                    values.add(value);
                    Map<String,String> params = idModifyRecord.getParams();
                    String taskType = params.get(TASKTYPE);
                    //委托待办减少时，同时从委托人的补偿数据中删除
                    if(QuantitySummary.MINUS == idModifyRecord.getQs() && "delegate".equals(taskType)){
                        String ownerId = params.get("ownerId");
                        List<String> ownerValues = immapping.get(ownerId);
                        if(ownerValues == null){
                            ownerValues = new ArrayList<>(idModifyRecords.size());
                            ownerValues.add(value);
                            immapping.put(ownerId,ownerValues);
                        }else{
                            ownerValues.add(value);
                        }
                    }
                }
                immapping.put(String.valueOf(userId),values);
            }
            //按用户移除补偿数据
            if(!immapping.isEmpty()){
                Set<String> userIds = immapping.keySet();
                userIds.forEach(userId -> {
                    List<String> values = immapping.get(userId);
                    if(!values.isEmpty()){
                        MsgServiceCacheHelper.removeMCAsyncOperateCompensation(userId,values);
                    }
                });
            }
        }catch (Exception e){
            logger.error(String.format("clearDiffData has error : %s",WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * Turns a user's stored compensation entries back into deltas. A MSG key gives a msg info with
     * its count. A TASK key gives one info per listed data type: tohandle and delegate take the
     * count, handled and transfer take its negation, and any other entry becomes a custom bill
     * type. Example: bill type B1, count -1 and types [tohandle, handled] give tohandle/B1 -1 and
     * handled/B1 1; on an error, whatever was built so far is returned.
     */
    @Override
    public List<QuantitySummaryInfo> calculateCompensationData(Long userId){
        if(!isCompensationEnable()){
            return new ArrayList<>();
        }
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        try{
            JSONObject compensationDatas = MsgServiceCacheHelper.getMCAsyncOperateCompensation(String.valueOf(userId));
            if(compensationDatas == null){
                return quantitySummaryInfos;
            }
            Set<String> values = compensationDatas.keySet();
            for(String value:values){
                String dataTypes = compensationDatas.getString(value);
                // Index 1 of the &-split key is the bill type, and index 3 is the signed count.
                String[] data = value.split("&");
                String billType = data[1];
                int count = Integer.parseInt(data[3]);
                if(value.startsWith(CompensationType.MSG.getType())){
                    quantitySummaryInfos.add(new QuantitySummaryInfo(userId,"msg",billType,count));
                }else if(value.startsWith(CompensationType.TASK.getType())){
                    // The stored value is the list of data types in JSON array form.
                    JSONArray dataTypeArray = JSONArray.parseArray(dataTypes);
                    for(int i=0; i<dataTypeArray.size();i++){
                        String dataType = dataTypeArray.getString(i);
                        if(dataType.equals("tohandle")){
                            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "tohandle",billType,count));
                        }else if(dataType.equals("handled")){
                            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "handled",billType,-count));
                        }else if(dataType.equals("transfer")){
                            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "transfer","transfer",-count));
                        }else if(dataType.equals("delegate")){
                            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "delegate","delegate",count));
                        }else{
                            quantitySummaryInfos.add(new QuantitySummaryInfo(userId, "custom",dataType,count));
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.error(String.format("calcateCompensationData has error : %s",WfUtils.getExceptionStacktrace(e)));
        }
        return quantitySummaryInfos;
    }

    /**
     * Reads counts for many users, mapping each to a result that holds the rebuild flag and the
     * list. With summaries disabled, every user comes from business data. Otherwise cache hits are
     * used, misses are loaded from the table in one query and pushed to the cache, and with
     * canCorrectQSInfos the users still missing are rebuilt from business data and written to the
     * table and the cache. A user with no data in any consulted source is absent from the result.
     */
    @Override
    public Map<Long, Map<String, Object>> getMsgQuantitySummaryByUserIds(List<Long> userIds, boolean canCorrectQSInfos){
        Map<Long, Map<String, Object>> result = new HashMap<>();

        if(WfConfigurationUtil.diableUseQuantitySummary()){
            Map<Long,List<QuantitySummaryInfo>> correctQSInfos = getQSInfosFromBizDataByUserIds(userIds);
            Set<Map.Entry<Long, List<QuantitySummaryInfo>>> correctEntries = correctQSInfos.entrySet();
            for(Map.Entry<Long, List<QuantitySummaryInfo>> correctEntry:correctEntries){
                Map<String,Object> userResult = new HashMap<>();
                userResult.put(ISCORRECTFROMBIZDB,true);
                userResult.put(QUANTITYSUMMARYINFOS,correctEntry.getValue());
                result.put(correctEntry.getKey(),userResult);
            }
        }else{
            //先从缓存中获取，缓存中没有的从表中获取
            logger.debug(String.format("begine get user qsinfos[%s]",RequestContext.get().getTraceId()));
            List<Long> notHitUserIds = new ArrayList<>();
            for(Long userId:userIds){
                JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
                if(qsCacheData != null){
                    JSONArray qsCacheDatas = new JSONArray();
                    qsCacheDatas.add(qsCacheData);
                    List<QuantitySummaryInfo> qsInfos = cache2DBConverter(qsCacheDatas);
                    Map<String,Object> userResult = new HashMap<>();
                    userResult.put(ISCORRECTFROMBIZDB,false);
                    userResult.put(QUANTITYSUMMARYINFOS,qsInfos);
                    result.put(userId,userResult);
                }else{
                    notHitUserIds.add(userId);
                }
            }
            //缓存不命中从表中查询
            if(!notHitUserIds.isEmpty()){
                QFilter[] filters = {new QFilter("userid", "in", notHitUserIds)};
                List<QuantitySummaryInfo> quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
                if(!quantitySummaryInfos.isEmpty()){
                    JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
                    MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
                    for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
                        Long userId = quantitySummaryInfo.getUserId();
                        // A user found in the table is no longer a miss, so only users without
                        // rows reach the rebuild below.
                        notHitUserIds.remove(userId);
                        // Rows of the same user are gathered into one list as the loop meets them.
                        if(result.containsKey(userId)){
                            Map<String,Object> userResult = result.get(userId);
                            List<QuantitySummaryInfo> qsInfos = (List<QuantitySummaryInfo>)userResult.get(QUANTITYSUMMARYINFOS);
                            qsInfos.add(quantitySummaryInfo);
                        }else{
                            List<QuantitySummaryInfo> qsInfos = new ArrayList<>();
                            qsInfos.add(quantitySummaryInfo);
                            Map<String,Object> userResult = new HashMap<>();
                            userResult.put(ISCORRECTFROMBIZDB,false);
                            userResult.put(QUANTITYSUMMARYINFOS,qsInfos);
                            result.put(userId,userResult);
                        }
                    }
                }
            }
            //同步修正表中用户
            if(canCorrectQSInfos && !notHitUserIds.isEmpty()){//需要修正表中的的qsinfos
                Map<Long,List<QuantitySummaryInfo>> correctQSInfos = getQSInfosFromBizDataByUserIds(notHitUserIds);
                List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
                Set<Map.Entry<Long, List<QuantitySummaryInfo>>> entries = correctQSInfos.entrySet();
                for(Map.Entry<Long, List<QuantitySummaryInfo>> entry:entries){
                    Map<String,Object> userResult = new HashMap<>();
                    userResult.put(ISCORRECTFROMBIZDB,true);
                    userResult.put(QUANTITYSUMMARYINFOS,entry.getValue());
                    result.put(entry.getKey(),userResult);
                    quantitySummaryInfos.addAll(entry.getValue());
                }
                //回写更新
                updateQuantitySummaryDB(quantitySummaryInfos,Boolean.FALSE);
                JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
                MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
            }
        }
        logger.debug(String.format("end get user qsinfos[%s]",RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * Rebuilds one user and also refreshes that user's cache object.
     */
    @Override
    public void correctQuantitySummaryFromBizData(Long userId) {
        correctQuantitySummaryFromBizData(userId,true);
    }

    /**
     * Rebuilds many users in one pass and replaces their table rows and cache objects, without
     * returning a comparison. A user whose rebuild yields no rows adds no id to the delete, so
     * that user's stored rows are left as they are.
     */
    @Override
    public void correctQuantitySummaryFromBizDataNoRecoredResult(List<Long> userIds) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userIds,quantitySummaryInfos);
        updateQuantitySummaryDB(quantitySummaryInfos,Boolean.FALSE);
        JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
        logger.debug(String.format("correct users qsInfos ok[%s]",RequestContext.get().getTraceId()));
    }

    /**
     * Rebuilds counts for the given users and reports, per user, the counts before and after plus
     * a comparison string; duplicates are removed first. Before-counts come from the cache or the
     * table with no rebuild, and after-counts come from business data. Only users whose comparison
     * is non-empty have rows written and stay in uIds for the badge refresh. Null or empty input
     * returns null.
     */
    @Override
    public Map<Long, Map<String, Object>> correctQuantitySummaryFromBizData(List<Long> userIds) {
        if(userIds == null || userIds.isEmpty()){
            return null;
        }
        Map<Long, Map<String, Object>> correctResult = new HashMap<>();

        //去重后的用户列表
        List<Long> uIds = userIds.stream().distinct().collect(Collectors.toList());

        try{
            //计算用户修正前的qsinfo数据
            Map<Long, Map<String, Object>> userQSInfos = getMsgQuantitySummaryByUserIds(uIds,false);
            Set<Map.Entry<Long, Map<String, Object>>> entries = userQSInfos.entrySet();
            for(Map.Entry<Long, Map<String, Object>> entry:entries){
                List<QuantitySummaryInfo> beforeCorrectQSInfos = (List<QuantitySummaryInfo>)entry.getValue().get(QUANTITYSUMMARYINFOS);
                if(beforeCorrectQSInfos == null || beforeCorrectQSInfos.isEmpty()){
                    continue;
                }
                Map<String, Object> qsInfoData = new HashMap<>();
                qsInfoData.put("beforeCorrectQSInfos",beforeCorrectQSInfos);
                correctResult.put(entry.getKey(),qsInfoData);
            }

            //计算修正用户的qsinfos数据
            Map<Long,List<QuantitySummaryInfo>> correctQSInfos = getQSInfosFromBizDataByUserIds(uIds);
            Set<Map.Entry<Long, List<QuantitySummaryInfo>>> correctEntries = correctQSInfos.entrySet();
            for(Map.Entry<Long, List<QuantitySummaryInfo>> correctEntry:correctEntries){
                Long userId = correctEntry.getKey();
                List<QuantitySummaryInfo> afterCorrecrQSInfos = correctEntry.getValue();
                Map<String,Object> qsInfoData = null;
                if(correctResult.containsKey(userId)){
                    qsInfoData = correctResult.get(userId);
                    qsInfoData.put("afterCorrectQSInfos",afterCorrecrQSInfos);
                }else{
                    qsInfoData = new HashMap<>();
                    // A user with nothing stored before gets the after list as both values.
                    // compareCorrectQSInfos treats an identical list as the noCacheAndDB case, so
                    // this user still counts as changed.
                    qsInfoData.put("beforeCorrectQSInfos",afterCorrecrQSInfos);
                    qsInfoData.put("afterCorrectQSInfos",afterCorrecrQSInfos);
                    correctResult.put(userId,qsInfoData);
                }
            }

            //计算用户qsinfos的变化
            List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
            Set<Map.Entry<Long, Map<String, Object>>> entries1 = correctResult.entrySet();
            for(Map.Entry<Long, Map<String, Object>> entry:entries1){
                Map<String, Object> v = entry.getValue();
                List<QuantitySummaryInfo> beforeCorrectQSInfos = (List<QuantitySummaryInfo>)v.get("beforeCorrectQSInfos");
                List<QuantitySummaryInfo> afterCorrectQSInfos = (List<QuantitySummaryInfo>)v.get("afterCorrectQSInfos");
                // A user with stored counts but none in business data is compared against an empty
                // list. Every stored entry is then reported as before-only, and nothing is added
                // to the rows to write.
                if(afterCorrectQSInfos == null){
                    afterCorrectQSInfos = new ArrayList<>();
                }
                Map<String, String> compare = compareCorrectQSInfos(beforeCorrectQSInfos, afterCorrectQSInfos);
                if(compare != null && !compare.isEmpty()){
                    //record result, update cache and db
                    quantitySummaryInfos.addAll(afterCorrectQSInfos);
                    v.put("correctCompareResult",compare.toString());
                }else{
                    //record no qsinfos change,result remove user
                    uIds.remove(entry.getKey());
                    // With the user removed from uIds just above, only changed users get a badge
                    // refresh.
                    v.put("correctCompareResult","qsInfoSame");
                }
            }
            logger.debug(String.format("calculate compare users qsInfos ok[%s]",RequestContext.get().getTraceId()));

            //replace qsinfos
            updateQuantitySummaryDB(quantitySummaryInfos,Boolean.FALSE);
            JSONArray quantitySummaryCacheDatas = db2CacheConverter(quantitySummaryInfos);
            MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(quantitySummaryCacheDatas);
            logger.debug(String.format("correct users qsInfos ok[%s]",RequestContext.get().getTraceId()));
        }catch (Exception e){
            logger.error(String.format("correctQuantitySummaryFromBizData has exception: %s",WfUtils.getExceptionStacktrace(e)));
        }

        //update user avatarbadge
        if(!uIds.isEmpty()){
            // Runs even after a failure above, for whichever users remain in uIds.
            updateUserAvatarBadge(new HashSet<>(uIds));
        }

        return correctResult;
    }

    /**
     * Rebuilds all listed users in one call and groups the rows by user; users without rows are
     * absent from the map.
     */
    private Map<Long,List<QuantitySummaryInfo>> getQSInfosFromBizDataByUserIds(List<Long> userIds){
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userIds, quantitySummaryInfos);
        logger.debug(String.format("calculate users qsInfos from db over![%s]",RequestContext.get().getTraceId()));
        Map<Long,List<QuantitySummaryInfo>> userQSInfos = new HashMap<>();
        if(quantitySummaryInfos.isEmpty()){
            return userQSInfos;
        }
        for(QuantitySummaryInfo quantitySummaryInfo:quantitySummaryInfos){
            Long userId = quantitySummaryInfo.getUserId();
            if(userQSInfos.containsKey(userId)){
                List<QuantitySummaryInfo> qsInfos = userQSInfos.get(userId);
                qsInfos.add(quantitySummaryInfo);
            }else{
                List<QuantitySummaryInfo> qsInfos = new ArrayList<>();
                qsInfos.add(quantitySummaryInfo);
                userQSInfos.put(userId,qsInfos);
            }
        }
        return userQSInfos;
    }

    /**
     * Compares two lists by data type and bill type; an empty map means they are equal. A null
     * list, or both arguments being the same list, gives the noCacheAndDB marker. Copies are used,
     * so the caller's lists are untouched. Example: before tohandle/B1 3, msg/M 1 and after
     * tohandle/B1 2, handled/B2 4 give tohandle-B1 before[3]-after[2], handled-B2 after[4] and
     * msg-M before[1].
     */
    private Map<String,String> compareCorrectQSInfos(List<QuantitySummaryInfo> beforeCorrectQSInfos, List<QuantitySummaryInfo> afterCorrectQSInfos){
        Map<String, String> compareResult = new HashMap<>();
        if(beforeCorrectQSInfos == null || afterCorrectQSInfos == null || beforeCorrectQSInfos == afterCorrectQSInfos){
            compareResult.put("noCacheAndDB","true");
        }else{
            List<QuantitySummaryInfo> beforeQSInfos = new ArrayList<>(beforeCorrectQSInfos);
            List<QuantitySummaryInfo> afterQSInfos = new ArrayList<>(afterCorrectQSInfos);
            try{
                for(QuantitySummaryInfo afterQSInfo:afterQSInfos){
                    String dataType = afterQSInfo.getDataType();
                    String billType = afterQSInfo.getBillType();
                    int quantitysum = afterQSInfo.getQuantitysum();
                    boolean isfindCompareData = false;
                    Iterator<QuantitySummaryInfo> iterator = beforeQSInfos.iterator();
                    while (iterator.hasNext()){
                        QuantitySummaryInfo beforeQSInfo = iterator.next();
                        if(dataType.equals(beforeQSInfo.getDataType()) && billType.equals(beforeQSInfo.getBillType())){
                            int beforeSum = beforeQSInfo.getQuantitysum();
                            if(quantitysum != beforeSum){
                                compareResult.put(dataType+"-"+billType,"before["+beforeSum+"]-after["+quantitysum+"]");
                            }
                            // A matched before entry is removed, so it is not matched again and is
                            // not reported as before-only.
                            iterator.remove();
                            isfindCompareData = true;
                            break;
                        }
                    }
                    if(!isfindCompareData){
                        compareResult.put(dataType+"-"+billType,"after["+quantitysum+"]");
                    }
                }
                if(!beforeQSInfos.isEmpty()){
                    for(QuantitySummaryInfo beforeQSInfo : beforeQSInfos){
                        String v = "before["+beforeQSInfo.getQuantitysum()+"]";
                        compareResult.put(beforeQSInfo.getDataType()+"-"+beforeQSInfo.getBillType(),v);
                    }
                }
            }catch (Exception e){
                logger.error(String.format("compareCorrectQSInfos has Exception: %s",WfUtils.getExceptionStacktrace(e)));
                // The error marker makes the map non-empty, so the user is treated as changed.
                compareResult.put("errorInfo",RequestContext.get().getTraceId());
            }
        }

        return compareResult;
    }

    /**
     * Item-key variant of getMsgQuantitySummary that updates the cache on a miss.
     */
    @Override
    public List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId,String scene,List<String> itemKey) {
        Map<String, Object> qsMapInfos = getMsgQuantitySummaryByItemKey(userId,Boolean.TRUE,scene,itemKey);
        return (List<QuantitySummaryInfo>)qsMapInfos.get(QUANTITYSUMMARYINFOS);
    }

    /**
     * Follows the same cache, table and rebuild order as getMsgQuantitySummary. With summaries
     * disabled, however, it reads business data by scene and item keys, and no badge filter
     * applies.
     */
    private Map<String, Object> getMsgQuantitySummaryByItemKey(Long userId,Boolean updateCache,String scene,List<String> itemKey){
        Map<String, Object> result = new HashMap<>();
        boolean isCorrectFormBizDB = Boolean.FALSE;
        List<QuantitySummaryInfo> quantitySummaryInfos = null;
        if(WfConfigurationUtil.diableUseQuantitySummary()){
            if(WfUtils.isNotEmpty(scene)){
                quantitySummaryInfos = new ArrayList<>();
                MessageQuantitySummaryCorrectUtils.getMessageQuantitySummaryByItemKey(userId,scene,quantitySummaryInfos,itemKey);
            }else{
                quantitySummaryInfos = MessageQuantitySummaryCorrectUtils.getQTYSummaryFromBizDataByItemKey(userId,itemKey);
            }
            isCorrectFormBizDB = Boolean.TRUE;
            logger.debug(String.format("MessageQuantitySummaryServcieImpl_getqs_%s",userId));
        }else{
            JSONObject qsCacheData = MessageQuantitySummaryCacheUtils.getQuantitySummaryCacheData(userId);
            if(qsCacheData != null){
                JSONArray qsCacheDatas = new JSONArray();
                qsCacheDatas.add(qsCacheData);
                quantitySummaryInfos = cache2DBConverter(qsCacheDatas);
            }else{
                QFilter[] filters = {new QFilter("userid", "=", userId)};
                quantitySummaryInfos = getQuantitySummaryDataFromQst(filters);
                if(!quantitySummaryInfos.isEmpty()){
                    if (updateCache) {
                        //update cache
                        JSONArray qsCacheDatas = db2CacheConverter(quantitySummaryInfos);
                        MessageQuantitySummaryCacheUtils.pushQuantitySummaryCache(qsCacheDatas);
                    }
                }else{
                    //修正表中脏数据
                    quantitySummaryInfos = correctQuantitySummaryFromBizData(userId,updateCache);
                    isCorrectFormBizDB = Boolean.TRUE;
                }
            }

            String traceId = RequestContext.get().getTraceId();
            logger.debug(String.format("msgqs_traceLog_%s, traceId: %s, qsValue: %s, isCorrectFormBizDB: %s",userId,traceId,"",isCorrectFormBizDB));
        }
        result.put(ISCORRECTFROMBIZDB,isCorrectFormBizDB);
        result.put(QUANTITYSUMMARYINFOS,quantitySummaryInfos);
        return result;
    }

}
