package kd.bos.workflow.util;

import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfUtils;

/**
 * The languages the workflow's multilingual texts are kept in.
 */
public class WfComMultiLangUtil {

    private WfComMultiLangUtil() {
    }

    /**
     * Gives the same languages as WfUtils.getSupportLangs, unchanged.
     */
    public static Lang[] getSupportLangs() {
        return WfUtils.getSupportLangs();
    }
}
