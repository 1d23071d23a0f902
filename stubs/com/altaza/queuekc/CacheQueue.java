package com.altaza.queuekc;

import com.altaza.base.IEntity;

import ihandy.lxt20.persist.cache.Queue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 框架替身（stand-in）：com.altaza.queuekc 的缓存队列，计数入队（send）与出队（take）。
 */
public class CacheQueue {

    private Queue cache;

    private String queueName;

    private final AtomicLong sendAl = new AtomicLong();

    private final AtomicLong receiveAl = new AtomicLong();

    public void init() {
        if (cache == null) {
            cache = new Queue();
        }
    }

    public void send(IEntity entity) {
        cache.add(entity);
        sendAl.incrementAndGet();
    }

    /**
     * @return 队首实体，队列为空时为null
     */
    public IEntity take() {
        IEntity entity = (IEntity) cache.poll();
        if (entity != null) {
            receiveAl.incrementAndGet();
        }
        return entity;
    }

    public int size() {
        return cache.size();
    }

    public void setCache(Queue cache) {
        this.cache = cache;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public AtomicLong getSendAl() {
        return sendAl;
    }

    public AtomicLong getReceiveAl() {
        return receiveAl;
    }
}
