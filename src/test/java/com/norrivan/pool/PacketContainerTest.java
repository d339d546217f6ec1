package com.norrivan.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;

public class PacketContainerTest {
	private static final int SIZE = 1 << 20;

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
		long before = direct();
		pool.release(p);
		assertEquals(before - SIZE, direct());
	}

	@Test
	public void dengPoolKeepsUntilFullThenFrees() {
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
	public void arrayPoolNeverFrees() {
		ObjectPool<PacketContainer> pool = new ArrayObjectPool<>(() -> new PacketContainer(SIZE), 2);
		PacketContainer p = pool.take();
		long before = direct();
		pool.release(p);
		assertEquals(before, direct());
		pool.take();
		assertSame(p, pool.take());
		assertThrows(AssertionError.class, () -> new ArrayObjectPool<>(() -> new PacketContainer(8), 3));
	}
}
