/*
 * Runs one send cycle per start() call: it makes sure the client is connected, tops up the pending
 * package from the cache queue while discarding expired entries, then sends it. A package that
 * fails to send stays in sendPackage for the next cycle, and an empty cycle keeps the link alive
 * and sleeps.
 */
package com.altaza.clumped.task;

import com.altaza.base.IHub;
import com.altaza.base.persist.AbstractEntity;
import com.altaza.clumped.client.TClient;
import com.altaza.framework.base.BaseTask;
import com.altaza.framework.base.FunctionStatus;
import com.altaza.queuekc.CacheQueue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式发送任务，每次start()为一个发送周期
 */
public class ClumpedTask extends BaseTask {

	private static final Logger logger = LoggerFactory.getLogger(ClumpedTask.class);

	private short nodeId;

	private CacheQueue queueCache;

	private IHub hub;

	private TClient client;

	private int packageMaxSize = 1;

	private long sleepMillisTime = 1000;

	/**
	 * 超时时间 单位是秒
	 */
	private int outTime;

	/**
	 * 待发送的包，发送失败时留待下个周期重发
	 */
	private List<AbstractEntity> sendPackage = new ArrayList<AbstractEntity>();

	@Override
	public synchronized void start() {
		setStatus(FunctionStatus.START);

		// Without a connection the cycle ends early, and any pending package is kept untouched.
		if (!client.isConnectFlag() && !client.reConnect()) {
			return;
		}

		long now = System.currentTimeMillis();
		// The package may still hold entries from a failed send, so this only tops it up; if it is
		// already at packageMaxSize, nothing is taken.
		while (sendPackage.size() < packageMaxSize) {
			AbstractEntity entity = (AbstractEntity) queueCache.take();
			if (entity == null) {
				break;
			}
			// outTime is in seconds: with outTime 30, an entry older than 30000 ms before this
			// cycle began is dropped; the long multiplier keeps the product from overflowing int.
			if (now - entity.getCreateTime() > outTime * 1000L) {
				if (logger.isWarnEnabled()) {
					logger.warn("超时丢弃: " + entity);
				}
				continue;
			}
			sendPackage.add(entity);
		}

		if (sendPackage.isEmpty()) {
			client.activeLive();
			try {
				Thread.sleep(sleepMillisTime);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
			}
		} else if (client.sendEntity(sendPackage) == TClient.SEND_SUCCESS) {
			sendPackage.clear();
		} else {
			// On failure the package is not cleared, so the same entries are resent after
			// reconnecting.
			client.reConnect();
		}
	}

	/**
	 * 关闭客户端
	 */
	@Override
	public void stop() {
		client.stop();
	}

	public short getNodeId() {
		return nodeId;
	}

	public void setNodeId(short nodeId) {
		this.nodeId = nodeId;
	}

	public void setQueueCache(CacheQueue queueCache) {
		this.queueCache = queueCache;
	}

	public void setHub(IHub hub) {
		this.hub = hub;
	}

	public TClient getClient() {
		return client;
	}

	public void setClient(TClient client) {
		this.client = client;
	}

	public void setPackageMaxSize(int packageMaxSize) {
		this.packageMaxSize = packageMaxSize;
	}

	public void setSleepMillisTime(long sleepMillisTime) {
		this.sleepMillisTime = sleepMillisTime;
	}

	public void setOutTime(int outTime) {
		this.outTime = outTime;
	}
}
