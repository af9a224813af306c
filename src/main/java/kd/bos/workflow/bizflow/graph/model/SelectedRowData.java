/*
 * Collects a list selection into one serializable value: the first Long primary key, the first
 * non-null entry entity key and every Long entry primary key of the selected rows, in row order.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class SelectedRowData implements Serializable {

    private static final long serialVersionUID = 562294026290753813L;

    private Long primaryKeyValue;

    private String entryEntityKey;

    private List<Long> entryPrimaryKeyValues = new ArrayList<>();

    public SelectedRowData() {
        super();
    }

    public SelectedRowData(ListSelectedRowCollection rows) {
        for (ListSelectedRow row : rows) {
            Object pkValue = row.getPrimaryKeyValue();
            // Only the first Long primary key is kept; later rows don't change it. For example,
            // rows with keys 10 and 11 give 10.
            if (this.primaryKeyValue == null && pkValue instanceof Long) {
                this.primaryKeyValue = (Long) pkValue;
            }
            String entryKey = row.getEntryEntityKey();
            // Tested on null, so a row with no entry key leaves the slot open for the next row's
            // key.
            if (this.entryEntityKey == null) {
                this.entryEntityKey = entryKey;
            }
            Object entryPkValue = row.getEntryPrimaryKeyValue();
            // Non-Long values, including null, are skipped; duplicate ids are kept.
            if (entryPkValue instanceof Long) {
                this.entryPrimaryKeyValues.add((Long) entryPkValue);
            }
        }
    }

    public Long getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Long primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    /**
     * Returns the live list, so changes made by callers alter this object.
     */
    public List<Long> getEntryPrimaryKeyValues() {
        return entryPrimaryKeyValues;
    }

    public void setEntryPrimaryKeyValues(List<Long> entryPrimaryKeyValues) {
        this.entryPrimaryKeyValues = entryPrimaryKeyValues;
    }
}
