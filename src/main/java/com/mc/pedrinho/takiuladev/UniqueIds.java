package com.mc.pedrinho.takiuladev;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueIds {
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * A new id on each call, for PendingIntent request codes.
	 */
	static int next() {
		return lastId.incrementAndGet();
	}
}
