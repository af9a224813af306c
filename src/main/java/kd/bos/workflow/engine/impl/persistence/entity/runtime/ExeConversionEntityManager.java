/*
 * Declares storage and lookup for conversion records. Each record links one source bill's
 * execution to the target bill it was converted into, within a process instance. Callers record
 * links when a conversion runs. They can then trace a target bill back to its sources, or gather
 * every business key that one or more process instances or a trace number touched.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

    List<ExeConversionEntity> recordExeConversionEntity(Collection<ExecutionEntity> originalExecutions, ExecutionEntity targetBillExe, String convertType);

    List<String> getSourceBusinesskeys(List<String> pks, String sourceNodeId, String currenNodeId, Long procinstId);

    /**
     * Unlike the list overload, this one returns only the direct sources of one target bill,
     * grouped by source entity number.
     */
    Map<String, HashSet<Long>> getSourceBusinesskeys(Long procInstId, String targetEntityNumber, String targetBusinesskey);

    List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String tagEntityNumber, String tagBusinessKey);

    List<String> getAllConversionBusinesskeys(Long procinstId);

    Map<String, List<String>> getAllConversionEntityNumberAndBusinesskeys(Long procinstId);

    /**
     * 返回指定流程实例的所有转单关系
     */
    List<ExeConversionEntity> getAllConversionEntitys(List<Long> procinstIds);

    List<ExeConversionEntity> findExecByTagBusinesskey(Set<String> targetBillIds);

    Set<String> getAllConversionBusinesskeys(String bizTraceNo);

}
