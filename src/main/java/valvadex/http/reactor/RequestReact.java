/*
 * Adapts a Reactor Netty server request to the agent's Request view, giving the HTTP method name
 * and only the path of the URI, so "/srv?x=1" gives "/srv".
 */
package valvadex.http.reactor;

import io.netty.handler.codec.http.QueryStringDecoder;
import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.api.trace.Request;

public class RequestReact implements Request {
	private final HttpServerRequest request;

	public RequestReact(HttpServerRequest request) {
		this.request = request;
	}

	public String getRequestURI() {
		return new QueryStringDecoder(request.uri()).path();
	}

	public String getMethod() {
		return request.method().name();
	}
}
