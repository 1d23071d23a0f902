/*
 * Returns one map per TClient in the injected module's client list. Each map has a single entry
 * whose value is that client's toString, its name plus its connection state. The module must be
 * set before execute runs, and param is not read.
 */
package com.altaza.clumped.command;

import com.altaza.clumped.client.TClient;
import com.altaza.clumped.module.ClumpedModule;
import com.altaza.framework.base.ICommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClumpedTaskCmd implements ICommand<List<Map<String, String>>> {

	private ClumpedModule clumpedModule;

	@Override
	public List<Map<String, String>> execute(String param) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		// Iterates the module's live list directly, so the order matches the order in which
		// start() created the clients.
		ArrayList<TClient> clientList = clumpedModule.getClientList();
		for (TClient tClient : clientList) {
			Map<String, String> clientInfo = new HashMap<String, String>();
			clientInfo.put("分布式客户端信息：", tClient.toString());
			list.add(clientInfo);
		}

		return list;
	}

	public ClumpedModule getClumpedModule() {
		return clumpedModule;
	}

	public void setClumpedModule(ClumpedModule clumpedModule) {
		this.clumpedModule = clumpedModule;
	}

}
