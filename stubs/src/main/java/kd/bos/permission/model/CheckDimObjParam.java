/* Stand-in for the host platform: a dimension object of a permission check. */
package kd.bos.permission.model;

public class CheckDimObjParam {
}
