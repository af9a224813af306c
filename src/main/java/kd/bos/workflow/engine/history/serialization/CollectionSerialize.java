/*
 * Holder written as one wrapper element: a growable list of dynamic objects and a multilanguage
 * flag that defaults to true. Items are appended one at a time or in bulk. The annotations expose
 * the list as a collection of DynamicObject and the flag as property Multilanguage.
 */
package kd.bos.workflow.engine.history.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CollectionSerialize {

    private List<DynamicObject> dynamicObjects = new ArrayList<>(10);
    private boolean multilanguage = true;

    @CollectionPropertyAttribute(collectionItemPropertyType = DynamicObject.class)
    public List<DynamicObject> getDynamicObjects() {
        return dynamicObjects;
    }

    @SimplePropertyAttribute(name = "Multilanguage")
    @DefaultValueAttribute("true")
    public boolean isMultilanguage() {
        return multilanguage;
    }

    public void setMultilanguage(boolean multilanguage) {
        this.multilanguage = multilanguage;
    }

    public void addDynamicObjects(List<DynamicObject> dynamicObjects) {
        // Appends in the given order and keeps duplicates; a null list throws NullPointerException
        // from addAll.
        this.dynamicObjects.addAll(dynamicObjects);
    }

    public void addDynamicObject(DynamicObject dynamicObject) {
        dynamicObjects.add(dynamicObject);
    }


}
