package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {

	/** The txid that ReactorHttpHandlerAdapter wrote into the request, or 0. */
	public static long getTxid(ServerHttpRequest request) {
		return CastUtil.clong(request.getHeaders().getFirst("wtp-tx-exchange"));
	}
}
