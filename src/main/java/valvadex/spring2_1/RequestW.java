/*
 * Adapts a Spring reactive request to the agent's Request view, giving the method name and the URI
 * path without its query, so "/gw?q=1" gives "/gw".
 */
package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;

public class RequestW implements Request {
	private final ServerHttpRequest request;

	public RequestW(ServerHttpRequest request, ServerWebExchange exchange) {
		this.request = request;
	}

	public String getRequestURI() {
		return request.getURI().getPath();
	}

	public String getMethod() {
		return request.getMethodValue();
	}
}
