/*
 * Works out which storage keys apply to the current thread and which entity numbers take part in
 * separate storage.
 */
package kd.bos.workflow.engine.impl.persistence.separatestorage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.thread.ThreadTruck;

public class SeparateStorageUtil {
    public static final String ID = "id";

    /**
     * A known key on the thread narrows the result to that one key; a missing, blank or unknown
     * key yields every key from SeparateStorageType. Either way, each call returns a new list.
     */
    public static List<String> getSeparateStorageKeys() {
        List<String> separateStorageKeys = new ArrayList<String>();
        String separateStorageKey = (String) ThreadTruck.get("separateStorageKey");
        if (SeparateStorageType.isExist(separateStorageKey)) {
            separateStorageKeys.add(separateStorageKey);
        } else {
            separateStorageKeys = SeparateStorageType.getSeparateStorageKeys();
        }
        return separateStorageKeys;
    }

    /**
     * Matches the same nine entity numbers that EntityMappingConvertFactory registers, so an
     * entity added there also needs its number here.
     */
    public static boolean isSupportSeparateStorage(String entityNumber) {
        return "wf_hiprocinst".equals(entityNumber) || "wf_hiactinst".equals(entityNumber)
                || "wf_hitaskinst".equals(entityNumber) || "wf_hicomment".equals(entityNumber)
                || "wf_hiparticipant".equals(entityNumber) || "wf_hivarinst".equals(entityNumber)
                || "wf_hiuseractinst".equals(entityNumber) || "wf_hidynamicresource".equals(entityNumber)
                || "wf_taskjob".equals(entityNumber);
    }
}
