/*
 * Checks three ObjectPool implementations for what happens to a released container: whether it is
 * kept for reuse or freed. A freed PacketContainer is detected by reading the JVM's "direct"
 * buffer pool through its management bean before and after release. The drop is expected to equal
 * the container size exactly, while a kept container leaves direct memory unchanged. A threaded
 * test also checks that a DengObjectPool loses no object when many take/release pairs run at once.
 */
package com.norrivan.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class PacketContainerTest {
	/**
	 * 1 MiB per container, large enough that one release shows up as an exact change in direct
	 * memory.
	 */
	private static final int SIZE = 1 << 20;

	/**
	 * Throws when the JVM lists no pool named "direct", so a missing pool cannot pass for zero
	 * use.
	 */
	private static long direct() {
		for (BufferPoolMXBean b : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if (b.getName().equals("direct")) {
				return b.getMemoryUsed();
			}
		}
		throw new IllegalStateException("no direct pool");
	}

	@Test
	public void dummyPoolFreesEveryReleasedPacket() {
		ObjectPool<PacketContainer> pool = new DummyObjectPool<>(() -> new PacketContainer(SIZE), 4);
		PacketContainer p = pool.take();
		// Read after take, so the new container's buffer is already counted in before.
		long before = direct();
		pool.release(p);
		assertEquals(before - SIZE, direct());
	}

	@Test
	public void dengPoolKeepsUntilFullThenFrees() {
		// Capacity 1: the first release fills the pool and keeps its buffer, the second finds it
		// full and frees, and the next take returns the kept container a.
		ObjectPool<PacketContainer> pool = new DengObjectPool<>(() -> new PacketContainer(SIZE), 1);
		PacketContainer a = pool.take();
		PacketContainer b = pool.take();
		long before = direct();
		pool.release(a);
		assertEquals(before, direct());
		pool.release(b);
		assertEquals(before - SIZE, direct());
		assertSame(a, pool.take());
	}

	@Test
	public void dengPoolKeepsEveryObjectUnderConcurrentUse() throws Exception {
		AtomicInteger made = new AtomicInteger();
		// The factory counts every object it makes, so the end check can tell a pooled object from
		// a newly made one.
		ObjectPool<Cleanable> pool = new DengObjectPool<>(() -> {
			made.incrementAndGet();
			return new Cleanable() {
				public void clean() {
				}
			};
		}, 64);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 200_000; n++) {
					pool.release(pool.take());
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// Every object made is back in the pool and comes out again without a new one being made.
		int n = made.get();
		// Identity set, so n distinct objects are counted even if two of them compared equal.
		Set<Cleanable> taken = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int i = 0; i < n; i++) {
			taken.add(pool.take());
		}
		// Taking n objects made no new one and gave n distinct ones, so no object was dropped or
		// handed out twice during the threaded run.
		assertEquals(n, made.get());
		assertEquals(n, taken.size());
	}

	@Test
	public void arrayPoolNeverFrees() {
		ObjectPool<PacketContainer> pool = new ArrayObjectPool<>(() -> new PacketContainer(SIZE), 2);
		PacketContainer p = pool.take();
		long before = direct();
		pool.release(p);
		assertEquals(before, direct());
		// With capacity 2 the take right after the release gives another container and only the
		// next one gives p back.
		pool.take();
		assertSame(p, pool.take());
		// A capacity of 3 is refused with an AssertionError.
		assertThrows(AssertionError.class, () -> new ArrayObjectPool<>(() -> new PacketContainer(8), 3));
	}
}
