package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * A plug-in subscribed to business events: handles each event it is given.
 */
public interface IEventServicePlugin {

    /** Handles the event and gives the plug-in's result; nothing by default. */
    default Object handleEvent(KDBizEvent event) {
        // Plug-ins that do not override this method give null to the caller.
        return null;
    }
}
