package ihandy.lxt20.persist.cache;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 框架替身（stand-in）：ihandy 的缓存队列，一个内存中的先进先出队列。
 */
public class Queue extends ConcurrentLinkedQueue<Object> {
}
