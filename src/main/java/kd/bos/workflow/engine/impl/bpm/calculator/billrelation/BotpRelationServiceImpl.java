/*
 * Resolves BOTP bill links for the workflow engine in three ways: the direct source bills of
 * target bills, the direct target bills of source bills, and pushing source bills into new target
 * bills that are saved and optionally submitted and audited. Link lookups go through
 * BFTrackerServiceHelper and convert metadata and return maps from entity number to sets of string
 * pks. The source lookup picks one of two strategies from a config-center setting. The older
 * strategy filters the tracker's source list by the source ids found in the bill's own link-entity
 * rows. Conversion uses ConvertServiceHelper.push and runs each follow-up operation through
 * doOperation, which throws unless every id succeeds.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * botp关联关系的默认实现
 */
public class BotpRelationServiceImpl implements IRelationService {
    protected static Log logger = LogFactory.getLog(BotpRelationServiceImpl.class);

    /**
     * 通过botp获取直接源单。
     * 配置项 workflow.engine.GetBotpSrcType 为空或为 new 时通过直接关联行查询，否则走旧的查询逻辑。
     */
    @Override
    public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tPks, Map<String, Object> extraParams) {
        // Null or empty pks return an empty map before any tracker or config call.
        if(tPks == null || tPks.isEmpty()) {
            logger.debug(String.format("targetEntity[%s] do not have pks.", targetEntityNumber));
            return new HashMap<>();
        }
        // Pks must be numeric text, because Long.valueOf throws NumberFormatException otherwise.
        Long[] targetPks = new Long[tPks.size()];
        for(int i = 0; i < tPks.size(); i++){
            targetPks[i] = Long.valueOf(tPks.get(i));
        }
        Map<String, Set<String>> directSrcBills = new HashMap<>();
        String way = (String) WfConfigurationUtil.getConfigCenterVal("workflow.engine.GetBotpSrcType");
        if(way == null || "new".equalsIgnoreCase(way)) {
            OperateOption op = OperateOption.create();
            // This variable is set on the tracker call so that only directly linked rows come
            // back.
            op.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRow> bfRows = BFTrackerServiceHelper.loadSourceRowIds(targetEntityNumber, targetPks, op);
            if(bfRows == null || bfRows.isEmpty()){
                logger.debug(String.format("targetEntity[%s] do not have sourcebill bfRows.", targetEntityNumber));
                return directSrcBills;
            }
            // Caches main table id to entity number, so each table definition is loaded once per
            // call even when many rows share it.
            Map<Long, String> entityNums = new HashMap<>();
            for(BFRow row : bfRows){
                if(row.getSId() == null|| row.getSId().getMainTableId() == null){
                    continue;
                }

                Long mTblId = row.getSId().getMainTableId();
                if(WfUtils.isEmpty(mTblId)){
                    continue;
                }
                // A table id whose definition is missing or has no entity number is not cached. It
                // is reloaded for each such row, and the row is skipped.
                if (entityNums.get(mTblId) == null) {
                    TableDefine def = ConvertMetaServiceHelper.loadTableDefine(mTblId);
                    if(def != null && WfUtils.isNotEmpty(def.getEntityNumber()))
                        entityNums.put(mTblId, def.getEntityNumber());
                };
                String entityNum = entityNums.get(mTblId);
                if(WfUtils.isEmpty(entityNum)){
                    continue;
                }
                // A row with an empty source bill id still records its entity, so an entity can
                // map to an empty set. For example, rows (table T to entity A, bill 7) and (T, no
                // bill) give {A:{"7"}}, and the second row only re-puts the same set; with the
                // second row alone the result would be {A:{}}.
                Set<String> set = directSrcBills.get(entityNum);
                if(set == null){
                    set = new HashSet<String>();
                }
                //源单主键为空的行不记录
                if(WfUtils.isNotEmpty(row.getSId().getBillId()))
                    set.add(String.valueOf(row.getSId().getBillId()));
                directSrcBills.put(entityNum, set);
            }
            logger.debug(String.format("targetEntity[%s] sourcebill [%s].", targetEntityNumber, WfUtils.mapToString(directSrcBills)));
            return directSrcBills;
        }
        //旧的查询逻辑
        Set<String> srcIds = getDirectSourceBillIds(targetEntityNumber, tPks);
        // With no source ids from the link rows nothing can match, so the tracker is not queried.
        if(srcIds.isEmpty()){
            return new HashMap<>();
        }
        // The tracker's list is filtered so that only pks seen in the bill's link rows stay. For
        // example, allSources {A:[1,2]} with srcIds {"1"} gives {A:{"1"}}. Matching is by pk
        // alone, so a pk that appears under two entities is kept under both.
        Map<String, HashSet<Long>> allSources = BFTrackerServiceHelper.findSourceBills(targetEntityNumber, targetPks);

        for (Map.Entry<String, HashSet<Long>> entry : allSources.entrySet()) {
            HashSet<Long> sourcePks = entry.getValue();
            String sourceEntityNumber = entry.getKey();
            for(Long pk : sourcePks){
                String spk = String.valueOf(pk);
                if( srcIds.contains(spk)) {
                    Set<String> spkSet = directSrcBills.get(sourceEntityNumber);
                    if(spkSet == null){
                        spkSet = new HashSet<>(16);
                        directSrcBills.put(sourceEntityNumber, spkSet);
                    }
                    spkSet.add(spk);
                }
            }
        }
        return directSrcBills;
    }

    /**
     * 从单据关联实体的 _sbillid 字段获取源单主键
     * @param entityNumber 表单实体编号
     * @param billIds 表单主键
     * @return 源单主键
     */
    private Set<String> getDirectSourceBillIds(String entityNumber, List<String> billIds){
        Set<String> srcIds = new HashSet<>(1);
        // Each item of the link set names a link entity whose rows carry the source bill id in a
        // field named after the link entity key followed by _sbillid.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);
        for (String billId : billIds) {
            // A bill that cannot be loaded is skipped rather than failing the lookup.
            DynamicObject entity = WfUtils.findBusinessObject(billId, entityNumber);
            if (entity == null) {
                continue;
            }
            ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
            MainEntityType entityType = null;
            IDataEntityType dataEntityType = entity.getDataEntityType();
            // Uses the loaded object's own type when it is a main entity type, and otherwise the
            // cached type for entityNumber, so that Parse can index its entry rows by key.
            if (dataEntityType instanceof MainEntityType) {
                entityType = (MainEntityType) dataEntityType;
            } else {
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            }
            dataEntitySet.Parse(new DynamicObject[] { entity }, entityType);
            for (LinkSetItemElement itemElement : linkSet.getItems()) {
                ExtendedDataEntity[] linkRows = dataEntitySet.FindByEntityKey(itemElement.getLinkEntityKey());
                if (linkRows != null) {
                    for (ExtendedDataEntity linkRow : linkRows) {
                        Object srcId = linkRow.getValue(itemElement.getLinkEntityKey() + "_sbillid");
                        // Ids from every link row of every bill are pooled without their entity,
                        // and a null value is added as the text "null".
                        srcIds.add(String.valueOf(srcId));
                    }
                }
            }
        }
        return srcIds;
    }

    /**
     * 获取直接目标单据
     * @param srcEntityNunber 源单实体编号
     * @param spks            源单pk集合
     * @param extraParams  参数（暂未用）
     * @return Map<目标单实体编号, Set<目标单pk>>
     */
    public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spks, Map<String, Object> extraParams) {
        Map<String, Set<String>> targetBills = new HashMap<>(16);
        // spks must be non-null numeric text; an empty list sends an empty array to the tracker.
        Long[] sourcePks = new Long[spks.size()];
        for(int i = 0; i < spks.size(); i++){
            sourcePks[i]  = Long.valueOf(spks.get(i));
        }
        Map<String, HashSet<Long>> queryTargetBills = BFTrackerServiceHelper.findTargetBills(srcEntityNunber, sourcePks);
        if (queryTargetBills == null || queryTargetBills.isEmpty()) {
            return targetBills;
        }
        // Turns the tracker's Long pks into strings, with one set per target entity.
        for (Map.Entry<String, HashSet<Long>> entry : queryTargetBills.entrySet()) {
            String entityNumber = entry.getKey();
            Set<String> tbills = targetBills.get(entityNumber);
            if (tbills == null) {
                tbills = new HashSet<>();
                targetBills.put(entityNumber, tbills);
            }
            for(Long pk : entry.getValue()){
                tbills.add(String.valueOf(pk));
            }
        }
        return targetBills;
    }

    /**
     * 根据传入的源单数据生成目标单，并且进行操作
     *
     * @param srcEntity         源单实体编号
     * @param targetEntity      目标单实体编号
     * @param srcPks            源单pks
     * @param afterOperation    后续操作
     * @param extraParams       参数（没有用到）
     * @return 目标单Pks
     */
    @Override
    public List<String> convert(String srcEntity, String targetEntity, List<String> srcPks, String afterOperation, Map<String, Object> extraParams) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        // The push runs with rights assumed and auto-save on; extraParams is not read.
        pushArgs.setHasRight(true);
        pushArgs.setAutoSave(true);
        List<ListSelectedRow> rows = new ArrayList<>(srcPks.size());
        // Selected rows must carry the source entity's pk type: a Long for a LongProp key, and the
        // raw string otherwise.
        boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntity)
                .getPrimaryKey() instanceof LongProp;
        for (String obj : srcPks) {
            ListSelectedRow row;
            if (isLongPk) {
                row = new ListSelectedRow(Long.valueOf(obj), true);

            } else {
                row = new ListSelectedRow(obj, true);
            }
            rows.add(row);
        }
        pushArgs.setSelectedRows(rows);

        ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
        // Loads the generated target objects and fills their reference data through
        // BusinessDataReader.
        List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider()
        {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType)
            {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType, true);
        if (!targetBillObjList.isEmpty()) {
            DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
            String entityNumber = targetBillObjs[0].getDataEntityType().getName();
            Operations targetOperations = EntityMetadataCache.getDataEntityOperations(convResult.getTargetEntityNumber());
            String opKey = afterOperation;
            // Save always runs first. Submit follows only when afterOperation is submit or audit
            // and the save returned success pks. Audit follows only when it is audit and the
            // submit returned success pks. Each later step works on the previous step's success
            // ids, and any other afterOperation stops after save.
            OperationResult opRet = doOperation(entityNumber, targetBillObjs, targetOperations.getSave());
            boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);
            if (!isSubmit || opRet == null || !WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
            } else {
                opRet = doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getSubmit());
                boolean isAudit = "audit".equalsIgnoreCase(opKey);
                if (!isAudit || opRet == null || !WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
                } else {
                    doOperation(entityNumber, opRet.getSuccessPkIds().toArray(), targetOperations.getAudit());
                }
            }
            // Returns the pks of all loaded target objects, taken from the objects themselves
            // rather than from the operation results.
            List<String> ret = new ArrayList<>(targetBillObjList.size());
            for(DynamicObject obj : targetBillObjList){
                ret.add(String.valueOf(obj.getPkValue()));
            }
            return ret;
        }
        // No target object was loaded, so the push message is reported as a business error.
        throw new KDBizException(WFErrorCode.billCalculateError(),
                String.format(ResManager.loadKDString("单据BOTP转化失败，原因：%s。", "BotpBillCalculator_4", "bos-wf-engine", new Object[0]),
                        convResult.getMessage()));
    }

    private OperationResult doOperation(String entityNumber, Object[] ids, String opKey) {
        // These options are applied to every save, submit and audit call made here.
        OperateOption options = OperateOption.create();
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("mutex_ignoremodify", "true");
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));

        OperationResult ret = WfCommonUtil.executeOperate(opKey, entityNumber, ids, options);
        // Returns normally only when the result is null or every id succeeded. Otherwise all error
        // and validation messages are joined one per line as title:message and thrown with the
        // operation result attached.
        if ((ret == null) || (ids.length == ret.getSuccessPkIds().size())) {
            return ret;
        }
        StringBuilder ssb = new StringBuilder();
        List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
        if ((errs != null) && (!errs.isEmpty())) {
            for (IOperateInfo info : errs) {
                ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
            }
        }
        WFBizOperationException bizErr = new WFBizOperationException(
                null
                , WFErrorCode.businessBizOperationError(),
                ssb.toString());
        bizErr.setOperationResult(ret);
        throw bizErr;
    }
}
