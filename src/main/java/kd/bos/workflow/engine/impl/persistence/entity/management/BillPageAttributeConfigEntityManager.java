package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Lookup and delete operations for page attribute configs, keyed by process definition id and task
 * definition key.
 */
@Deprecated
public interface BillPageAttributeConfigEntityManager extends EntityManager<BillPageAttributeConfigEntity> {
	 
	/**
	 * 
	 * for get by processdefine id and task key
	 *
	 * @param processdefinitionId
	 * @param taskdefkey
	 * @param pageNumber
	 * @param checkCached
	 * @return
	 */
	public List<BillPageAttributeConfigEntity> findEntitysByProcdefidAndTaskdefid(Long processdefinitionId, String taskdefkey, String pageNumber, boolean checkCached);
	/**
	 * delete by procdeId
	 */
	public void deleteByprocdeId(Long procdefid);
	/**
	 * delete by procdeId and actId
	 */
	public void deleteEntitysByProcdefidAndTaskdefid(Long procdefid,String actid);
	
}
