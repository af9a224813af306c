/*
 * Base for workflow model elements. It holds an id, a number, the element's XML row and column,
 * and an ExtensionAttributesImpl that stores extension elements and attributes, each grouped by
 * name into lists. Every extension getter, setter and adder works through that one holder, which
 * the constructor creates. setValues copies another element's id, number and cloned extension data
 * into this one, and subclass clone methods can build on it. copy rewrites the id and every
 * extension attribute value in place, replacing the old model key with the new one through
 * getCopyValueForReplace, while the property readers go through SpecialPropertyUtil.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

import org.apache.commons.lang.StringUtils;

public abstract class BaseElement implements WorkflowElement, HasExtensionAttributes {

	protected static Log log = LogFactory.getLog(BaseElement.class);
	
    protected String id;
    protected String number;
    protected int xmlRowNumber;
    protected int xmlColumnNumber;
    /**
     * One holder serves both extension elements and attributes. The accessors below dereference it
     * without a null check, so setting it to null makes them throw; copyForExtensionAttributes is
     * the only method that checks for null.
     */
    protected ExtensionAttributesImpl extensionAttributesImpl;

    
    public ExtensionAttributesImpl getExtensionAttributesImpl() {
		return extensionAttributesImpl;
	}

	public void setExtensionAttributesImpl(ExtensionAttributesImpl extensionAttributesImpl) {
		this.extensionAttributesImpl = extensionAttributesImpl;
	}

	public BaseElement() {
        super();
        extensionAttributesImpl = new ExtensionAttributesImpl();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @TransIgnore
    public int getXmlRowNumber() {
        return xmlRowNumber;
    }

    public void setXmlRowNumber(int xmlRowNumber) {
        this.xmlRowNumber = xmlRowNumber;
    }

    @TransIgnore
    public int getXmlColumnNumber() {
        return xmlColumnNumber;
    }

    public void setXmlColumnNumber(int xmlColumnNumber) {
        this.xmlColumnNumber = xmlColumnNumber;
    }

    public Map<String, List<ExtensionElement>> getExtensionElements() {
        return extensionAttributesImpl.getExtensionElements();
    }
    
    /**
     * Groups elements by name: the first element with a given name creates its list, and later
     * ones are appended to it. For example, adding two elements named "a" leaves one key "a"
     * holding a two-item list. A null element, or one whose name is null or empty, is ignored
     * without error.
     */
    public void addExtensionElement(ExtensionElement extensionElement) {
    	if (extensionElement != null) {
    		if (StringUtils.isNotEmpty(extensionElement.getName())) {
    			List<ExtensionElement> elementList = null;
    			if (!getExtensionElements().containsKey(extensionElement.getName())){
    				elementList = new ArrayList<ExtensionElement>();
    				getExtensionElements().put(extensionElement.getName(), elementList);
    			}
    			getExtensionElements().get(extensionElement.getName()).add(extensionElement);
    		}	
    	} 
    }

    public void setExtensionElements(Map<String, List<ExtensionElement>> extensionElements) {
        extensionAttributesImpl.setExtensionElements(extensionElements);
    }

    public Map<String, List<ExtensionAttribute>> getAttributes() {
    	return extensionAttributesImpl.getAttributes();
    }
    
    /**
     * Returns the value of the first attribute under the name whose namespace matches. A null
     * namespace matches only attributes whose namespace is null; it is not a wildcard. For
     * example, if the entries under "a" have namespaces "ns" and then null,
     * getAttributeValue(null, "a") skips the first and returns the second's value. The result is
     * null when the name is absent, its list is empty or nothing matches.
     */
    public String getAttributeValue(String namespace, String name) {
        List<ExtensionAttribute> attributes = getAttributes().get(name);
        if (attributes != null && !attributes.isEmpty()) {
            for (ExtensionAttribute attribute : attributes) {
                if ((namespace == null && attribute.getNamespace() == null) || (namespace != null && namespace.equals(attribute.getNamespace()))) {
                    return attribute.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Finds only attributes whose namespace is null.
     */
    public String getAttributeValue(String name) {
        return getAttributeValue(null, name);
    }
    
    /**
     * Drops the whole list for the name, so attributes under that name in every namespace are
     * removed.
     */
    public void removeAttribute(String name) {
    	getAttributes().remove(name);
    }
    
    /**
     * A call with exactly one String binds to the single-argument overload above, so this overload
     * serves several names. A null array is ignored.
     */
    public void removeAttribute(String ...name) {
    	if (name != null && name.length > 0) {
    		for (String n : name) {
    			getAttributes().remove(n);
    		}
    	}
    }
    
    /**
     * Uses the same grouping as addExtensionElement: attributes with the same name collect in one
     * list in insertion order, and null or nameless attributes are skipped.
     */
    public void addAttribute(ExtensionAttribute attribute) {
    	if (attribute != null) {
    		if (StringUtils.isNotEmpty(attribute.getName())) {
    			List<ExtensionAttribute> attributeList = null;
    			if (!extensionAttributesImpl.getAttributes().containsKey(attribute.getName())) {
    				attributeList = new ArrayList<ExtensionAttribute>();
    				extensionAttributesImpl.getAttributes().put(attribute.getName(), attributeList);
    			}
    			extensionAttributesImpl.getAttributes().get(attribute.getName()).add(attribute);
    		} 
    	} 
    }
    
    /**
     * Wraps the name and value in a new ExtensionAttribute. A null or empty name turns the call
     * into a no-op inside addAttribute.
     */
    public void addAttribute(String name, String value) {
        ExtensionAttribute attr = new ExtensionAttribute();
        attr.setName(name);
        attr.setValue(value);
        addAttribute(attr);
    }
    
    public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
        extensionAttributesImpl.setAttributes(attributes);
    }

    /**
     * Copies the id and number but not the XML row and column. Extension elements are replaced
     * only when the source has some. Each non-empty list is rebuilt by cloning its items, and null
     * or empty lists are dropped, so a source whose only list is empty leaves this element with an
     * empty map. A source with no extension elements leaves this element's own unchanged.
     */
    public void setValues(BaseElement otherElement) {
        setId(otherElement.getId());
        setNumber(otherElement.getNumber());
        
        if (otherElement.getExtensionElements() != null && !otherElement.getExtensionElements().isEmpty()) {
            Map<String, List<ExtensionElement>> extensionElements =
                    new LinkedHashMap<String, List<ExtensionElement>>(otherElement.getExtensionElements().size());
            for (String key : otherElement.getExtensionElements().keySet()) {
                List<ExtensionElement> otherElementList = otherElement.getExtensionElements().get(key);
                if (otherElementList != null && !otherElementList.isEmpty()) {
                    List<ExtensionElement> elementList = new ArrayList<ExtensionElement>(otherElementList.size());
                    for (ExtensionElement extensionElement : otherElementList) {
                        elementList.add(extensionElement.clone());
                    }
                    extensionElements.put(key, elementList);
                }
            }
            extensionAttributesImpl.setExtensionElements(extensionElements);
        }
        
        // Attributes, unlike extension elements, are always replaced. A source without attributes
        // leaves this element with an empty map.
        Map<String, List<ExtensionAttribute>> attributes = new LinkedHashMap<String, List<ExtensionAttribute>>();
        if (otherElement.getAttributes() != null && !otherElement.getAttributes().isEmpty()) {
            for (String key : otherElement.getAttributes().keySet()) {
                List<ExtensionAttribute> otherAttributeList = otherElement.getAttributes().get(key);
                if (otherAttributeList != null && !otherAttributeList.isEmpty()) {
                    List<ExtensionAttribute> attributeList = new ArrayList<ExtensionAttribute>(otherAttributeList.size());
                    for (ExtensionAttribute extensionAttribute : otherAttributeList) {
                        attributeList.add(extensionAttribute.clone());
                    }
                    attributes.put(key, attributeList);
                }
            }
        }
        extensionAttributesImpl.setAttributes(attributes);
    }
        
    public abstract BaseElement clone();
    
    /**
     * <p>
     * 获取基础对象的属性
     * </p>
     */
    public Object getPropertyValue(String propertyName) {
    	Object value = null;
    	// Any exception from SpecialPropertyUtil is logged and swallowed, so a null result may
    	// mean either an absent property or a failed read.
    	try {
			value = SpecialPropertyUtil.getProperty(this, propertyName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
    	return value;
    }
    
    /**
     * <p>
     * 获取自定义属性集合中的指定名称属性
     * </p>
     */
    public Object getCustomPropValue(String propertyName) {
    	Object value = null;
    	// Assumes customParams holds a List of CustomParam. The number match ignores case and the
    	// first match wins: with params "Amt" and then "amt", asking for "AMT" returns the value
    	// of "Amt". propertyName must not be null, and a missing customParams property yields
    	// null.
    	Object propValue = getPropertyValue("customParams");
    	if (propValue != null) {
    		List<CustomParam> customParams = (List<CustomParam>) propValue;
    		for (CustomParam customParam : customParams) {
    			if (propertyName.equalsIgnoreCase(customParam.getNumber())) {
    				value = customParam.getValue();
    				break;
    			}
    		}
    	}
    	return value;
    }
    
    /**
     * <p>
     * 获取BaseElement（单子、单子表单、流程、任务、事件）的扩展属性集合中的指定名称属性
     * </p>
     */
    public Object getExtPropValue(String propertyName) {
    	Object value = null;
    	Object propValue = getPropertyValue("extAttrGroup");
    	// Only a HashMap, or a subclass such as LinkedHashMap, is searched; null or any other type
    	// yields null. The key must equal propertyName exactly, including case, and the matching
    	// group's getExtAttrValue is returned.
    	if (propValue instanceof HashMap) {
    		Map<String, ExtendAttributeGroup> extAttrGroupMap = (Map<String, ExtendAttributeGroup>) propValue;
    		Iterator<Entry<String, ExtendAttributeGroup>> extAttrGroupIterator = extAttrGroupMap.entrySet().iterator();
    		while (extAttrGroupIterator.hasNext()) {
    			Entry<String, ExtendAttributeGroup> extAttrGroup = extAttrGroupIterator.next();
    			ExtendAttributeGroup extendAttributeGroup = extAttrGroup.getValue();
    			if (propertyName.equals(extAttrGroup.getKey())) {
    				value = extendAttributeGroup.getExtAttrValue();
    				break;
    			}
    		}
    	}
    	return value;
    }

	/**
	 * Changes this element in place and returns it: the old model key is replaced with the new one
	 * in the id and in every extension attribute value.
	 */
	public BaseElement copy(DuplicateModel model) {
		copyForItemId(model.getModelKeyOld(), model.getModelKey());
		copyForExtensionAttributes(model);
		return this;
	}
	
	private void copyForItemId(String oldValue, String newValue) {
		String itemIdNew = getCopyValueForReplace(getId(), oldValue, newValue);
		// The id changes only when the helper returns a non-empty string, so an empty result keeps
		// the old id.
		if(WfUtils.isNotEmpty(itemIdNew)){
			setId(itemIdNew);
		}
	}
	
	
	
	private void copyForExtensionAttributes(DuplicateModel model) {
		ExtensionAttributesImpl extensionAttrImpl = getExtensionAttributesImpl();
		if(null == extensionAttrImpl){
			return;
		}
		
		Map<String, List<ExtensionAttribute>> attributes = extensionAttrImpl.getAttributes();
		// With no attributes there is nothing to rewrite.
		if(null == attributes || 0 == attributes.size()){
			return;
		}
		
		Set<Entry<String, List<ExtensionAttribute>>> entrySet = attributes.entrySet();
		Iterator<Entry<String, List<ExtensionAttribute>>> ite = entrySet.iterator();
		Entry<String, List<ExtensionAttribute>> entry = null;
		List<ExtensionAttribute> value = null;
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		String attributeValueNew = null;
		while(ite.hasNext()){
			entry = ite.next();
			value = entry.getValue();
			if(null == value || 0 == value.size()){
				continue;
			}
			// Each ExtensionAttribute object is updated in place, so anything else holding the
			// same instance sees the new value. An empty replacement keeps the old value.
			for(ExtensionAttribute attribute : value){
				attributeValueNew = getCopyValueForReplace(attribute.getValue(), oldValue, newValue);
				if(WfUtils.isNotEmpty(attributeValueNew)){
					attribute.setValue(attributeValueNew);
				}
			}
		}
	}
     

    /**
     * All three copy helpers in this class derive their replaced strings here, so a subclass that
     * overrides this method changes them all.
     */
    protected String getCopyValueForReplace(String originalValue, String oldValue, String newValue) {
		return BpmnModelUtil.getCopyValueForReplace(originalValue, oldValue, newValue);
	}
    
    /**
     * Re-keys a condition rule for a copied model: its element id, its expression, and the
     * paramnumber and value of every row in the entryentity collection. A null entity is skipped,
     * but getDynamicObject() is dereferenced without a check. Each field keeps its old value when
     * its replacement comes back empty.
     */
    protected void copyForConditionalRuleEntity(ConditionalRuleEntity entity, String oldValue, String newValue) {
		if(null == entity){
			return;
		}
		
		String itemId = getCopyValueForReplace(entity.getElementid(), oldValue, newValue);
		if(WfUtils.isNotEmpty(itemId)){
			entity.setElementid(itemId);
		}
		
		String expression = getCopyValueForReplace(entity.getExpression(), oldValue, newValue);
		if(WfUtils.isNotEmpty(expression)){
			entity.setExpression(expression);
		}
		
		DynamicObjectCollection entities = entity.getDynamicObject().getDynamicObjectCollection("entryentity");
		if(WfUtils.isNotEmptyForCollection(entities)){
			String paramnumber = null;
			String value = null;
			for(DynamicObject conditionalEntity : entities){
				paramnumber = getCopyValueForReplace(conditionalEntity.getString("paramnumber"), oldValue, newValue);
				if(WfUtils.isNotEmpty(paramnumber)){
					conditionalEntity.set("paramnumber", paramnumber);
				}
				
				value = getCopyValueForReplace(conditionalEntity.getString("value"), oldValue, newValue);
				if(WfUtils.isNotEmpty(value)){
					conditionalEntity.set("value", value);
				}
			}
		}
	}
}
