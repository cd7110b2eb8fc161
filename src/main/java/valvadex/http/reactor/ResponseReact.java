/*
 * Adapts a Reactor Netty server response to the agent's Response view, reporting its status as a
 * number such as 404.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {
	private final HttpServerResponse response;

	public ResponseReact(HttpServerResponse response) {
		this.response = response;
	}

	public int getStatus() {
		return response.status().code();
	}
}
