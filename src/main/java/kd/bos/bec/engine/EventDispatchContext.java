/*
 * Carries the data a single event dispatch needs as mutable bean properties. These are the event,
 * the matched subscription and service, how errors are handled and notified, the JSON payload, the
 * executor value, a request-context map and the source language. Callers fill it through the
 * setters and read it back through the getters. Nothing is validated, and every field may be null.
 */
package kd.bos.bec.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

/**
 * Implements Serializable, but every instance field is transient, so Java's default serialization
 * writes none of them. A deserialized instance has all fields null, including _requestContext_,
 * because the field initializer does not run during deserialization.
 */
public class EventDispatchContext implements Serializable {

    /**
     * Named strategy values; setErrorStrategy accepts any string and does not compare it against
     * these.
     */
    public static final String ERRORSTRATEGY_RETRY = "retry";
    public static final String ERRORSTRATEGY_IGNORE = "ignore";
    public static final String ERRORSTRATEGY_DONOTHING = "donothing";

    /**
     * Fixed so that a changed class keeps stream compatibility, although no field state is
     * actually written.
     */
    private static final long serialVersionUID = 8069289194399115940L;
    private transient KDBizEvent event;
    private transient Long subscriptionId;
    private transient String subscriptionConfig;
    private transient String subscriptionNumber;


    private transient Long serviceId;
    private transient String serviceNumber;
    private transient String errorNotify;
    private transient String errorStrategy;
    private transient String json;
    private transient String executorvalue;

    /**
     * Starts as an empty HashMap on normal construction. The setter can replace it with any map,
     * including null.
     */
    private transient Map<String, Object> _requestContext_ = new HashMap<>();

    private transient String appNumForSubApp;
    private transient String eventBizkeyLine;

    private transient String srcLang;

    public KDBizEvent getEvent() {
        return event;
    }

    public void setEvent(KDBizEvent event) {
        this.event = event;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public void setSubscriptionConfig(String subscriptionConfig) {
        this.subscriptionConfig = subscriptionConfig;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }


    /**
     * Returns the live map rather than a copy, so entries put by a caller are seen by every other
     * holder of this context.
     */
    public Map<String, Object> get_requestContext_() {
        return _requestContext_;
    }

    public void set_requestContext_(Map<String, Object> _requestContext_) {
        this._requestContext_ = _requestContext_;
    }

    public String getErrorNotify() {
        return errorNotify;
    }

    public void setErrorNotify(String errorNotify) {
        this.errorNotify = errorNotify;
    }

    public String getExecutorvalue() {
        return executorvalue;
    }

    public void setExecutorvalue(String executorvalue) {
        this.executorvalue = executorvalue;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public void setErrorStrategy(String errorStrategy) {
        this.errorStrategy = errorStrategy;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber(String subscriptionNumber) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getAppNumForSubApp() {
        return appNumForSubApp;
    }

    public void setAppNumForSubApp(String appNumForSubApp) {
        this.appNumForSubApp = appNumForSubApp;
    }

    public void setEventBizkeyLine(String eventBizkeyLine) {
        this.eventBizkeyLine = eventBizkeyLine;
    }

    public String getEventBizkeyLine() {
        return eventBizkeyLine;
    }

    public String getSrcLang() {
        return srcLang;
    }

    public void setSrcLang(String srcLang) {
        this.srcLang = srcLang;
    }
}
