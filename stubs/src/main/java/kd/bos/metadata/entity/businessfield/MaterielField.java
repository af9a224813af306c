/* Stand-in for the host platform: a material reference field item of entity design metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class MaterielField extends Field<Object> {
}
