// Stands in for the agent's view of an incoming request.
package valvadex.agent.api.trace;

public interface Request {
	String getRequestURI();

	String getMethod();
}
