/*
 * Mutable holder that groups the hr SampleCurve with the bpAuto and bpMan BPCurve values for a
 * report chart. Each field stays null until its setter is called, and getters return the stored
 * reference as is.
 */
package ch.schiller.recording.rhythmecg.report.component.chart;

import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.SampleCurve;

public final class ChartData {
	private SampleCurve hr;
	private BPCurve bpAuto;
	private BPCurve bpMan;

	public SampleCurve getHr() {
		return hr;
	}

	public void setHr(SampleCurve hr) {
		this.hr = hr;
	}

	public BPCurve getBpAuto() {
		return bpAuto;
	}

	public void setBpAuto(BPCurve bpAuto) {
		this.bpAuto = bpAuto;
	}

	public BPCurve getBpMan() {
		return bpMan;
	}

	public void setBpMan(BPCurve bpMan) {
		this.bpMan = bpMan;
	}
}
