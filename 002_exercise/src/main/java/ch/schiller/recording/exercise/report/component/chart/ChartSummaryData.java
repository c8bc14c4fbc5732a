/*
 * Carries the input for SummaryChart.draw: load, heart-rate and METs sample curves, automatic and
 * manual blood-pressure curves, and the inherited background sections. Each field stays null until
 * set, and SummaryChart passes every one of them to its caption and curve drawers.
 */
package ch.schiller.recording.exercise.report.component.chart;

import ch.schiller.reporting.component.chart.BPCurve;
import ch.schiller.reporting.component.chart.SampleCurve;

public final class ChartSummaryData extends AbstractChartData {

	private SampleCurve load;
	private SampleCurve hr;
	private SampleCurve mets;
	private BPCurve bpAuto;
	private BPCurve bpMan;

	public SampleCurve getLoad() {
		return load;
	}

	public void setLoad(SampleCurve load) {
		this.load = load;
	}

	public SampleCurve getMets() {
		return mets;
	}

	public void setMets(SampleCurve mets) {
		this.mets = mets;
	}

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
