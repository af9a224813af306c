/*
 * Finds the time from which asynchronous messages are collected. A configured value in the
 * colon-separated "yyyy:MM:dd HH:mm:ss" pattern is parsed. Without one, the current time is used
 * and saved to the configuration center as a global entry under the async-message start-time key.
 */
package kd.bos.workflow.devopos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

import org.apache.commons.lang.time.DateFormatUtils;

public class WFDevopsUtils {

    private static final Log log = LogFactory.getLog(WFDevopsUtils.class);

    /**
     * get AsyncMessage Start Time; when none is configured, the current time is stored once as the start time
     *
     * @return the configured start time, or the current time
     */
    public static final Date getAsyncMessageStartTime() {
        Object timeStr = WfConfigurationUtil.getAsyncMessageBeginCollectTime();
        Date startTime = WfUtils.now();
        if(StringUtils.isNotBlank(timeStr)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            try {
                // A value that does not match the pattern is logged, and the current time is
                // returned instead; nothing is saved in that case.
                startTime = sdf.parse((String)timeStr);
            } catch (ParseException e) {
                log.info("format error" +WfUtils.getExceptionStacktrace(e));
            }
        } else {
            // The entry is saved only when the cache call for this fixed scene key returns more
            // than zero; otherwise the current time is returned without being stored.
            if(WfCacheHelper.putCurrentExecuteBySceneAndKey("collectJobStartTime101")>0) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("type", "global");
                dynamicObject.set("key", "wf.devops.asyncmessage.timing.starttime");
                // The value is written in the same pattern the parse branch reads, so a later call
                // gets this value back.
                dynamicObject.set("value", DateFormatUtils.format(startTime, "yyyy:MM:dd HH:mm:ss"));
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }

        return startTime;
    }
}
