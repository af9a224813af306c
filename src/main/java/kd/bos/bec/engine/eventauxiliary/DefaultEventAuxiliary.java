/*
 * Base class for event auxiliaries that supplies one shared lookup: which configured parameters of
 * an event definition are marked for pass-through. Subclasses call getTransferEventArgs with the
 * event number and treat each returned confignumber as a dotted path into their own source data.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.model.EventArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class DefaultEventAuxiliary implements IEventAuxiliary {

    /**
     * 获取事件定义表的事件配置项目中标记为透传的参数。
     */
    public List<EventArgs> getTransferEventArgs(String eventNumber) {
        QFilter evtfilter = new QFilter("number", "=", eventNumber);
        String selectFields = "id,number,type,config.configname,config.istransfer,config.confignumber,config.configtype,config.configdescription";
        // Loads a single event definition by number with only its config entry fields. An unknown
        // number yields null here, and the method then returns an empty list, so callers produce
        // objects with no transferred fields.
        DynamicObject eventModel = BusinessDataServiceHelper.loadSingle(EventConstants.EVT_EVENT, selectFields, new QFilter[]{evtfilter});
        List<EventArgs> transferEventArgs = new ArrayList<>();
        if (eventModel != null && eventModel.getDynamicObjectCollection("config") != null) {
            DynamicObjectCollection configs = eventModel.getDynamicObjectCollection("config");
            for (DynamicObject i : configs) {
                // Only entries flagged istransfer are copied, in the order of the config
                // collection.
                boolean isTransfer = i.getBoolean("istransfer");
                if (isTransfer) {
                    EventArgs args = new EventArgs();
                    args.setConfignumber(i.getString("confignumber"));
                    args.setConfigtype(i.getString("configtype"));
                    args.setConfigdescription(i.getString("configdescription"));
                    args.setConfigname(i.getString("configname"));
                    transferEventArgs.add(args);
                }
            }
        }
        return transferEventArgs;
    }

}
