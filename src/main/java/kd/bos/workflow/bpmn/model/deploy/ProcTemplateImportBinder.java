/*
 * Resolves element names in a process template package. The root name maps to the ORM type of
 * ProcTemplateExportModel, and the template and template category names map to cached entity
 * metadata; every other name is passed on to DeployModelBinder.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * 包格式说明：
 * 
 * <pre>
 * &lt;ProcTemplateExportModel&gt;
 * 		&lt;wf_proctemplatecategory&gt;
 * 			...
 * 		&lt;/wf_proctemplatecategory&gt;
 * 		...
 * 		&lt;wf_proctemplate&gt;
 * 			...
 * 		&lt;/wf_proctemplate&gt;
 * 		...
 * &lt;/ProcTemplateExportModel&gt;
 * </pre>
 *
 */
public class ProcTemplateImportBinder extends DeployModelBinder {

	@Override
	public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
		// A switch on a null string throws NullPointerException, so elementName must not be null.
		switch (elementName) {
		case "ProcTemplateExportModel":
			return OrmUtils.getDataEntityType(ProcTemplateExportModel.class);
		case "wf_proctemplate":
			return EntityMetadataCache.getDataEntityType("wf_proctemplate");
		case "wf_proctemplatecategory":
			return EntityMetadataCache.getDataEntityType("wf_proctemplatecategory");
		default:
			return super.tryBindToType(elementName, attributes);
		}
	}

}
