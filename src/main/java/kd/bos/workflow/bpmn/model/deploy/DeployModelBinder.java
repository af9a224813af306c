/*
 * Customizes DCXML binding for deployment models by mapping element names to entity types and
 * writing a property named context as CDATA. The DeployModel root element resolves to the ORM type
 * of DeployModel. Each other known name resolves to the EntityMetadataCache entity type of the
 * same name, and unknown names give null. The read override returns the context element's text, so
 * the CDATA written by the write override round-trips.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;

import org.dom4j.Element;

public class DeployModelBinder extends DcBinder {

    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        if ("DeployModel".equals(elementName)) {
            return OrmUtils.getDataEntityType(DeployModel.class);
        } else if ("wf_model".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_model");
        } else if ("wf_processcagetory".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_processcagetory");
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
        }

        // An unrecognized element name yields null instead of throwing.
        return null;
    }

    @Override
    public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
        if ("context".equals(property.getName())) {
            // 设置了CDATA, 避免被转义
            String value = (String) property.getValue(entity);

            // The value goes into a CDATA section under an element named after the property, so
            // characters such as < and & stay unescaped. Returning true tells the caller the
            // property has been handled.
            Element propElemnt = serObj.addElement(property.getName());
            propElemnt.addCDATA(value);
            return true;
        }

        return super.writeSimpleProperty(serObj, property, entity);
    }

    @Override
    public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        if ("context".equals(property.getName())) {
            property.setValue(entity, propElement.getStringValue());
            return true;
        }

        // All other properties use the base DcBinder handling.
        return super.readSimpleProperty(property, propElement, entity);
    }

}
