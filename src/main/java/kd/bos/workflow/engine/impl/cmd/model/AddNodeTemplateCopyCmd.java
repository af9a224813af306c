/*
 * Saves a node template built from a form's data map: it either inserts a new template or updates
 * the existing one found by its number, and then runs AddNodeTemplateLogCmd. The stored properties
 * string is rebuilt on each save by getProperties and getDifferenceDataMap. Those methods walk the
 * property definitions for the model and stencil type and read each value from the
 * newest-properties map. They keep only values that differ from the editor default, with grouped
 * properties nested under their group key. When the retain-bill-info flag is false, blacklisted
 * properties are dropped, and operation or script entries are stripped from listeners, extItf and
 * flowRecordFormatter. Every method reads the shared nodeInformationMap.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateLogEntityConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class AddNodeTemplateCopyCmd implements Command<Void>{
    private Log log=LogFactory.getLog(this.getClass());
    /**
     * Top-level input, set once by the constructor. Keys read here are the basic-information map,
     * the newest-properties map, "entityid", "stenciltype", "processType" and "modelType".
     */
    private Map<String, Object> nodeInformationMap;
    /**
     * Property names skipped by getDifferenceDataMap when the retain-bill-info flag is false. The
     * check uses the bare property name, not the group-qualified path, so a listed name is dropped
     * whatever group it is in.
     */
    final List<String> nodePropertiesBlackListForNoEntity=Arrays.asList("entityNumber","outMsg",
    		"mobilePageAttrConfigModel","entityName","inMsg","pageParameter","operationWhenSubmit",
    		"pageAttrConfigModel","batchRejectCond","batchApproveCond","autoAuditCondition","entityId",
    		"pageAttrConfig","mobilFormKey","expireTime","sensitiveFieldData","radiogroup_participant",
    		"extendBtnsWhenMatch","personrangeformanual","extendBtns","skipCondition","operationWhenSave",
    		"formKey","operationWhenReject","fieldModified","auditPoints","displayInfo",
    		"mobilePageAttrConfig","participantBlackList","subject","sensitiveField","participant",
    		"serviceExecutor","condition","callProcessName","callProcessId","calledWay",
    		"callProcessNumber","addressKeyName","circulate","timeControls","expireType",
    		"timeUnit","expirebtn","expressionType","customParams","autoCoordinate",
    		"inParameters","auditPointWhenMatch","advAppSchemeWhenMatch","advAppSchemes","autoAuditWhenMatch"); 

    /**
     * The map is stored as given; a null map is only rejected when execute runs.
     */
    public AddNodeTemplateCopyCmd(Map<String, Object> nodeInformationMap) {
        this.nodeInformationMap = nodeInformationMap;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null map is rejected before any query or write.
        if (nodeInformationMap == null) {
            log.debug("nodeInformationMap is null.There are big problems here!!!!");
            throw new KDBizException(ResManager.loadKDString("参数异常。","AddNodeTemplateCopyCmd_1","bos-wf-engine",new Object[]{}));
        }

        Object basicInformationObject = nodeInformationMap.get(NodeTemplateEntityConstants.MAP_BASICINFORMATION);
        // instanceof is false for null, so a missing basic-information entry throws as well.
        if (!(basicInformationObject instanceof Map)) {
            log.debug("basicInformation is null.There are big problems here!!!!");
            throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”异常。","AddNodeTemplateCopyCmd_2","bos-wf-engine",new Object[]{}),"basicInformationObject"));
        }

        NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
        Map<String, Object> basicInformation = (Map<String, Object>) basicInformationObject;
        // Unboxing means a missing "isNewAdd" key throws NullPointerException instead of being
        // treated as false.
        boolean isNewAdd = (Boolean) basicInformation.get("isNewAdd");
        // A new template is built and inserted, then the log command runs with no old template and
        // the operation "add".
        if (isNewAdd) {
            log.debug(String.format("isNewAdd value is %s", isNewAdd));
            NodeTemplateEntity nodeTemplate = getNodeTemplateEntity(basicInformation);
            nodeTemplateEntityManager.insert(nodeTemplate);
            new AddNodeTemplateLogCmd(null,nodeTemplate,"add").execute(commandContext);
        } else {
            String number = (String) basicInformation.get("nodenumber");
            log.debug(String.format("isNewAdd value is %s;number value is %s", isNewAdd, number));
            // Only the first template matching the number is updated.
            QFilter[] filters = new QFilter[] {new QFilter("number", "=", number)};
            List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
            if (nodeTemplates != null && !nodeTemplates.isEmpty()) {
                NodeTemplateEntity nodeTemplate= nodeTemplates.get(0);
                // The clone is taken before any setter runs, so the old number, name, group and
                // creator can still be compared with the new ones after the update.
                NodeTemplateEntity oldNodeTemplate=((NodeTemplateEntityImpl)nodeTemplate).clone();
                //前台【保留单据信息】            
                boolean isRetainBillInfo = (boolean) basicInformation.get(NodeTemplateEntityConstants.ISRETAINBILLINFO);
                String entityNumber = (String) nodeInformationMap.get("entityid");
                // Entity, app and cloud ids are filled only when an entity number is supplied and
                // bill info is to be kept.
                if (WfUtils.isNotEmpty(entityNumber) && isRetainBillInfo) {
                    nodeTemplate.setEntityId(entityNumber);
                    QFilter[] entityFilters = new QFilter[] {new QFilter("number", "=", entityNumber)};
                    DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", entityFilters);
                    // If no entity row matches, appId stays empty and the business-app query still
                    // runs with id "". The cloud id is then set only if a row matches that empty
                    // id.
                    String appId="";
                    if (entity != null) {
                        appId=entity.getString("bizappid");
                        nodeTemplate.setAppId(appId);
                    }
                    
                    QFilter[] bizAppFilters = new QFilter[] {new QFilter("id", "=", appId)};
                    DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", bizAppFilters);
                    if (bizApp != null) {
                        nodeTemplate.setCloudId(bizApp.getString("bizcloud"));
                    }
                } else {
                    //未保留单据信息，重置为false
                    basicInformation.put(NodeTemplateEntityConstants.ISRETAINBILLINFO, Boolean.FALSE);
                    nodeTemplate.setEntityId(null);
                }
             // 设置流程模板属性
                nodeTemplate.setProperties(getProperties(basicInformation));
                // On update the modifier comes from the "creator" key; the template's creator id
                // is not touched on this path.
                nodeTemplate.setModifierId((Long) basicInformation.get("creator"));
                // Name and group are replaced only when the input supplies them; otherwise the
                // stored values stay.
                Object nodename = basicInformation.get("nodename");
                if (nodename != null) {
                    nodeTemplate.setName(nodename.toString());
                }

                Object groupId = basicInformation.get("nodegroup");
                if (groupId != null) {
                    nodeTemplate.setGroupId(groupId.toString());
                }
                // 设置时间
                Date modifyDate = WfUtils.now();
                nodeTemplate.setModifyTime(modifyDate);

                // The cache entry is keyed by template number and holds the time in milliseconds
                // as a string. It is written before the update.
                WfCacheHelper.putStencilConfigTime(nodeTemplate.getNumber(), String.valueOf(modifyDate.getTime()));

                nodeTemplateEntityManager.update(nodeTemplate);
                
                String oldNumber=oldNodeTemplate.getNumber();
                String newNumber=nodeTemplate.getNumber();
                String oldName=oldNodeTemplate.getName_2();
                String newName=nodeTemplate.getName_2();
                Long oldGroupId=oldNodeTemplate.getGroupId();
                Long newGroupId=nodeTemplate.getGroupId();
                Long oldCreatorId=oldNodeTemplate.getCreatorId();
                Long newCreatorId=nodeTemplate.getCreatorId();
                // The base-info log is written only when number, name, group or creator changed.
                // Null values are compared safely.
                if(!Objects.equals(oldNumber, newNumber) || !Objects.equals(oldName, newName) || !Objects.equals(oldGroupId, newGroupId) || !Objects.equals(oldCreatorId, newCreatorId)) {
                    new AddNodeTemplateLogCmd(oldNodeTemplate,nodeTemplate,NodeTemplateLogEntityConstants.OPERATION_CHANGEBASEINFO).execute(commandContext);
                }
                // The property-change log command runs on every update, whether or not any
                // property actually changed.
                new AddNodeTemplateLogCmd(oldNodeTemplate,nodeTemplate,NodeTemplateLogEntityConstants.OPERATION_CHANGEPROPERTY).execute(commandContext);
            } else {
                // If no template has this number, the request is handled like a new add: insert
                // plus an "add" log.
                log.debug("number is  null");
                NodeTemplateEntity nodeTemplate = getNodeTemplateEntity(basicInformation);
                nodeTemplateEntityManager.insert(nodeTemplate);
                new AddNodeTemplateLogCmd(null,nodeTemplate,"add").execute(commandContext);
            }
        }
        
        return null;
    }
    @SuppressWarnings("unchecked")
    private NodeTemplateEntity getNodeTemplateEntity(Map<String, Object> basicInformation) {
        NodeTemplateEntity nodeTemplateEntity = new NodeTemplateEntityImpl();
        nodeTemplateEntity.setStencilType((String) nodeInformationMap.get("stenciltype"));
        nodeTemplateEntity.setILocaleStringName(LocaleString.fromMap((Map<String, String>)basicInformation.get("nodename")));
        nodeTemplateEntity.setNumber((String) basicInformation.get("nodenumber"));
        nodeTemplateEntity.setProcessType((String) nodeInformationMap.get("processType"));
        nodeTemplateEntity.setCreatorId((Long) basicInformation.get("creator"));
        nodeTemplateEntity.setCreateTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setModifierId((Long) basicInformation.get("creator"));
        nodeTemplateEntity.setModifyTime(new Date(System.currentTimeMillis()));
        nodeTemplateEntity.setGroupId((String) basicInformation.get("nodegroup"));
        nodeTemplateEntity.setStatus("C");
        nodeTemplateEntity.setEnable("1");
        nodeTemplateEntity.setDevelopmentType("D");
        nodeTemplateEntity.setExtend(false);
        nodeTemplateEntity.setInitialization(false);
        nodeTemplateEntity.setSystemNode(false);
        nodeTemplateEntity.setVersion(NodeTemplateEntityConstants.VERSION_STANDARD);
        
        // This uses the same entity, app and cloud lookup as the update path. When the condition
        // fails, the entity id is simply left unset and the flag in the map is not reset.
        boolean isRetainBillInfo = (boolean) basicInformation.get(NodeTemplateEntityConstants.ISRETAINBILLINFO);
        String entityNumber = (String) nodeInformationMap.get("entityid");
        if(WfUtils.isNotEmpty(entityNumber) && isRetainBillInfo) {
            nodeTemplateEntity.setEntityId(entityNumber);
            QFilter[] entityFilters = new QFilter[] {new QFilter("number", "=", entityNumber)};
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", entityFilters);
            String appId="";
            if(entity!=null) {
                appId=entity.getString("bizappid");
                nodeTemplateEntity.setAppId(appId);
            }
            
            QFilter[] bizAppFilters = new QFilter[] {new QFilter("id", "=", appId)};
            DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", bizAppFilters);
            if(bizApp!=null) {
                nodeTemplateEntity.setCloudId(bizApp.getString("bizcloud"));
            }
        }
        
        String properties = getProperties(basicInformation);
        nodeTemplateEntity.setProperties(properties);
        return nodeTemplateEntity;
    }

    @SuppressWarnings("unchecked")
    private String getProperties(Map<String, Object> basicInformation) {
        boolean isRetainBillInfo = (boolean) basicInformation.get(NodeTemplateEntityConstants.ISRETAINBILLINFO);
        Map<String, Object> differenceDataMap = new HashMap<>();
        // 读取差异数据Map
        getDifferenceDataMap(differenceDataMap,isRetainBillInfo);
        return SerializationUtils.toJsonString(differenceDataMap);
    }

    @SuppressWarnings("unchecked")
    private void getDifferenceDataMap(Map<String, Object> differenceDataMap,boolean isRetainBillInfo) {
        Object newestPropertiesObject = nodeInformationMap.get(NodeTemplateEntityConstants.MAP_NEWESTPROPERTIES);
        // Missing or non-map newest properties abort the save with the same parameter error as
        // missing basic information.
        if (!(newestPropertiesObject instanceof Map)) {
            log.debug("newestPropertiesObject is null.There are big problems here!!!!");
            throw new KDBizException(String.format(ResManager.loadKDString("参数“%s”异常。","AddNodeTemplateCopyCmd_2","bos-wf-engine",new Object[]{}),"newestPropertiesObject"));
        }
        Map<String, Object> newestProperties = (Map<String, Object>) newestPropertiesObject;
        String modelType = (String) nodeInformationMap.get("modelType");
        String stencilType = (String) nodeInformationMap.get("stenciltype");
        // 原始流程模板属性表
        List<Property> nodeProperties = GraphCodecUtils.getNodeProperties(modelType, stencilType);
        // 循环比对，将不相等的属性放入新Map中
        for (Property property : nodeProperties) {
            String propertyName = property.getPropertyName();
            String group = property.getGroupId();
            String fullPathPropertyName = propertyName;
            // The lookup path is group-qualified except for group "base" or an empty group. For
            // example, group "g" with name "p" is read from "g.p", while group "base" with name
            // "p" is read from "p".
            if (WfUtils.isNotEmpty(group) && !"base".equals(group)) {
                fullPathPropertyName = String.format("%s.%s", group, propertyName);
            }

            // The value is read before the blacklist check, but a skipped property never reaches
            // the map.
            Object newValue = BpmnModelUtil.getProperty(newestProperties, fullPathPropertyName);// 与原始对比的新值
            if( nodePropertiesBlackListForNoEntity.contains(propertyName)  && !isRetainBillInfo)
                continue;
            
            Map<String,Object> config=property.getEditor();
            // A property without editor config has a null default.
            Object defaultValue = config!=null? config.get("default") : null;// 属性默认值
            // 默认值为null、newVlue不为null，将newVlue放入新Map；默认值不为null、newVlue值与默认值不相等，将newVlue放入新Map
            if (!(newValue != null && newValue.equals(defaultValue))) {
                // Any non-empty group nests the value, including "base". So a property that is
                // read by its bare name is still stored under a "base" sub-map.
                if (WfUtils.isNotEmpty(group)) {
                    Object groupVlueObject = differenceDataMap.get(group);
                    // The first kept property of a group creates the group's sub-map.
                    if (groupVlueObject==null) {
                        Map<String, Object> groupVlue = new HashMap<>();
                        // Only here, when extItf opens its group and bill info is dropped, are its
                        // elements filtered. Each element must be a JSON string; those whose
                        // "type" is "operation" or "script" are removed from the array in place.
                        if( !isRetainBillInfo && "extItf".equals(propertyName) && newValue instanceof JSONArray) {
                        	JSONArray newValueArray= (JSONArray) newValue;
                            Iterator<Object> newValueIterator = newValueArray.iterator();
                            while (newValueIterator.hasNext()) {
                            	JSONObject newValueJSON=JSONObject.parseObject((String)newValueIterator.next());
                                if( newValueJSON instanceof JSONObject &&( "operation".equals(newValueJSON.getString("type")) || "script".equals(newValueJSON.getString("type")))) {
                                    newValueIterator.remove();
                                }
                            }
                        }
                    	groupVlue.put(propertyName, newValue);
                        differenceDataMap.put(group, groupVlue);
                    }else{
                        // Later properties of the same group are added to the sub-map created
                        // earlier.
                        Map<String, Object> groupVlue = (Map<String, Object>) differenceDataMap.get(group);
                        if( AllowNextPersonSettingModel.ALLOWNEXTPERSONSETTING.equals(propertyName) && newValue!=null ) {
                            JSONObject nextPersonSetting= new JSONObject((Map)newValue);
                            nextPersonSetting.remove("sceneNextNodeAssignValue");  //删除下一节点审批人属性
                        }
                    	groupVlue.put(propertyName, newValue);
                        differenceDataMap.put(group, groupVlue);
                    }
                }else{
                	// This filtering runs whatever the retain flag is. The three listed decision
                	// scenes are removed, and the remaining entries with audit type "reject" lose
                	// their "rejectOptions". Each element must be a JSONObject, or the cast
                	// throws.
                	if("decisionOptions".equals(propertyName) && newValue instanceof JSONArray ) {
                		//去除驳回到父流程节点、终止父流程、驳回到父流程编辑节点三个场景
                		JSONArray jsonArray=(JSONArray) newValue;
                		Iterator<Object> iterator=jsonArray.iterator();
                		while(iterator.hasNext()) {
                			JSONObject value = (JSONObject)iterator.next();
                			String decisionScene = value.getString("decisionScene");
                			if("rejectToParentProcPreNode".equals(decisionScene) || "rejectToParentProcEditNode".equals(decisionScene)
                					|| "terminateMainProcess".equals(decisionScene)) {
                				iterator.remove();
                			}else {
                    			String auditType=value.getString("auditType");
                				if("reject".equals(auditType)) {
                					value.remove("rejectOptions");
                				}
                			}
                		}
                	}
                    // When bill info is dropped, listener entries whose implementation type is
                    // "operation" or "script" are removed from the array in place. Elements that
                    // are not JSONObjects are kept.
                    if (!isRetainBillInfo && ("executionListeners".equals(propertyName) || "taskListeners".equals(propertyName)) && newValue instanceof JSONArray) {
                        Iterator<Object> newValueIterator = ((JSONArray) newValue).iterator();
                        while (newValueIterator.hasNext()) {
                            Object newValueJSON = newValueIterator.next();
                            if (newValueJSON instanceof JSONObject && ("operation".equals(((JSONObject) newValueJSON).getString("implementationtype")) || "script".equals(((JSONObject) newValueJSON).getString("implementationtype")))) {
                                newValueIterator.remove();
                            }
                        }
                    } else if (!isRetainBillInfo && "flowRecordFormatter".equals(propertyName) && newValue instanceof String) {

                        JSONObject jsonObject = JSONObject.parseObject((String)newValue);
                        if ("script".equals(jsonObject.getString("type"))) {
                            newValue = null;
                        }
                    }
                    // Ungrouped properties are stored under their bare name at the top level.
                    differenceDataMap.put(propertyName, newValue);
                }
            }
        }
        log.debug(String.format("differenceDataMap is %s", differenceDataMap));
    }
}
