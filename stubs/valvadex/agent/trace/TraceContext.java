// Stands in for the agent's TraceContext: one transaction and the steps it records.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.Response;

public class TraceContext {
	private static final AtomicLong ids = new AtomicLong();
	private static final String POID = ManagementFactory.getRuntimeMXBean().getName();

	public long txid = ids.incrementAndGet();
	public long mtid = ids.incrementAndGet();
	public Object option;
	public final String name;
	public final Response response;
	public final List<Object> steps = new CopyOnWriteArrayList<Object>();
	public int status;
	public Throwable error;
	public boolean forwarded;

	public TraceContext(String name, Response response) {
		this.name = name;
		this.response = response;
	}

	public void asyncForward() {
		forwarded = true;
	}

	public static String transferPOID() {
		return POID;
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public static long getNextCallerStepId() {
		return ids.incrementAndGet();
	}

	public String toString() {
		return "tx " + txid + " " + name + " status=" + status + (error == null ? "" : " error=" + error) + " steps=" + steps;
	}
}
