/*
 * Serializable settings of one message channel; AbstractMessageServiceHandler.setConfig hands an
 * instance to a handler, which keeps it in its config field.
 */
package kd.bos.workflow.engine.msg;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * One configured message channel: its key, name, handler class and whether it is available.
 */
public class MessageServiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String serviceKey;
    private String serviceName;
    /**
     * Localised name kept apart from the plain serviceName; nothing here keeps the two in step.
     */
    private ILocaleString messageServiceName;
    /**
     * The handler class is held as a name string, not as a Class object.
     */
    private String serviceClass;
    /**
     * Stored as an unparsed string.
     */
    private String mobileappconfig;
    /**
     * Primitive, so false until setAvaliable(true) is called.
     */
    private boolean avaliable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public ILocaleString getMessageServiceName() {
        return messageServiceName;
    }

    public void setMessageServiceName(ILocaleString messageServiceName) {
        this.messageServiceName = messageServiceName;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getMobileappconfig() {
        return mobileappconfig;
    }

    public void setMobileappconfig(String mobileappconfig) {
        this.mobileappconfig = mobileappconfig;
    }

    public boolean isAvaliable() {
        return avaliable;
    }

    public void setAvaliable(boolean avaliable) {
        this.avaliable = avaliable;
    }
}
