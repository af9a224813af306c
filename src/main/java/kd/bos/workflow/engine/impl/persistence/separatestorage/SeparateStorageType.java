/*
 * Lists the storage keys: "original" for the standard storage and "nocode" for the separate
 * copies, with lookups over these keys.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public enum SeparateStorageType {
    ORIGINAL("original"),
    NOCODE("nocode");

    private String key;

    SeparateStorageType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A blank or null key gives false; otherwise matching is exact and case-sensitive against each
     * key.
     */
    public static boolean isExist(String key) {
        if (StringUtils.isNotBlank(key)) {
            for (SeparateStorageType ssk : SeparateStorageType.values()) {
                if (key.equals(ssk.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new list in declaration order, ["original", "nocode"], so callers may change it
     * without affecting other calls.
     */
    public static List<String> getSeparateStorageKeys() {
        List<String> separateStorageKeys = new ArrayList<String>(SeparateStorageType.values().length);
        for (SeparateStorageType ssk : SeparateStorageType.values()) {
            separateStorageKeys.add(ssk.getKey());
        }
        return separateStorageKeys;
    }

    public static int getSeparateStorageKeysNum() {
        return getSeparateStorageKeys().size();
    }
}
