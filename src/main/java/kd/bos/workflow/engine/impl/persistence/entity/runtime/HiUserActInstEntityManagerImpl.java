/*
 * Reads and writes the user-activity trail rows stored in t_wf_hiuseractinst. Each row belongs to
 * a process instance and counts as open while its endTime is null. Four finders build a QFilter
 * query and hand it, together with a cache matcher and the same parameters, to the base class
 * getList; they then keep only open rows. makeEnd closes the open rows of an activity instance by
 * stamping endTime through findByActivityAndProinstId and batchUpdate, and recoverLastNodeMapper
 * reopens closed rows by clearing endTime again.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCuActInstidAndProinstIdEndMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCuActidAndProinstIdEndMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstCurrentExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.HiUserActInstProInstIdAndJoinFlagMatcher;

public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity> implements HiUserActInstEntityManager {
	
	/**
	 * Each matcher is created once per manager and reused by every call. This one serves
	 * findByActivityAndProinstId, whose parameter map uses the keys currentActInstId and
	 * proInstId, spelled as in the query filter.
	 */
	protected HiUserActInstCuActInstidAndProinstIdEndMatcher Instmatcher= new HiUserActInstCuActInstidAndProinstIdEndMatcher();
	protected HiUserActInstCuActidAndProinstIdEndMatcher matcher=new HiUserActInstCuActidAndProinstIdEndMatcher();
	protected HiUserActInstProInstIdAndJoinFlagMatcher joinFlagMatcher=new HiUserActInstProInstIdAndJoinFlagMatcher();
	/**
	 * Unlike the other three matchers, this one is given the bare execution id by
	 * findByCurrentExecutionId instead of a parameter map.
	 */
	private HiUserActInstCurrentExecutionIdMatcher currentExecutionIdMatcher=new HiUserActInstCurrentExecutionIdMatcher();
	
	public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}
	@Override
	public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
		return HiUserActInstEntityImpl.class;
	}

	@Override
	public String getEntityName(){
		return "wf_hiuseractinst";
	}
	
	@Override
	public String getTableName() {
		return "t_wf_hiuseractinst";
	}
	
	
	@Override
	public String getMultiLangTableName() {
		return "t_wf_hiuseractinst_l";
	}
	

	@Override
	public String getSelectFields(){
		// Includes endtime, which the finders below check again in memory after the query.
		return "modifydate,createdate,currentactid,lastusernodeactid,businesskey,proinstid,pathjson,lastnodecid,currentactinstid,lastnodeactinstid,endtime,executionid,taskid,lastnodename,currentnodename,currentExecutionId,joinFlag,endType";
	}
	@Override
	public List<HiUserActInstEntity> findByActivityAndProinstId(Long actInstId, Long proinstId) {
	    QFilter f=
 		new QFilter("proInstId", "=", proinstId).and(new QFilter("currentActInstId","=",actInstId)).and(new QFilter("endTime","is null",null));
	    EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{f});
	    Map<String,Object> map=new HashMap<String,Object>();
	    map.put("currentActInstId", actInstId);
	    map.put("proInstId", proinstId);
	    List<HiUserActInstEntity> entitys = this.getList(eb, Instmatcher, map, true);
	    if(entitys!=null&&!entitys.isEmpty()){
	    	// Only the first row's endTime decides the result. If it is null, the whole list is
	    	// returned without checking the other rows; if it is set, the method returns an empty
	    	// list.
	    	if(entitys.get(0).getEndTime()==null) {return entitys;}
	    	else return Collections.emptyList();
	    }else {
	    	return Collections.emptyList();
	    }
	}
	@Override
	public void batchUpdate(List<HiUserActInstEntity> mappers) {
		for(HiUserActInstEntity e:mappers) {
			update(e);
		}
	}
	@Override
	public void makeEnd(Long proinstId, Long activityInstId) {
		//获取步骤所在的轨迹行
		List<HiUserActInstEntity> entitys=findByActivityAndProinstId(activityInstId, proinstId);
		if(!entitys.isEmpty()) {
			for(HiUserActInstEntity e:entitys) {e.setEndTime(WfUtils.now());}
			batchUpdate(entitys);
		}
	}
	@Override
	public void deleteByProinstId(Long processInstanceId) {
		QFilter f=new QFilter("proInstId", "=", processInstanceId);
		this.deleteByFilters(new QFilter[] {f});
	}
	
	@Override
	public void deleteByLastActInstIdAndProinstId(Long actInstId, Long processInstanceId, String LastNodeActId) {
		// Only open rows are deleted, and they are matched by lastNodeActInstId, not by
		// currentActInstId.
		QFilter f= new QFilter("proInstId", "=", processInstanceId).and(new QFilter("lastNodeActInstId","=",actInstId)).and(new QFilter("endTime","is null",null));
		this.deleteByFilters(new QFilter[] {f});
	}
	
	
	@Override
	public List<HiUserActInstEntity> findByProcAndLastNodeActInstIds(Long procInstId, List<Long> lastNodeActInstIds) {
        QFilter proInstFilter = new QFilter("proInstId", "=", procInstId);
        QFilter actInstId = new QFilter("lastNodeActInstId","in",lastNodeActInstIds);
        return this.findByQueryFilters(new QFilter[] { proInstFilter ,actInstId});
    }
	@Override
	public void recoverLastNodeMapper(Long processInstanceId, Long actInstId) {
		QFilter f= new QFilter("proInstId", "=", processInstanceId).and(new QFilter("currentActInstId","=",actInstId)).and(new QFilter("endTime","is not null",null));
	    List<HiUserActInstEntity> mappers=this.findByQueryBuilder(this.createEntityQueryBuilder(new QFilter[] {f}));
	    if(mappers!=null&&!mappers.isEmpty()) {
	    	for(HiUserActInstEntity n:mappers) {
	    		n.setEndTime(null);
	    		this.update(n);
	    	}
	    }
	}
	
	@Override
	public List<HiUserActInstEntity> findByActivityIdAndProinstId(String actid, Long proinstId) {
		QFilter f=
		new QFilter("proInstId", "=", proinstId).and(new QFilter("currentActId","=",actid)).and(new QFilter("endTime","is null",null));
		EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{f});
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("currentActId", actid);
		map.put("proInstId", proinstId);
		List<HiUserActInstEntity> entitys = this.getList(eb, matcher, map, true);
		// Unlike findByActivityAndProinstId, this checks every row and drops the closed ones. A
		// non-empty result from getList can therefore still shrink to an empty ArrayList.
		if(entitys != null && !entitys.isEmpty()) {
			List<HiUserActInstEntity> returnData=new ArrayList<>();
			for(HiUserActInstEntity i:entitys) {
				if(i.getEndTime()==null) {
					returnData.add(i);
				}
			}
			return returnData;
		}
		return Collections.emptyList();
	}
	
	
	@Override
	public List<HiUserActInstEntity> findCurrentUserActInsts(Long procInstId) {
        QFilter procInstFilter = new QFilter("proInstId", "=", procInstId);
        QFilter endFilter = new QFilter("endTime","is null",null);
        EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{procInstFilter,endFilter});
        return this.findByQueryBuilder(eb);
	}
	

	@Override
	public List<HiUserActInstEntity> findByProcInstId(Long procInstId) {
        QFilter procInstFilter = new QFilter("proInstId", "=", procInstId);
        EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{procInstFilter});
        return this.findByQueryBuilder(eb);
	}
	
	@Override
	public List<HiUserActInstEntity> findeByProInstIdAndJoinFlag(Long proInstId, String joinFlag) {
		QFilter f=
				new QFilter("proInstId", "=", proInstId).and(new QFilter("joinFlag","=",joinFlag));
			    EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{f});
			    Map<String,Object> map=new HashMap<String,Object>();
			    map.put("joinFlag", joinFlag);
			    map.put("proInstId", proInstId);
			    // No endTime filter in the query; rows are filtered on endTime below so only
			    // open rows are returned.
			    List<HiUserActInstEntity> entitys = this.getList(eb, joinFlagMatcher, map, true);
			    if(entitys!=null&&!entitys.isEmpty()){
			    	List<HiUserActInstEntity> returnData=new ArrayList<>();
			    	for(HiUserActInstEntity i:entitys) {
			    		if(i.getEndTime()==null) {
			    			returnData.add(i);
			    		}
			    	}
			    	return returnData;
			    }else {
			    	return Collections.emptyList();
			    }
	}

	@Override
	public List<HiUserActInstEntity> findByCurrentExecutionId(Long currentExecutionId) {
		QFilter f=
				new QFilter("currentExecutionId","=",currentExecutionId).and(new QFilter("endTime","is null",null));
			    EntityQueryBuilder<HiUserActInstEntity> eb = this.createQueryBuilder().addFilters(new QFilter[]{f});
			    List<HiUserActInstEntity> entitys = this.getList(eb, currentExecutionIdMatcher, currentExecutionId, true);
			    if(entitys!=null&&!entitys.isEmpty()){
			    	List<HiUserActInstEntity> returnData=new ArrayList<>();
			    	for(HiUserActInstEntity i:entitys) {
			    		if(i.getEndTime()==null) {
			    			returnData.add(i);
			    		}
			    	}
			    	return returnData;
			    }else {
			    	return Collections.emptyList();
			    }
	}
	@Override
	public List<HiUserActInstEntity> findeByProInstIdAndBusinessKey(Long proInstId) {
		QFilter f= new QFilter("proInstId", "=", proInstId);
		QFilter[] qFilters= {f};
		EntityQueryBuilder<HiUserActInstEntity> eb = this
				.createQueryBuilder().addFilters(qFilters)
				.orderBy("createdate desc");
		return this.findByQueryBuilder(eb);
	}
}
