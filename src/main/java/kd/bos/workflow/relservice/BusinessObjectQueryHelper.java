package kd.bos.workflow.relservice;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Reads the metadata of the business objects the processes run on.
 */
public class BusinessObjectQueryHelper {

    private BusinessObjectQueryHelper() {
    }

    /**
     * The metadata is read from the platform's metadata cache by entity number.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
