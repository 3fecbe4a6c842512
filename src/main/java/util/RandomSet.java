package util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A fixed set of items from which one is picked at random.
 */
public class RandomSet<T> {
	private final List<T> items;

	@SafeVarargs
	public RandomSet(T... items) {
		this.items = List.of(items);
	}

	/** Returns one of the items, each equally likely. */
	public T pick() {
		// An empty set makes nextInt throw IllegalArgumentException, so at least one item is
		// needed.
		return items.get(ThreadLocalRandom.current().nextInt(items.size()));
	}
}
