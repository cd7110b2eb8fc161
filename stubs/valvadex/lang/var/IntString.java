// Stands in for the agent's IntString pair.
package valvadex.lang.var;

public class IntString {
	public int v1;
	public String v2;
}
