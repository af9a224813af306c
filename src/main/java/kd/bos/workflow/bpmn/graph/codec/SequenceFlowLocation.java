/*
 * Holds the entry and exit connection points chosen for a sequence flow, as fractional x/y strings
 * of the node bounds, together with any reserved bend points.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.GraphicInfo;

public class SequenceFlowLocation {
	private String entryX;
	private String entryY;
	private String exitX;
	private String exitY;

	/**
	 * The list starts empty, so getInfos returns null only after setInfos is given null.
	 */
	private List<GraphicInfo> infos = new ArrayList<GraphicInfo>();

	public SequenceFlowLocation() {

	}

	/**
	 * One point serves as both entry and exit, as used when the same point is chosen on both
	 * nodes.
	 */
	public SequenceFlowLocation(final String x, final String y) {
		this.exitX = x;
		this.entryX = x;
		this.exitY = y;
		this.entryY = y;
	}

	public SequenceFlowLocation(final String entryX, final String entryY, final String exitX, final String exitY) {
		this.entryX = entryX;
		this.entryY = entryY;
		this.exitX = exitX;
		this.exitY = exitY;
	}

	public String getEntryX() {
		return entryX;
	}

	public void setEntryX(final String entryX) {
		this.entryX = entryX;
	}

	public String getEntryY() {
		return entryY;
	}

	public void setEntryY(final String entryY) {
		this.entryY = entryY;
	}

	public String getExitX() {
		return exitX;
	}

	public void setExitX(final String exitX) {
		this.exitX = exitX;
	}

	public String getExitY() {
		return exitY;
	}

	public void setExitY(final String exitY) {
		this.exitY = exitY;
	}

	public List<GraphicInfo> getInfos() {
		return infos;
	}

	public void setInfos(final List<GraphicInfo> infos) {
		this.infos = infos;
	}
}
