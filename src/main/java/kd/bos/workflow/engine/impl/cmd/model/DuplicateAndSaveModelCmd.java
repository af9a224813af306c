/*
 * Copies a stored workflow model into a new, unpublished draft that has its own graph resource.
 * execute loads the source model and proceeds only when it is a ModelEntityImpl whose resource id
 * is set. It first builds and inserts the new resource: the source graph content is parsed, copied
 * through a DuplicateModel filled from duplicateProperties, and encoded back to JSON. It then
 * inserts a model entity that points at that resource, logs the copy and returns the new id.
 * duplicateProperties is read by every helper, so the map must supply the keys those helpers cast
 * and use.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DuplicateAndSaveModelCmd implements Command<Long> ,Serializable{

	private static final long serialVersionUID = 4988253582369413906L;
	private Long modelId;
	/**
	 * Transient, so it is not part of the serialized form; a command rebuilt by deserialization
	 * has a null map and execute rejects it.
	 */
	private transient Map<String,Object> duplicateProperties;
	
	public DuplicateAndSaveModelCmd(Long modelId,Map<String,Object> duplicateProperties) {
		this.modelId = modelId;
		this.duplicateProperties = duplicateProperties;
	}
	
	@Override
	public Long execute(CommandContext commandContext) {
		// Both inputs are required, although the message names only modelId.
		if(modelId ==null ||duplicateProperties==null) {
			throw new WFIllegalArgumentException("modelId is null");
		}
		ModelEntity modelEntity =  commandContext.getModelEntityManager().findById(modelId);
		// A missing model or any other ModelEntity implementation skips the whole copy and falls
		// through to return null.
		if(modelEntity instanceof ModelEntityImpl) {
			Long bpmnxmlId = ((ModelEntityImpl)modelEntity).getBPMNXMLID();
			if(bpmnxmlId ==null) {
				throw new WFIllegalArgumentException("resources is not setting!");
			}
			// The resource is inserted before the model because the new model must store the
			// resource's id.
			Long newBpmnxmlId = insertBpmnxml(commandContext,modelEntity);
			ModelEntity newModelEntity = insertModel(commandContext,modelEntity,newBpmnxmlId);
			// The log entry is tagged "bpm" for BizFlow models and "wf" for all other types.
			String appType = "wf";
            if ("BizFlow".equals(newModelEntity.getType())) {
                appType = "bpm";
            }
			// Records both the source key and the new key in the log message.
			WfUtils.addLog("wf_model", ResManager.loadKDString("复制流程","DuplicateAndSaveModelCmd_2", "bos-wf-engine",new Object[0]), String.format(ResManager.loadKDString("通过流程“%1$s”成功复制流程“%2$s”。", "DuplicateAndSaveModelCmd_3", "bos-wf-engine", new Object[0]), modelEntity.getKey(),newModelEntity.getKey()),appType);
			return newModelEntity.getId();
		}
		return null;
	}
	
	/**
	 * Pairs the requested values with the source model's current values so that the graph copy can
	 * rewrite them.
	 */
	private DuplicateModel getDuplicateModel(ModelEntity modelEntity) {
		String key =  (String)duplicateProperties.get("key");
		ILocaleString name = (ILocaleString)duplicateProperties.get("name");
		ILocaleString description = (ILocaleString)duplicateProperties.get("description");
		Long orgunitid = (Long)duplicateProperties.get("orgunitid");
		Object businessIdObj = duplicateProperties.get("businessid");
		// A missing businessid becomes an empty string here.
		String businessId = businessIdObj==null?"":businessIdObj.toString();
		Object primarysubprocess = duplicateProperties.get("primarysubprocess");
		DuplicateModel duplicateModel =  new DuplicateModel();
		duplicateModel.setModelKey(key);
		duplicateModel.setModelName(name);
		duplicateModel.setModelBusinessId(businessId);
		duplicateModel.setModelDescription(description);
		// The org unit is passed only when it changes; for example, source org 100 and requested
		// 100 give null, and requested 200 gives 200.
		duplicateModel.setModelOrgunitid(orgunitid.equals(modelEntity.getOrgUnitId())?null:orgunitid);
		duplicateModel.setModelKeyOld(modelEntity.getKey());
		duplicateModel.setModelNameOld(modelEntity.getName());
		duplicateModel.setModelDescriptionOld(modelEntity.getDescription());
		duplicateModel.setModelBusinessIdOld(modelEntity.getBusinessId());
		// The copy is marked as a subprocess only when primarysubprocess equals "sub"; any other
		// value or null gives false.
		duplicateModel.setSubprocess("sub".equals(primarysubprocess)?true:false);
		return duplicateModel;
	}
	
	private String getOldModelBillName(String entraBillId) {
		return null;
	}
	
	/**
	 * Reads and transforms the source graph, then stores the result as a new resource and returns
	 * its id.
	 */
	private Long insertBpmnxml(CommandContext commandContext,ModelEntity modelEntity) {
		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		String newContent = getNewContent(resourceEntityManager,modelEntity);
		return insertBpmnxmlDo(resourceEntityManager,newContent);
	}
	
	private Long insertBpmnxmlDo(ResourceEntityManager resourceEntityManager,String newContent) {
		ResourceEntity newBPMNResourceEntity = resourceEntityManager.create();
        newBPMNResourceEntity.setData(newContent);
        // The resource name is the new key plus ".graph_json"; for example, key "leave" gives
        // "leave.graph_json", and a missing key appends the text "null".
        String name = new StringBuilder().append(duplicateProperties.get("key")).append(".").append("graph_json").toString();
        newBPMNResourceEntity.setName(name);
        resourceEntityManager.insert(newBPMNResourceEntity);
        // The id is read after insert and later stored on the new model.
        return newBPMNResourceEntity.getId();
	}
	
	private String getNewContent(ResourceEntityManager resourceEntityManager,ModelEntity modelEntity) {
		String newContent = null;
		Long bpmnxmlId = modelEntity.getBPMNXMLID();
		// Fetches the source model's graph resource through its stored resource id.
		ResourceEntity BPMNResourceEntity = resourceEntityManager.findById(bpmnxmlId);
		String content = BPMNResourceEntity.getData();
		BpmnModel model =  ProcessDefinitionUtil.getBpmnModel(content); 
		DuplicateModel duplicateModel = getDuplicateModel(modelEntity);
		// The copy, not the parsed source, is encoded, so the source resource content is left
		// untouched.
		BpmnModel modelNew = model.copy(duplicateModel);
		newContent = GraphCodecUtils.convertBpmnModelToJSON(modelNew);
		return newContent;
	}

	/**
	 * Creates the new model as a draft with an empty version, no deployment and publish set to
	 * false. Its key, name, texts, bill, application and org come from the map, while type,
	 * operation and category are taken from the source.
	 */
	private ModelEntity insertModel(CommandContext commandContext,ModelEntity modelEntity,Long bpmnxmlId) {
		Long newModelId = null;
		ModelEntity newModelEntity = commandContext.getModelEntityManager().create();
        newModelEntity.setBPMNXMLID(bpmnxmlId);
        newModelEntity.setVersion("");
        newModelEntity.setDeploymentId(null);    //都为草稿，未发布
        newModelEntity.setPublish(false);   //都为草稿，未发布标示
        //复制页面
        String key =  (String)duplicateProperties.get("key");
		ILocaleString name = (ILocaleString)duplicateProperties.get("name");
		// Unlike getDuplicateModel, businessid is cast to String here, so it must be a String or
		// null.
		String businessId = (String)duplicateProperties.get("businessid");
		ILocaleString description = (ILocaleString)duplicateProperties.get("description");
		String entrabill = (String)duplicateProperties.get("entrabill");
		String entrabillid = (String)duplicateProperties.get("entrabillid");
		Long orgunitid = (Long)duplicateProperties.get("orgunitid");
		String applicationId = (String)duplicateProperties.get("applicationid");
		String primarySubprocessTag = (String)duplicateProperties.get("primarysubprocess");
		newModelEntity.setKey(key);
        newModelEntity.setName(name);
        newModelEntity.setBusinessId(businessId);
        newModelEntity.setDescription(description);
        newModelEntity.setEntraBill(entrabill);
		newModelEntity.setEntraBillId(entrabillid);
        newModelEntity.setApplicationId(applicationId);
        newModelEntity.setOrgUnitId(orgunitid);
        
        newModelEntity.setType(modelEntity.getType());
        newModelEntity.setOperation(modelEntity.getOperation());
        newModelEntity.setPrimarySubprocess(primarySubprocessTag);
        // The category is read through getCategory_2 on the source.
        newModelEntity.setCategory(modelEntity.getCategory_2());
        commandContext.getModelEntityManager().insert(newModelEntity);
        // The id assigned by insert is passed to the word extraction below, together with the new
        // resource id, the name's locale value and the key; name must therefore be non-null.
        newModelId = newModelEntity.getId();
      //增加多包语言词条
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(bpmnxmlId,name.getLocaleValue(),newModelId,"",key);
        return newModelEntity;  
	}
	
}
