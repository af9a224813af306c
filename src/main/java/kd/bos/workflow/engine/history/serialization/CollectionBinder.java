/*
 * Binder that maps element names to entity types for the JSON serializer it owns. It covers the
 * CollectionSerialize wrapper, activity instance history, operation log and identity link history.
 * The constructor sets the serializer to write full locale values and complex properties, and
 * limits the binder to database properties.
 */
package kd.bos.workflow.engine.history.serialization;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.EntityNumberConstant;

public class CollectionBinder extends DcBinder {

    /**
     * The serializer is created with this binder as its argument and is the same instance that
     * getDcJsonSerializer returns.
     */
    private DcJsonSerializer jser = new DcJsonSerializer(this);

    @Override
    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {

        // Names outside these four cases fall through to null.
        if ("CollectionSerialize".equals(elementName)) {
            return OrmUtils.getDataEntityType(CollectionSerialize.class);
        } else if (EntityNumberConstant.getHiActInstEntityNumber().equals(elementName)) {
            return EntityMetadataCache.getDataEntityType(EntityNumberConstant.getHiActInstEntityNumber());
        } else if ("wf_operationlog".equals(elementName)) {
            return EntityMetadataCache.getDataEntityType("wf_operationlog");
        } else if (EntityNumberConstant.getHiIdentityLinkEntityNumber().equals(elementName)) {
            return EntityMetadataCache.getDataEntityType(EntityNumberConstant.getHiIdentityLinkEntityNumber());
        }

        return null;
    }

    public CollectionBinder() {
        // Field initializers run before this body, so jser already exists here.
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        setOnlyDbProperty(true);
    }

    @Override
    public DcJsonSerializer getDcJsonSerializer() {
        return jser;
    }

}
