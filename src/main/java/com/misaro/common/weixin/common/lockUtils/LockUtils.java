/*
 * Keeps one ReentrantLock per key in a shared concurrent map; a lock is created on first use and
 * never removed.
 */
package com.misaro.common.weixin.common.lockUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按key加锁：同一个key的调用依次执行，不同key互不等待
 */
public class LockUtils {

	private static ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	public static void lock(String key) {
		// computeIfAbsent is atomic, so two threads locking a new key at the same moment still get
		// the same lock.
		locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
	}

	public static void unLock(String key) {
		// Only the thread that called lock(key) may call this; ReentrantLock throws when another
		// thread unlocks.
		locks.get(key).unlock();
	}
}
