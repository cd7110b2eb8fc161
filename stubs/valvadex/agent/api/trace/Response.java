// Stands in for the agent's view of a response.
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();
}
