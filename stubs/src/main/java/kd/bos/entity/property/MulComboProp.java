/* Stand-in for the host platform: a multi-select drop-down field; the value is the selected keys joined by commas. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
