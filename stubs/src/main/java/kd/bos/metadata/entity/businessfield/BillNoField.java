/* Stand-in for the host platform: the bill number field item of entity design metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillNoField extends Field<Object> {
}
