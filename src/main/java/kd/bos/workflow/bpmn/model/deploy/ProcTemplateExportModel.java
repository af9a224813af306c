/*
 * Carries process templates as dynamic objects in a deploy model. getDCBinder returns one shared
 * ProcTemplateImportBinder, which recognizes this class's root element name.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

public class ProcTemplateExportModel extends DeployModel {

	private List<DynamicObject> templates = new ArrayList<>();
	private static final ProcTemplateImportBinder PROCTPL_IMPORT_BINDER = new ProcTemplateImportBinder();

	@CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
	public List<DynamicObject> getTemplates() {
		return templates;
	}

	public static DcBinder getDCBinder() {
		return PROCTPL_IMPORT_BINDER;
	}
}
