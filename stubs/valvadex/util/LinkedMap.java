// Stands in for the agent's LinkedMap: a map that drops its eldest entry past its max.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedMap<K, V> extends LinkedHashMap<K, V> {
	private int max = Integer.MAX_VALUE;

	public LinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public LinkedMap<K, V> setMax(int max) {
		this.max = max;
		return this;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
