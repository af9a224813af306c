/*
 * Loads the flow elements of a dynamic configuration scheme, found by id or by number from the
 * parameter map held by the parent command. The scheme's stored resource is copied, and the copy's
 * data is replaced with the BPMN JSON generated for that scheme. The copy is then passed to the
 * inherited element reader. Missing parameters throw; a scheme number with no match, or an id that
 * finds no scheme, gives null.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 获得方案关联的流程节点。
 */
public class GetSchemeProcessElementsCmd extends GetProcessElementsCmd {

	private static final long serialVersionUID = 5476831838832566825L;
	
	/**
	 * 日志
	 */
    private transient Log logger = LogFactory.getLog(this.getClass());
    
    /**
     * Parameter map keys. The id value must be a Long and the number a String, because execute
     * casts them directly.
     */
    public static final String PARAM_SCHEMEID = "schemeId"; // 方案ID
    public static final String PARAM_SCHEMENUMBER = "schemeNumber"; // 方案编码

	public GetSchemeProcessElementsCmd(Map<String, Object> params) {
		super(params);
	}

	@Override
	public List<WFFlowElement> execute(CommandContext commandContext) {
		if (super.params == null || super.params.isEmpty()) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("参数不能为空。", "GetSchemeProcessElementsCmd_1", "bos-wf-engine", new Object[0]));
		}

		// A schemeId of another type, such as an Integer, fails this cast with ClassCastException.
		Long schemeId = (Long) super.params.get(PARAM_SCHEMEID);
		String schemeNumber = (String) super.params.get(PARAM_SCHEMENUMBER);
		
		if (WfUtils.isEmpty(schemeId) && WfUtils.isEmpty(schemeNumber)) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("参数“方案ID(schemeID)”或“方案编码(schemeNumber)”不能为空。", "GetSchemeProcessElementsCmd_2", "bos-wf-engine", new Object[0]));
		}

		DynamicConfigSchemeEntity dynamicConfigScheme = null;
		// The id wins when both are given; the number is used only when the id is empty.
		if (WfUtils.isNotEmpty(schemeId)) {
			dynamicConfigScheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
		} else {
			DynamicConfigSchemeEntityManager dynConfManager = commandContext.getDynamicConfigSchemeEntityManager();
			EntityQueryBuilder<DynamicConfigSchemeEntity> queryBuilder = dynConfManager.createQueryBuilder();
			queryBuilder.addFilter("number", schemeNumber);
			// When several schemes share a number, only the first match is used.
			List<DynamicConfigSchemeEntity> dynConfs = dynConfManager.findByQueryBuilder(queryBuilder);
			if (dynConfs == null || dynConfs.isEmpty()) {
			    logger.warn(String.format("Cann't found the DynamicConfigScheme! %s", schemeNumber));
				return null;
			}
            dynamicConfigScheme = dynConfs.get(0);
		}

		// Any exception from loading the elements is rethrown as WFException, with the original
		// message appended to the localized text.
		try {
            return this.getProcessElements(commandContext, dynamicConfigScheme);
		} catch (Exception e) {
			throw new WFException(String.format(ResManager.loadKDString("流程节点获取失败，原因：%s。", "GetProcessElementsCmd_3", "bos-wf-engine", new Object[0]), e.getMessage()));
		}
	}
	
	private List<WFFlowElement> getProcessElements(CommandContext commandContext, DynamicConfigSchemeEntity dynamicConfigScheme) {
		// An id that finds no scheme reaches this point as null, and null is returned.
		if (dynamicConfigScheme == null) {
			return null;
		}
		
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(dynamicConfigScheme.getJsonResourceId());
		// Working on a new entity leaves the loaded resource unchanged while the data is swapped
		// for the generated JSON; the content is carried over as is.
		ResourceEntity resourceCopy = commandContext.getResourceEntityManager().create();
		resourceCopy.setContent(resource.getContent());
        
        // The BPMN JSON string comes from running the scheme command directly in the same command
        // context, with null as its second argument.
        resourceCopy.setData(new GetConfigSchemeBpmnJsonStringCmd(dynamicConfigScheme.getId(), null).execute(commandContext));
        
        // Failures in the inherited reader are logged and turned into null. Failures while
        // building the copy above propagate instead, and execute wraps them in WFException.
        try {
			return this.getProcessElements(dynamicConfigScheme, resourceCopy);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return null;
		}
	}

}
