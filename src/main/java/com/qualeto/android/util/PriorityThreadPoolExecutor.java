/*
 * A fixed-size thread pool whose waiting tasks sit in a PriorityBlockingQueue. Tasks submitted
 * through the pool are wrapped by newTaskFor in a future that compares by the wrapped runnable, so
 * queued work is taken in the runnables' own compareTo order. An AtomicInteger counter is exposed
 * for callers to draw values from.
 */
package com.qualeto.android.util;

import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadPoolExecutor<T extends RunnableWithPriority<T>> extends ThreadPoolExecutor {

	private final AtomicInteger index = new AtomicInteger();

	public PriorityThreadPoolExecutor(int poolSize) {
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// poolSize. Extra tasks wait in priority order.
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	public AtomicInteger getIndex() {
		return index;
	}

	@Override
	protected <V> RunnableFuture<V> newTaskFor(Runnable runnable, V value) {
		return new PriorityFutureTask<V>(runnable, value);
	}

	private static class PriorityFutureTask<V> extends FutureTask<V> implements Comparable<PriorityFutureTask<?>> {

		private final Runnable runnable;

		PriorityFutureTask(Runnable runnable, V value) {
			super(runnable, value);
			this.runnable = runnable;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(PriorityFutureTask<?> another) {
			// The wrapped runnable must be Comparable to the other runnable; otherwise this cast
			// or compareTo throws ClassCastException when the queue orders tasks.
			return ((Comparable<Object>) runnable).compareTo(another.runnable);
		}
	}
}
