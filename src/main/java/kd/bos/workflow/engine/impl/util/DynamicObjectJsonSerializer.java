/*
 * Converts DynamicObject data entities to and from JSON text with DcJsonSerializer, using a binder
 * tied to the entity type. Serializing writes non-database properties and default values too.
 * Parsing builds a new instance of the entity type looked up by form id and fills it from the
 * JSON.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 *	将动态实体序列化/反序列化
 */
public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        // With these two settings, properties not stored in the database, and values equal to
        // their defaults, are written to the JSON as well.
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        return jser.serializeToString(dataEntity, null);
    }
		
	//反序列化动态实体DynamicObject
    public static DynamicObject parseDynamicObjectJson(String data,String formId){
        // A blank form id gives null. A blank data string gives a new, unfilled instance of the
        // entity type.
        if (StringUtils.isNotBlank(formId)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            DynamicObject dataEntity = (DynamicObject)entityType.createInstance();
            if (StringUtils.isNotBlank(data)) {
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                // The serializer fills the given instance, and its return value is cast back and
                // used as the result.
                dataEntity = (DynamicObject)jser.deserializeFromString(data, dataEntity);
            }
            return dataEntity;
        }else {
            return null;
        }
        
	}

}
