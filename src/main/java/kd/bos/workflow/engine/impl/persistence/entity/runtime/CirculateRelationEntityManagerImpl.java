/*
 * Records and reads bill-to-bill flow relations for business-flow processes. When an execution
 * reaches a start, user, bill, auto or call-activity element, recordCirculateRelationShip looks up
 * the bill's direct source bills and writes one row per source through insertEntity. Sources that
 * have no row yet can first get a placeholder row. updateCriculateRelation later moves existing
 * rows onto a historic activity instance. getBillCirculateRelations loads every row of one trace
 * or process instance into a CirculateRelationsDBModel and builds a BillRelation graph from it;
 * relationMap and businessKeys are shared across its recursive walks so that each business key
 * maps to a single node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMountException;

/**
 * @Description 流转关系实体管理实现
 */
public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity> implements CirculateRelationEntityManager {

    public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
        return CirculateRelationEntityImpl.class;
    }

    /**
     * Column list passed to findByQueryFilters by insertEntity and the finders below. The 21 names
     * fill the 21 placeholders, giving "entitynumber,businesskey,...,modifydate"; a missing name
     * would make String.format throw, and a missing placeholder would silently drop a column.
     */
    @Override
    public String getSelectFields() {
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
             "entitynumber",
             "businesskey",
 			 "sourceid",
             "biztraceno",
             "procinstid",
             "parentprocinstid",
             "executionid",
             "activityid",
             "actinstid",
             "bizeventid",
             "biztracedesc",
             "acttype",
             "billno",
             "status",
             "type",
             "procidentifier",
             "bizidentifier",
             "creatorid",
 			 "createdate",
 			 "modifierid",
 			 "modifydate" );
    }
    
    @Override
    public void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentElement) {
        // Only the exact string "false" turns recording off; a null or any other value keeps it
        // on.
        String isRecordRelation = (String) WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_BILLRELATIONGRAPH_RECORDRELATIONDATA);

        if ("false".equals(isRecordRelation)) {
            return;
        }
        
        // Every element outside the five task and start types is ignored.
        if (!isMatchedElementType(currentElement)) {
            return;
        }
        
        try {
            // Keys are source entity numbers and values are the source bill ids of each entity; an
            // empty map means this bill starts a chain.
            Map<String, Set<String>> srcBills = BizFlowUtil.getDirectSourceBills(execution.getEntityNumber(), execution.getBusinessKey());

            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getSchemeId(), execution.getProcessInstanceId());
            if (!srcBills.isEmpty()) {
                // Only a variable holding Boolean.TRUE enables placeholders; a null or missing
                // variable counts as false.
                boolean autoCreate = Boolean.TRUE.equals(execution.getVariable(VariableConstants.AUTOCREATESOURCERELATION));
               
                // One query answers, for every source id, whether any relation row already uses it
                // as a business key.
                Map<String, Boolean> existsState = getSourceExistsState(srcBills);

                Set<String> notExistsBillIds = new HashSet<>(16);
                for(Entry<String, Boolean> entry : existsState.entrySet()) {
                    if (!entry.getValue()) {
                        notExistsBillIds.add(entry.getKey());
                    }
                }

                String bizTraceNo = execution.getBizTraceNo();
                Map<String, String> fieldMap = new HashMap<>(srcBills.size());
                
                if (autoCreate) {
                    // The bill-number field of each source entity is looked up only when
                    // placeholder rows may be written, since only those rows need a source bill
                    // number.
                    BizFlowGraphUtil.initEntityBillNoField(fieldMap, srcBills.keySet());
                }
                
                String billNo = execution.getBillNo();

                for (Entry<String, Set<String>> entry : srcBills.entrySet()) {
                    String entityNumber = entry.getKey();

                    // Narrows the source ids to those with no row. For example, sources {A, B} of
                    // one entity where only B lacks a row give {B}, so bill numbers are fetched
                    // for B alone.
                    Sets.SetView<String> billIds = Sets.intersection(notExistsBillIds, entry.getValue());
                    Map<String, String> billNoMap = new HashMap<String, String>(billIds.size());
                    if (autoCreate && !billIds.isEmpty()) {
                        String billNoField = fieldMap.get(entityNumber);

                        BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
                    }

                    // One child row per source bill, so a bill with two sources gets two rows that
                    // differ only in sourceid.
                    for (String srcBill : entry.getValue()) {
                        CirculateRelationEntity entity = createEntity(bpmnModel, execution);
                        entity.setSourceBillId(srcBill);
                        entity.setBillNo(billNo);

                        // existsState was built from the same srcBills, so every source id has a
                        // key here and the unboxing cannot meet null.
                        if (!existsState.get(srcBill)) {
                            if (autoCreate) {
                                // The placeholder is written before the child row, so the child's
                                // source id points at a row that already exists.
                                CirculateRelationEntity sourceEntity = autoCreateSourceRelation(entityNumber, srcBill, billNoMap.get(srcBill), bizTraceNo);
                                insertEntity(sourceEntity);
                            } else {
                                // Without placeholders, the row is stored with no source and is
                                // later read as the start of a chain.
                                entity.setSourceBillId(null);
                            }
                        }
                        
                        insertEntity(entity);
                    } 
                    
                }
            } else {
                // With no source bills, the element passed in is used rather than the execution's
                // current flow element.
                CirculateRelationEntity entity = createEntity(bpmnModel, execution, currentElement);
                insertEntity(entity);
            }
        } catch (Exception e) {
            // Any failure, including a lookup or insert error, is rethrown with the entity number,
            // business key and stack trace.
            throw new WFMountException(WFErrorCode.getMountRelationException(), new String[] { execution.getEntityNumber(), execution.getBusinessKey(), WfUtils.getExceptionStacktrace(e) });
        }
    }

    /**
     * 获取源单单据是否存在流转关系数据
     */
    private Map<String, Boolean> getSourceExistsState(Map<String, Set<String>> srcBills) {
        // Ids shared by several source entities collapse into one entry.
        Set<String> sourceBillIds = new HashSet<>(16);
        for (Entry<String, Set<String>> entry : srcBills.entrySet()) {
            sourceBillIds.addAll(entry.getValue());
        }
        Map<String, Boolean> stateMap = new HashMap<String, Boolean>(sourceBillIds.size());
        for(String bill : sourceBillIds) {
            // Every id starts as false, so ids with no matching row remain false.
            stateMap.put(bill, false);
        }
        
        QFilter[] filters = new QFilter[] { new QFilter("businesskey", "in", sourceBillIds) };
        
        List<CirculateRelationEntity> entities = findByQueryFilters(filters, "businesskey", null);
        for (CirculateRelationEntity entity : entities) {
            // Any row whose business key equals a source id marks that id true, whatever process
            // or trace the row belongs to.
            stateMap.put(entity.getBusinessKey(), true);
        }
        return stateMap;
    }
    
	/**
     *  判断是否满足需要记录的节点类型
     */
    private boolean isMatchedElementType(FlowElement currentElement) {
        if (currentElement instanceof BillTask || currentElement instanceof StartEvent ||
                currentElement instanceof UserTask || currentElement instanceof CallActivity ||
                currentElement instanceof AutoTask) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 判断是否满足节点类型
     */
    private boolean isMatchedActivityType(String type) {
        if ("BillTask".equals(type) || "StartSignalEvent".equals(type) ||
                "UserTask".equals(type) || "CallActivity".equals(type) ||
                "AutoTask".equals(type)) {
            return true;
        }
        
        return false;
    }

    /**
     *  已存在相同流转关系时更新节点信息，否则插入
     */
    private void insertEntity(CirculateRelationEntity entity) {
        // The match key is entity number, business key and source id, plus either the trace number
        // or, when it is empty, the process instance id.
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("entitynumber", "=", entity.getEntityNumber());
        filters[1] = new QFilter("businesskey", "=", entity.getBusinessKey());
        filters[2] = new QFilter("sourceid", "=", entity.getSourceBillId());
        if (WfUtils.isNotEmpty(entity.getBizTraceNo())) {
            filters[3] = new QFilter("biztraceno", "=", entity.getBizTraceNo());
        } else {
            filters[3] = new QFilter("procinstid", "=", entity.getProcinstId());
        }
        List<CirculateRelationEntity> result = findByQueryFilters(filters, getSelectFields(), null);
        if (result != null && !result.isEmpty()) {
            // Only the first match is changed, and only its activity fields; bill number, status
            // and source id keep their stored values.
            CirculateRelationEntity relationEntity = result.get(0);
            relationEntity.setActInstId(entity.getActInstId());
            relationEntity.setActivityId(entity.getActivityId());
            relationEntity.setActivityType(entity.getActivityType());
            
            update(relationEntity);
            
            logger.debug(String.format("entityNumber: %s businessKey: %s hiactInstId: %s empty sourceId exists!", entity.getEntityNumber(), entity.getBusinessKey(), entity.getActInstId()));
        } else {
            insert(entity);
        }
    }
    
    /**
     * Takes the activity fields from the execution's current flow element.
     */
    private CirculateRelationEntity createEntity(BpmnModel bpmnModel, ExecutionEntity execution) {
        return createEntity(bpmnModel, execution, execution.getCurrentFlowElement());
    }

    private CirculateRelationEntity createEntity(BpmnModel bpmnModel, ExecutionEntity execution, FlowElement currentElement) {
    	// New rows start as "underway". The process identifier is read from the model's main
    	// process, so bpmnModel must not be null.
    	CirculateRelationEntity entity = create();
    	entity.setBillNo(execution.getBillNo());  
    	entity.setEntityNumber(execution.getEntityNumber());
    	entity.setBusinessKey(execution.getBusinessKey());
    	entity.setBizTraceNo(execution.getBizTraceNo());
    	entity.setProcinstId(execution.getProcessInstanceId());
        entity.setExecutionId(execution.getId());
        entity.setActInstId(execution.getCurrentActInstId());
        entity.setStatus("underway");
        entity.setType("bizflow");
        entity.setProcIdentifier(bpmnModel.getMainProcess().getBusinessId());
        // A null element leaves the biz identifier and activity fields unset.
        if (currentElement != null) {
        	entity.setBizIdentifier(currentElement.getBizIdentifyKey());
        	entity.setActivityId(currentElement.getId());
        	entity.setActivityType(currentElement.getType());
        }
      
        return entity;
    }
    
    /**
     * Builds a placeholder for a source bill that has no row yet. It carries no process, execution
     * or activity data, is marked "complete" and gets no source id, so it reads as the root of its
     * chain.
     */
    private CirculateRelationEntity autoCreateSourceRelation(String entityNumber, String businessKey, String billNo, String bizTraceNo) {
        CirculateRelationEntity entity = create();
        entity.setEntityNumber(entityNumber);
        entity.setBusinessKey(businessKey);
        entity.setBillNo(billNo);
        entity.setBizTraceNo(bizTraceNo);
        entity.setStatus("complete");
        entity.setType("bizflow");

        return entity;
    }

	@Override
	public List<BillRelation> getBillCirculateRelations(Long processInstanceId, String businessKey) {
        List<BillRelation> datas = new ArrayList<>(16);  
        
        // When no historic instance exists, bizTraceNo stays null and rows are selected by process
        // instance id instead.
        HistoricProcessInstanceEntity processInstance = getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        
        String bizTraceNo = processInstance != null ? processInstance.getBizTraceNo() : null;
        
        EntityQueryBuilder<CirculateRelationEntity> queryBuilder = getBasicQueryBuilder(processInstanceId, bizTraceNo); 
        
        List<CirculateRelationEntity> relations =  findByQueryBuilder(queryBuilder);
        
        // Indexes the loaded rows by business key and by source id, so the graph is built without
        // further queries.
        CirculateRelationsDBModel dbModel = new CirculateRelationsDBModel(relations);
        
        // Shared by every getBillRelation call of this request and passed to
        // BizFlowUtil.getEntityName with each entity number.
        Map<String, String> entityMap = new HashMap<>();  
        
        Map<String, BillRelation> relationMap = new HashMap<>(16);
        
        // With a business key, the graph starts at that bill's rows: each row builds its
        // downstream subtree, then climbs its sources up to the root rows that are returned.
        if (WfUtils.isNotEmpty(businessKey)) {
            List<CirculateRelationEntity> entities = dbModel.findByBusinessKey(businessKey);
            
            Set<String> businessKeys = new HashSet<>(16);
            for (CirculateRelationEntity entity : entities) {
                // Reuses a node already built for the same business key, so bills reached by
                // several paths share one BillRelation.
                BillRelation relation = relationMap.get(entity.getBusinessKey());
                if (relation == null) {
                    relation = getBillRelation(dbModel, entity, entityMap, relationMap, businessKeys);
                    relationMap.put(entity.getBusinessKey(), relation);
                }
                
                //如果sourceId为空，说明是在本流程中开始，直接保存
			    if(WfUtils.isEmpty(entity.getSourceBillId())) {    				
				      datas.add(relation);
				      continue;
			    }
                
			    // Climbs from this row through its source bills; the roots reached are added to
			    // datas.
			    addSourceBillRelations(datas, dbModel, entity, relation, entityMap, relationMap, businessKeys);
            }
        }
        else {
            // Without a business key, the roots are the rows the model filed under a single space,
            // that is, rows whose source id is empty.
            List<CirculateRelationEntity> entities = dbModel.findBySourceId(" ");
            if (entities.isEmpty()) {
                return datas;
            }

            Set<String> businessKeys = new HashSet<>(16);
            // Pre-marks the single-space key as expanded, so a row whose business key is that
            // value never has children looked up.
            businessKeys.add(" ");
            
            for (CirculateRelationEntity entity : entities) {
                BillRelation relation = relationMap.get(entity.getBusinessKey());
                if (relation == null) {
                    relation = getBillRelation(dbModel, entity, entityMap, relationMap, businessKeys);
                    relationMap.put(entity.getBusinessKey(), relation);
                    // Each distinct root business key enters datas once, with its full downstream
                    // subtree.
                    datas.add(relation);
                }
               
            }
        }
		
		return datas;
	}

    private void addSourceBillRelations(List<BillRelation> datas, CirculateRelationsDBModel dbModel,
                                        CirculateRelationEntity entity, BillRelation relation, Map<String, String> entityMap,
                                        Map<String, BillRelation> relationMap, Set<String> businessKeys) {
        // Starts a fresh visited set for each climb, so rows seen while climbing from one start
        // row can be walked again from another.
        addSourceBillRelations(datas, dbModel, entity, relation, entityMap, relationMap, businessKeys, new HashSet<>(16));
    }

    private void addSourceBillRelations(List<BillRelation> datas, CirculateRelationsDBModel dbModel,
                                        CirculateRelationEntity entity, BillRelation relation, Map<String, String> entityMap,
                                        Map<String, BillRelation> relationMap, Set<String> businessKeys, Set<Object> visited) {
        // Each row is walked upward at most once, so a source chain that loops back stops here.
        if (!visited.add(entity.getId())) {
            return;
        }
        // Parents are the rows whose business key equals this row's source id; a bill with several
        // rows yields several parents.
        List<CirculateRelationEntity> parents = dbModel.findByBusinessKey(entity.getSourceBillId());
        if (parents.isEmpty()) {
            // When the source is missing from the loaded rows, nothing from this chain is added to
            // datas.
            logger.warn(String.format("source %s cann't found. businessKey: %s", entity.getSourceBillId(), entity.getBusinessKey()));
        } else {
            for (CirculateRelationEntity parent : parents) {
                BillRelation parentRelation = relationMap.get(parent.getBusinessKey());
                if (parentRelation == null) {
                    // Parents are built without expanding their own targets. Even so, their keys
                    // are recorded in businessKeys, so later getBillRelation calls for those keys
                    // skip child expansion.
                    parentRelation = getBillRelation(dbModel, parent, entityMap, relationMap, businessKeys, false);
                    relationMap.put(parent.getBusinessKey(), parentRelation);
                }
                
                parentRelation.getTargets().add(relation);
                
                // A parent with no source is a root and goes into datas. Reaching the same root by
                // another path adds it again.
                if (WfUtils.isEmpty(parent.getSourceBillId())) {                    
                    datas.add(parentRelation);
                    continue;
                }
                
                addSourceBillRelations(datas, dbModel, parent, parentRelation, entityMap, relationMap, businessKeys, visited);
            }
        }
    }
	
	/**
	 * Rows are selected by trace number when present, otherwise by process instance. Ordering by
	 * ascending id keeps the model's lists in insertion order.
	 */
	private EntityQueryBuilder<CirculateRelationEntity> getBasicQueryBuilder(Long processInstanceId, String bizTraceNo) {
        EntityQueryBuilder<CirculateRelationEntity> queryBuilder = createQueryBuilder();
        
        if (WfUtils.isNotEmpty(bizTraceNo)) {
            queryBuilder.addFilter("biztraceno", bizTraceNo);
        }
        else {
            queryBuilder.addFilter("procinstid", processInstanceId);
        }
        
		return queryBuilder.orderBy(String.format("%s ASC", "id"));
	}
	
	/**
	 * Children are the rows whose source id equals this row's business key.
	 */
	private List<CirculateRelationEntity> findTargetBillDatas(CirculateRelationsDBModel dbModel, 
			                                            CirculateRelationEntity entity) {		
		return dbModel.findBySourceId(entity.getBusinessKey());
	}
	
	private BillRelation getBillRelation(CirculateRelationsDBModel dbModel, CirculateRelationEntity entity, 
	                                   Map<String, String> entityMap, Map<String, BillRelation> relationMap,
	                                   Set<String> businessKeys) {
	    return getBillRelation(dbModel, entity, entityMap, relationMap, businessKeys, true);
	}
	
	/**
	 * Builds the node for one row and, when recursion is on, its whole downstream subtree. For
	 * example, with rows A (no source), B (source A) and C (source B), building A gives A→B→C.
	 */
	private BillRelation getBillRelation(CirculateRelationsDBModel dbModel, CirculateRelationEntity entity, 
	                                   Map<String, String> entityMap, Map<String, BillRelation> relationMap,
	                                   Set<String> businessKeys, boolean recursion) {
        BillRelation data = new BillRelation();
        data.setId(entity.getId());
        data.setBillNo(entity.getBillNo());
        data.setStatus(entity.getStatus());
        data.setActivityType(entity.getActivityType());  
        data.setActivityInstId(entity.getActInstId());
        data.setBusinessKey(entity.getBusinessKey());
        data.setUniqueKey(entity.getEntityNumber(), entity.getBusinessKey());
        data.setEntityNumber(entity.getEntityNumber());
        data.setEntityName(BizFlowUtil.getEntityName(entityMap, entity.getEntityNumber()));

		// A key already expanded returns a node without targets. This ends cycles and keeps a
		// shared subtree from being copied twice.
		if(businessKeys.contains(entity.getBusinessKey())) {
			logger.debug(String.format("%s(%s) already queried.", entity.getBusinessKey(), entity.getEntityNumber()));
			return data;
		}
    	List<CirculateRelationEntity> entities = findTargetBillDatas(dbModel, entity);
        // The key is marked before the recursive calls, so a child chain that loops back to it
        // stops at the check above.
        businessKeys.add(entity.getBusinessKey());

    	if (recursion && !entities.isEmpty()) {
    	    for (CirculateRelationEntity et : entities) {
    	        BillRelation relation = relationMap.get(et.getBusinessKey());
                if (relation == null) {
                    relation = getBillRelation(dbModel, et, entityMap, relationMap, businessKeys);
                    relationMap.put(et.getBusinessKey(), relation);
                }
    	        data.getTargets().add(relation);
    	    }
    	}
    	
    	return data;
	}
    
	@Override
	public void updateCriculateRelation(HistoricActivityInstanceEntity hisActInst) {
	    // Moves an existing relation row of this bill onto the historic activity instance.
	    // Non-matching types and non-BizFlow processes are skipped.
	    String type = hisActInst.getActivityType();
	    if (!isMatchedActivityType(type)) {
            logger.debug(String.format("sourceElementId: %s, activityType: %s", hisActInst.getSourceElementId(), type));
	        return;
		}

		// Only the process type column is loaded, since it is all the check below needs.
		HistoricProcessInstanceEntity hisProcInst = getHistoricProcessInstanceEntityManager().findById(hisActInst.getProcessInstanceId(), "processtype");
		if (!ModelType.BizFlow.name().equals(hisProcInst.getProcessType())) {
	        logger.debug(String.format("businessKey: %s, processInstanceId: %s, hiactinstId: %s is not BizFlow.", hisActInst.getBusinessKey(), hisActInst.getProcessInstanceId(), hisActInst.getId()));
	        return;
	    }
		
	    List<CirculateRelationEntity> result = findCirculateRelationsByEntityAndBusinessKey(hisActInst.getBusinessKey(), hisActInst.getEntityNumber());
        
		if (result != null && !result.isEmpty()) {
			CirculateRelationEntity relationEntity = null;
			// The assignment runs only when there is exactly one row. That single row is moved
			// here when it came from a start signal event or when the activity has no source
			// element.
			if (result.size() == 1 && ("StartSignalEvent".equals((relationEntity = result.get(0)).getActivityType()) || 
			        WfUtils.isEmpty(hisActInst.getSourceElementId()))) {
				relationEntity.setActInstId(hisActInst.getId());
				relationEntity.setActivityId(hisActInst.getActivityId());
				relationEntity.setActivityType(hisActInst.getActivityType());
				
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
				// The biz identifier is read from the model element with this activity id, so the
				// element must exist in the model.
				relationEntity.setBizIdentifier(bpmnModel.getFlowElement(hisActInst.getActivityId()).getBizIdentifyKey());
				
				update(relationEntity);
				return;
			}

			// Otherwise every row still pointing at the source activity instance is moved to the
			// new instance id; its activity id and type are left unchanged.
			for (CirculateRelationEntity entity : result) {
				if (hisActInst.getSourceElementId() != null && hisActInst.getSourceElementId().equals(entity.getActInstId())) {
					relationEntity = entity;

					relationEntity.setActInstId(hisActInst.getId());

					/**
					 *  执行流转关系更新
					 */
					update(relationEntity);
				}
			}
		} else {
			logger.debug(String.format("EntityNumber: %s BusinessKey: %s ActInstId: %s can not found!", hisActInst.getEntityNumber(), hisActInst.getBusinessKey(), hisActInst.getSourceElementId()));
		}
	}

    @Override
    public List<CirculateRelationEntity> findCirculateRelationsByEntityAndBusinessKey(String srcBusinessKey, String srcEntityNumber) {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("businesskey", "=", srcBusinessKey);
        filters[1] = new QFilter("entitynumber", "=", srcEntityNumber);
        List<CirculateRelationEntity> ret = findByQueryFilters(filters, getSelectFields(), null);
        // Returns an empty list instead of null, so callers can iterate without a check.
        return ret == null ? Collections.emptyList() : ret;
    }
    

    @Override
    public List<CirculateRelationEntity> findCirculateRelationsByBusinessKeys(Set<String> tarIds) {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("businesskey", "in", tarIds);
        List<CirculateRelationEntity> ret = findByQueryFilters(filters, getSelectFields(), null);
        return ret == null ? Collections.emptyList() : ret;
    }

    @Override
    public CirculateRelationEntity createCirculateRelationEntity(CirculateRelationEntity src, 
                                                                 BusinessObject bo) {
        // A missing business object or an empty business key creates and inserts nothing.
        if (bo == null || WfUtils.isEmpty(bo.getBusinessKey())) {
            return null;
        }
        // The bill number is looked up from the target bill itself rather than copied from src.
        String billNo = TaskBehaviorUtil.getTaskBillNo(bo.getEntityNumber(), bo.getBusinessKey());
        CirculateRelationEntity entity = innerCreateBySrc(src, billNo, bo.getEntityNumber(), bo.getBusinessKey());
        insert(entity);
        return entity;
    }

    /**
     * Copies the trace, process and activity data of src and sets src's business key as the source
     * id, so the new row becomes a child of src. It is marked "complete".
     */
    private CirculateRelationEntity innerCreateBySrc(CirculateRelationEntity src, String billNo, String entityNumber, String businessKey) {
        CirculateRelationEntity entity = create();
        
        entity.setBillNo(billNo);
        entity.setEntityNumber(entityNumber);
        entity.setBusinessKey(businessKey);
        entity.setBizTraceNo(src.getBizTraceNo());
        entity.setProcinstId(src.getProcinstId());
        entity.setExecutionId(src.getExecutionId());
        entity.setActInstId(src.getActInstId());
        entity.setStatus("complete");
        entity.setType("bizflow");
        entity.setProcIdentifier(src.getProcIdentifier());
        entity.setBizIdentifier(src.getBizIdentifier());
        entity.setActivityId(src.getActivityId());
        entity.setActivityType(src.getActivityType());
        entity.setSourceBillId(src.getBusinessKey());
        
        return entity;
    }
	
}
