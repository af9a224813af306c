/*
 * Describes one field an event hands to its subscribers as four plain strings (number, name, type,
 * description), read and written through getters and setters with no checks.
 */
package kd.bos.bec.model;

import java.io.Serializable;

/**
 * A field an event passes on to its subscribers: its path (number), name, type and description.
 */
public class EventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field's path; nothing here checks that it is set or unique among an event's fields.
     */
    private String confignumber;
    private String configname;
    private String configtype;
    /**
     * Free text for people, not used by any logic shown here.
     */
    private String configdescription;

    public String getConfignumber() {
        return confignumber;
    }

    public void setConfignumber(String confignumber) {
        this.confignumber = confignumber;
    }

    public String getConfigname() {
        return configname;
    }

    public void setConfigname(String configname) {
        this.configname = configname;
    }

    public String getConfigtype() {
        return configtype;
    }

    public void setConfigtype(String configtype) {
        this.configtype = configtype;
    }

    public String getConfigdescription() {
        return configdescription;
    }

    public void setConfigdescription(String configdescription) {
        this.configdescription = configdescription;
    }
}
