/*
 * Maps XML element names to entity types so that an ExportScheme and the workflow entities stored
 * with it can be written and read, and gives the "context" property its own XML form.
 * tryBindToType maps the root name to the ORM type of the ExportScheme class. It maps each
 * recognized workflow or form entity name to the cached entity metadata. The write and read
 * overrides are a pair: a "context" value written as CDATA is read back from that element's text.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

import org.dom4j.Element;

public class ExportSchemeBinder extends DcBinder {

    /**
     * Any name not listed returns null. Each branch looks up the metadata cache with the element
     * name itself, except the audit-comment branch below, which accepts two names.
     */
    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        if ("ExportScheme".equals(elementName)) {
            return OrmUtils.getDataEntityType(ExportScheme.class);
        } else if ("wf_processdynamicconfig".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_processdynamicconfig");
        } else if ("wf_processdefinition".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_processdefinition");
        } else if ("wf_model".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_model");
        } else if ("wf_processconfig".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_processconfig");
        } else if ("wf_processcagetory".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_processcagetory");
        } else if ("wf_deployment".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_deployment");
        } else if ("wf_participantmodelconfig".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_participantmodelconfig");
        } else if ("wf_conditionalrule".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_conditionalrule");
        } else if ("wf_resource".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_resource");
        } else if ("wf_role".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_role");
        } else if ("wf_billsubjectmodel".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_billsubjectmodel");
        } else if ("wf_orgtype".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_orgtype");
        } else if ("bos_mobileformconfig".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("bos_mobileformconfig");
        } else if ("wf_mbillsummary_cfg".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_mbillsummary_cfg");
        } else if ("wf_commonauditcommenttree".equals(elementName) || "wf_commonauditcomment".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_commonauditcommenttree");
        } else if ("wf_auditcommentgroup".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_auditcommentgroup");
        } else if ("wf_expressionext".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_expressionext");
        } else if ("wf_keyauditor".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_keyauditor");
        } else {
            return null;
        }
    }

    @Override
    public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
        // Only the property named "context" is handled here; every other simple property goes to
        // the inherited writer.
        if ("context".equals(property.getName())) {
            // The value is cast to String, so this branch expects the context property to hold a
            // string.
            String value = (String) property.getValue(entity);
            Element propElemnt = serObj.addElement(property.getName());
            // Writing the value as CDATA keeps markup characters in it, such as < or &, as literal
            // text rather than escaped entities.
            propElemnt.addCDATA(value);
            // Returning true here skips the inherited writer for this property, so context appears
            // only as this CDATA child element.
            return true;
        }
        return super.writeSimpleProperty(serObj, property, entity);

    }

    @Override
    public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        if ("context".equals(property.getName())) {
            // dom4j's getStringValue returns the element's text content including CDATA sections,
            // which reverses the wrapping done in writeSimpleProperty.
            property.setValue(entity, propElement.getStringValue());
            return true;
        } else {
            return super.readSimpleProperty(property, propElement, entity);
        }
    }
}
