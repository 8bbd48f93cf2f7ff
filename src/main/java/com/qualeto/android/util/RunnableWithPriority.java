/*
 * Base for tasks that both run and can be ordered against T.
 */
package com.qualeto.android.util;

public abstract class RunnableWithPriority<T> implements Runnable, Comparable<T> {
}
