package com.rensanix.rsmt.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the events that instrumented code reports and hands each to the registered listeners
 * in order, stopping at the first that returns false.
 */
public class EventBroadcaster {

	/**
	 * Iteration works on a snapshot, so registering while an event is dispatched is allowed.
	 */
	private static final List<IEventListener> listeners = new CopyOnWriteArrayList<>();

	public static void registerListener(IEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * With no listeners, the event is dropped.
	 */
	public static void methodEnter(String methodId) {
		for (IEventListener listener : listeners) {
			if (!listener.postEntry(methodId)) {
				return;
			}
		}
	}

	public static void methodExit(String methodId) {
		for (IEventListener listener : listeners) {
			if (!listener.preReturn(methodId)) {
				return;
			}
		}
	}

	public static void uncaught(String methodId, Throwable t) {
		for (IEventListener listener : listeners) {
			if (!listener.uncaught(methodId, t)) {
				return;
			}
		}
	}
}
