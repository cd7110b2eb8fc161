// Stands in for the agent's HttpcStepX: one outbound call of a transaction.
package valvadex.lang.step;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcStepX {
	public final HttpCallSpec spec;
	public long stepId;
	public int status;
	public String reason;
	public Throwable error;

	public HttpcStepX(HttpCallSpec spec) {
		this.spec = spec;
		stepId = spec.stepId;
	}

	public String toString() {
		return spec.driver + " " + spec.host + ":" + spec.port + " " + spec.url + " step=" + stepId + " status=" + status
				+ (reason == null ? "" : " " + reason) + (error == null ? "" : " error=" + error);
	}
}
