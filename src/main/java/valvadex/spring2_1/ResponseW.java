/*
 * Adapts a Spring reactive response to the agent's Response view.
 */
package valvadex.spring2_1;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {
	private final ServerHttpResponse response;

	public ResponseW(ServerHttpResponse response) {
		this.response = response;
	}

	public int getStatus() {
		HttpStatus status = response.getStatusCode();
		// A response with no status set yet reports 0 instead of failing.
		return status == null ? 0 : status.value();
	}
}
