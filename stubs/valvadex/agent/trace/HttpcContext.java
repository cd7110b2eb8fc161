// Stands in for the agent's HttpcContext: an outbound call in progress.
package valvadex.agent.trace;

public class HttpcContext {
	public TraceContext context;
	public Object step;
}
