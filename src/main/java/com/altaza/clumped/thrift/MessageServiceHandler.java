/*
 * Takes batches of messages from the MessageStorage service, builds an AbstractEntity from each
 * message's sid, file and idx arrays, and puts it into the hub given by setHub.
 */
package com.altaza.clumped.thrift;

import com.altaza.base.IHub;
import com.altaza.base.persist.AbstractEntity;
import com.altaza.clumped.client.TClient;

/**
 * 服务端控制句柄：把收到的消息还原成实体交给本网元的hub
 */
public class MessageServiceHandler implements MessageStorage.Iface {

	private IHub hub;

	@Override
	public int setMessage(TotalMessage msgs) {
		for (Message msg : msgs.getMsgs()) {
			// An exception from the hub ends the loop, so the rest of the batch is not put and no
			// success code is returned.
			hub.put(new AbstractEntity(msg.getSid(), msg.getFile(), msg.getIdx()));
		}
		return TClient.SEND_SUCCESS;
	}

	@Override
	public boolean activeLive() {
		return true;
	}

	public void setHub(IHub hub) {
		this.hub = hub;
	}
}
