/* Stand-in for the host platform: a message an operation reports (title and text). */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	String getTitle();

	String getMessage();
}
