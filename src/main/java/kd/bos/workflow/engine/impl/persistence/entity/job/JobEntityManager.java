package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Interface for {@link JobEntity} related operation.
 */
public interface JobEntityManager extends EntityManager<JobEntity> {

	// create new job entity according to dynamicobject type name
	public JobEntityImpl create(String dynObjTypeName);

	// insert new job
	public boolean insertJobEntity(JobEntity jobEntity);

	// find jobs that should be executed
	public List<JobEntity> findJobsToExecute(Page page);

	// find all jobs by executionId
	public List<JobEntity> findJobsByExecutionId(Long executionId);

	// find all jobs by procInstId and jobtype
	public List<JobEntity> findJobsByProcessInstanceId(Long procInstId, String jobType);

	// find all jobs by procInstId
	public List<JobEntity> findJobsByProcessInstanceId(Long procInstId);

	// find jobs by message names and business key
	List<JobEntity> findJobByMsgTypeAndBusKey(String[] messageNames, String busKey);

	/**
	 * Looks up the most recent job that shares the given root job id.
	 */
	public JobEntity findLastestJobByRootJobId(Long rootJobId);

	// delete jobs by business key
	void deleteJobByBusinessKey(String operatorString);

	// find all jobs by procInstId and taskTag
	List<JobEntity> findJobsByProcInstId(Long procInstId, String taskTag);

	// find all jobentitys by operator
	List<JobEntity> findJobsByBusinessKey(String operatorString, String taskTag);

	/**
	 * Batch form of findJobsByBusinessKey, covering several business keys under one task tag.
	 */
	List<JobEntity> findJobsByBusinessKeys(List<String> operatorStrings, String taskTag);

	// find finished jobs by business keys
	List<JobEntity> findFinshedJobsByBusinessKeys(List<String> operatorStrings);

	/**
	 * Finished jobs limited to the given dynamic object type names and business keys.
	 */
	List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(List<String> dynObjectTypeNames,
		List<String> busineskeys);

	/**
	 * Saves or updates the job given by exeJob. isSysJob tells system jobs apart from other jobs.
	 */
	void saveOrUpdateByVerifySql(ExecuteJob exeJob, boolean isSysJob);

}
