/*
 * Stores and queries rows of the bpm_execonversion entity. Each row links a source bill (business
 * key, entity number, parent execution) to a target bill and is tagged with process instance,
 * activity and trace code. recordExeConversionEntity inserts one row per source execution. The
 * other lookups filter these rows by process instance, target bill, activity or trace number.
 * getSourceBusinesskeys combines the BPMN model with the stored rows: it takes the nodes from the
 * current node back toward the source node, then follows target-to-source links round by round
 * until it reaches the node next to the source.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ExecutionConversionProcInstMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ExeConversionEntityManagerImpl extends AbstractEntityManager<ExeConversionEntity> implements ExeConversionEntityManager {

    /**
     * Used only by the activity lookup, which passes it to getList together with a parameter map
     * that holds nothing but procinstid.
     */
    protected CachedEntityMatcher<ExeConversionEntity> procInstEntityMatcher = new ExecutionConversionProcInstMatcher();

    public ExeConversionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExeConversionEntity> getManagedEntityClass() {
        return ExeConversionEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Default column list for this entity; the key-collecting queries below pass their own
        // shorter field lists instead.
        return "srcexecutionid,srcbusinesskey,srcentitynumber,procinstid,activityid,bizcode,type,tagexecutionid,tagbusinesskey,tagentitynumber,createdate,modifydate";
    }

    @Override
    public String getEntityName() {
        return "bpm_execonversion";
    }

    @Override
    public List<ExeConversionEntity> recordExeConversionEntity(Collection<ExecutionEntity> originalExecutions,
        ExecutionEntity targetBillExe, String convertType) {
        List<ExeConversionEntity> exeConversions = new ArrayList<>(originalExecutions.size());
        // Inserts one row per source execution, immediately and in input order; an empty
        // collection inserts nothing and returns an empty list.
        for (ExecutionEntity srcExecuteExe : originalExecutions) {
            ExeConversionEntity ret = create();

            // 记录源业务主键
            ret.setSrcBusinesskey(srcExecuteExe.getBusinessKey());
            ret.setProcinstId(srcExecuteExe.getProcessInstanceId());
            ret.setSrcEntityNumber(srcExecuteExe.getEntityNumber());
            // Stores the source execution's parent id, not its own id.
            ret.setSrcExecutionId(srcExecuteExe.getParentId());
            // The activity is taken from the target bill's execution, so lookups by activity match
            // the node that execution is currently at.
            ret.setActivityId(targetBillExe.getCurrentActivityId());
            // 记录目标单据
            ret.setTagBusinesskey(targetBillExe.getBusinessKey());
            ret.setTagEntityNumber(targetBillExe.getEntityNumber());
            // 记录业务轨迹编号
            ret.setBizCode(srcExecuteExe.getBizTraceNo());
            insert(ret);
            exeConversions.add(ret);
        }
        return exeConversions;
    }

    /**
     * Loads this process instance's rows whose activity id is in activityIds, by sending both
     * filters and a procinstid-only parameter map to getList.
     */
    private List<ExeConversionEntity> findExecutionConversionByProcInstAndActivityIdsIn(List<String> activityIds,
        Long procinstId) {
        EntityQueryBuilder<ExeConversionEntity> eb =
            createQueryBuilder().addFilter("procinstid", procinstId).addFilter("activityid", "in", activityIds);
        Map<String, Object> map = new HashMap<>();
        map.put("procinstid", procinstId);
        List<ExeConversionEntity> ret = getList(eb, procInstEntityMatcher, map, true);
        // The matcher parameters name only the process instance, so rows for other activities are
        // removed here in memory to keep the activity condition.
        Iterator<ExeConversionEntity> iter = ret.iterator();
        while (iter.hasNext()) {
            ExeConversionEntity tmp = iter.next();
            if (!activityIds.contains(tmp.getActivityId())) {
                iter.remove();
            }
        }
        return ret;
    }

    @Override
    public List<String> getSourceBusinesskeys(List<String> pks, String sourceNodeId, String currenNodeId,
        Long procinstId) {

        // 目的是拿出当前节点与源节点之间的节点
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procinstId);
        List<FlowElement> preNodes = new ArrayList<>();
        preNodes.add(bpmnModel.getFlowElement(currenNodeId));
        // The list starts with the current node, followed by the nodes BpmnModelUtil reports as
        // previous ones, in the order it returns them.
        preNodes.addAll(BpmnModelUtil.getPreviousNodes(bpmnModel, currenNodeId));
        List<String> throughNodes = new ArrayList<>(preNodes.size() + 1);
        for (FlowElement ele : preNodes) {
            String nodeId = ele.getId();
            // Collects node ids until the source node is met. For example, current C with previous
            // nodes [B, A, S] and source S gives [C, B, A]. sourceNodeId must not be null.
            if (sourceNodeId.equals(nodeId)) {
                break;
            }
            throughNodes.add(nodeId);
        }
        // Empty when the current node is the source node itself; the given keys are then returned
        // unchanged.
        if (throughNodes.isEmpty()) {
            return pks;
        }
        List<ExeConversionEntity> conversions = findExecutionConversionByProcInstAndActivityIdsIn(throughNodes, procinstId);
        if (conversions.isEmpty()) {
            return pks;
        }
        // Indexes the rows by target key so each round can look up a bill's sources directly; one
        // target may have several sources.
        Map<String, List<ExeConversionEntity>> targetPkMapEntity = new HashMap<>(conversions.size());
        for (ExeConversionEntity ec : conversions) {
            String tagPk = ec.getTagBusinesskey();
            List<ExeConversionEntity> list = targetPkMapEntity.get(tagPk);
            if (list == null) {
                list = new ArrayList<>();
                targetPkMapEntity.put(tagPk, list);
            }
            list.add(ec);
        }
        List<String> cycleSrcPks = pks;
        List<String> nextCycleSrcPks = new ArrayList<>();
        // The last collected node lies next to the source node, so reaching a row at this activity
        // ends the walk.
        String lastNode = throughNodes.get(throughNodes.size() - 1);
        // Caps the walk at 20 rounds, so links that loop back on themselves still stop.
        for (int i = 0; i < 20; i++) {
            boolean flag = false;
            for (String pk : cycleSrcPks) {
                List<ExeConversionEntity> sourceExeConversion = targetPkMapEntity.get(pk);
                if (sourceExeConversion == null) {
                    continue;
                }
                for (ExeConversionEntity ecs : sourceExeConversion) {
                    nextCycleSrcPks.add(ecs.getSrcBusinesskey());
                    // Example: pks [T1], rows T1<-M1 at C and M1<-S1 at A. Round one yields [M1]
                    // and the flag stays false. Round two yields [S1] and sets the flag because A
                    // is lastNode.
                    flag = flag || lastNode.equals(ecs.getActivityId());
                }
            }
            // Stops once the last node is reached or no key in this round has a recorded source.
            if (flag || nextCycleSrcPks.isEmpty()) {
                break;
            }
            cycleSrcPks = nextCycleSrcPks;
            nextCycleSrcPks = new ArrayList<>();
        }
        // When the final round found nothing, the keys from the previous round are returned. The
        // same applies after 20 rounds without a break, because the list was just reset.
        if (nextCycleSrcPks.isEmpty()) {
            nextCycleSrcPks = cycleSrcPks;
        }
        // The result is a list, so several links can contribute the same source key more than
        // once.
        return nextCycleSrcPks;
    }

    @Override
    public List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber,
        String tagBusinessKey) {

        // Returns the direct source rows of one target bill within one process instance.
        EntityQueryBuilder qb = createQueryBuilder().addFilter("procinstid", "=", processInstanceId)
            .addFilter("tagentitynumber", "=", tagEntityNumber).addFilter("tagbusinesskey", "=", tagBusinessKey);
        return findByQueryBuilder(qb);
    }

    @Override
    public Map<String, HashSet<Long>> getSourceBusinesskeys(Long procInstId, String targetEntityNumber,
        String targetBusinesskey) {
        EntityQueryBuilder<ExeConversionEntity> eb =
            createQueryBuilder().addFilter("procinstid", procInstId).addFilter("tagentitynumber", "=", targetEntityNumber)
                .addFilter("tagbusinesskey", "=", targetBusinesskey);
        List<ExeConversionEntity> ecs = findByQueryBuilder(eb);
        Map<String, HashSet<Long>> srcPks = new HashMap<>(ecs.size());
        for (ExeConversionEntity ec : ecs) {
            HashSet<Long> pks = new HashSet<>();
            // putIfAbsent returns the existing set for a repeated entity number, so keys for that
            // number accumulate in one set.
            HashSet<Long> cachedPks = srcPks.putIfAbsent(ec.getSrcEntityNumber(), pks);
            if (cachedPks != null) {
                pks = cachedPks;
            }
            // Source keys must be numeric strings; any other value makes Long.valueOf throw
            // NumberFormatException.
            pks.add(Long.valueOf(ec.getSrcBusinesskey()));
        }
        return srcPks;
    }

    @Override
    public List<String> getAllConversionBusinesskeys(Long procinstId) {
        List<Long> ids = new ArrayList<>();
        ids.add(procinstId);
        // Copies the set into a list, so the order of keys is unspecified.
        return new ArrayList<>(getAllConversionBusinessKeysByProcinsts(ids));
    }

    private Set<String> getAllConversionBusinessKeysByProcinsts(List<Long> procinstIds) {
        QFilter filter = new QFilter("procinstid", "in", procinstIds);
        List<ExeConversionEntity> conversions =
            findByQueryFilters(new QFilter[] {filter}, String.format("%s,%s,%s", "procinstid", "tagbusinesskey", "srcbusinesskey"), "");
        Set<String> pks = new HashSet<>(conversions.size());
        for (ExeConversionEntity c : conversions) {
            String srcPk = c.getSrcBusinesskey();
            String tagPk = c.getTagBusinesskey();
            // Empty keys are skipped; the set merges keys shared between rows, such as a bill that
            // is the target of one link and the source of another.
            if (WfUtils.isNotEmpty(srcPk)) {
                pks.add(srcPk);
            }
            if (WfUtils.isNotEmpty(tagPk)) {
                pks.add(tagPk);
            }
        }
        return pks;
    }

    @Override
    public List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> targetBillIds) {
        // Matches target keys across all process instances, not just one.
        QFilter[] qFilters = new QFilter[] {new QFilter("tagbusinesskey", "in", targetBillIds)};
        return findByQueryFilters(qFilters);
    }

    /**
     * 返回指定traceno下流程实例所有单据关系
     */
    @Override
    public Set<String> getAllConversionBusinesskeys(String bizTraceNo) {
        QFilter[] qFilters =
            new QFilter[] {new QFilter(ExecutionEntityConstants.BIZTRACENO, "=", bizTraceNo), new QFilter(ExecutionEntityConstants.PROCESSTYPE, "=", ModelType.BizFlow.name())};
        List<HistoricProcessInstanceEntity> hs = this.getHistoricProcessInstanceEntityManager().findByQueryFilters(qFilters, "id", null);
        List<Long> ids = new ArrayList<Long>();
        // When no instance matches, returns an immutable empty set without querying conversions.
        if (hs != null && !hs.isEmpty()) {
            for (HistoricProcessInstanceEntity entity : hs) {
                ids.add(entity.getId());
            }
            logger.debug(String.format("bizTraceNo:%s ids:%s", bizTraceNo, WfUtils.listToString(ids, ",")));
            return getAllConversionBusinessKeysByProcinsts(ids);
        }
        return Collections.emptySet();
    }

    @Override
    public Map<String, List<String>> getAllConversionEntityNumberAndBusinesskeys(Long procinstId) {
        QFilter filter = new QFilter("procinstid", "=", procinstId);
        List<ExeConversionEntity> conversions = findByQueryFilters(new QFilter[] {filter},
            String.format("%s,%s,%s,%s,%s", "procinstid", "srcentitynumber", "tagentitynumber", "tagbusinesskey", "srcbusinesskey"), "");
        Map<String, List<String>> result = new HashMap<>(conversions.size());
        for (ExeConversionEntity c : conversions) {
            String srcEntityNumber = c.getSrcEntityNumber();
            String tagEntityNumber = c.getTagEntityNumber();
            String srcPk = c.getSrcBusinesskey();
            String tagPk = c.getTagBusinesskey();
            // An entity number gets an entry even when its key is empty, so it may map to an empty
            // list.
            List<String> srcBusinessKeys = result.get(srcEntityNumber);
            if (srcBusinessKeys == null) {
                srcBusinessKeys = new ArrayList<>(1);
                result.put(srcEntityNumber, srcBusinessKeys);
            }
            // The contains check keeps each key once in first-seen order, at linear cost per
            // insert.
            if (WfUtils.isNotEmpty(srcPk) && !srcBusinessKeys.contains(srcPk)) {
                srcBusinessKeys.add(srcPk);
            }
            List<String> tagBusinessKeys = result.get(tagEntityNumber);
            if (tagBusinessKeys == null) {
                tagBusinessKeys = new ArrayList<>(1);
                result.put(tagEntityNumber, tagBusinessKeys);
            }
            if (WfUtils.isNotEmpty(tagPk) && !tagBusinessKeys.contains(tagPk)) {
                tagBusinessKeys.add(tagPk);
            }
        }
        return result;
    }

    @Override
    public List<ExeConversionEntity> getAllConversionEntitys(List<Long> procinstIds) {
        // An empty id list returns a new mutable empty list without running a query.
        if (WfUtils.isEmptyForCollection(procinstIds)) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("procinstid", "in", procinstIds);
        return findByQueryFilters(new QFilter[] {filter},
            String.format("%s,%s,%s,%s,%s", "procinstid", "srcentitynumber", "tagentitynumber", "tagbusinesskey", "srcbusinesskey"), "");
    }

}
