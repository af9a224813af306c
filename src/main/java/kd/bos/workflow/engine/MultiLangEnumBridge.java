package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text, resource key and project of a multilingual description, and loads it in
 * the current language through {@link ResManager}.
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public LocaleString toLocaleString() {
        // Gives the text as a LocaleString. loadKDString gives a single string in the current
        // language instead.
        return ResManager.getLocaleString(description, resourceID, systemType);
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
