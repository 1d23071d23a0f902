/*
 * Reports KPI figures for a clumped module. refresh sums the send and receive counters of every
 * queue cache in the module and turns the growth in received messages into a per-second speed. It
 * also groups the module's tasks into one record per server node, each with a list of its clients,
 * and then calls init to copy these values into kpiMap. getJsonResult serializes that map. main
 * only prints a sample of the same nested shape.
 */
package com.altaza.clumped.module;

import com.altaza.base.IKPI;
import com.altaza.base.command.CommandView;
import com.altaza.clumped.task.ClumpedTask;
import com.altaza.clumped.util.JsonBuilder;
import com.altaza.queuekc.CacheQueue;
import com.techcenter.util.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClumpedModuleKPI implements IKPI {

     private static final Logger log = LoggerFactory.getLogger(ClumpedModuleKPI.class);
    /**
     * Insertion-ordered, so the JSON keys follow the order of the puts in init; each init
     * overwrites the same keys rather than adding new ones.
     */
    private Map<String, Object> kpiMap = new LinkedHashMap<String, Object>();

    /**
     * Time of the last refresh, set at construction, so the first speed is measured from when this
     * object was created.
     */
    private AtomicLong time = new AtomicLong(System.currentTimeMillis());

    // 获取模块
    private ClumpedModule clumpedModule;

    // 模块进入消息数
    private long putCount = 0;

    // 模块发出的消息数
    private long getCount = 0;

    // 消息均速
    private long getSpeed = 0;
    
    /**
     * Holds one map per server node and is rebuilt on every refresh. Its contents are serialized
     * by JsonBuilder in init.
     */
    private List clumpedTaskList = new ArrayList();

    public ClumpedModuleKPI() {

    }

    /**
     * Reads the module through getClumpedModule, so a module that was never set throws; the
     * exception is only logged, and keys put before the failure stay in the map.
     */
    public void init() {
    	try {
			
    		kpiMap.put(CommandView.MODULE_ID.getKey(), getClumpedModule().getId()); // id
			kpiMap.put(CommandView.MODULE_STATUS.getKey(), getClumpedModule().getStatus()); // 状态
			kpiMap.put(CommandView.QUEUE_COUNT.getKey(), getCount); // 队列发出消息数

			kpiMap.put(CommandView.MODULE_PROCSPEED.getKey(), getSpeed);

			kpiMap.put(CommandView.CLUMPED_CLIENTS_INFO.getKey(), JsonBuilder.genFromListForMap(clumpedTaskList));
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		}
    }

    public void refresh(int seconds) {
    	
			long currentTimeMillis = System.currentTimeMillis();

			long interMillis = currentTimeMillis - time.get();
			// Returning on zero elapsed time avoids a division by zero in the speed formula, and
			// it leaves the counters and the task list as they were.
			if (interMillis == 0)
				return;

			time.set(currentTimeMillis);

			// 实时入队消息数
			long sendAl = 0;

			// 当前处理的消息数
			long receiveAl = 0;

			// The queue counters are cumulative totals, so they are summed fresh on every call
			// instead of being added to the previous sums.
			for (Map.Entry<String, CacheQueue> q : clumpedModule.queueCaches.entrySet()) {
				sendAl += q.getValue().getSendAl().get();
				receiveAl += q.getValue().getReceiveAl().get();
			}

			putCount = sendAl;

			// Multiplying before dividing keeps precision in integer arithmetic, e.g. receiveAl
			// 5000, previous getCount 3000 and 2000 ms elapsed give 2000*1000/2000 = 1000 messages
			// per second.
			getSpeed = (receiveAl - getCount) * 1000 / interMillis;

			// Must come after the speed line, because that line needs the previous total.
			getCount = receiveAl;

			if (log.isDebugEnabled()) {
				log.debug("ClumpedModuleKPI refresh, name={}; putCount={}, getPutCount={}",
						new Object[] { getClumpedModule().getId(), putCount, getCount });
			}
			
			ArrayList<ClumpedTask> clumpedTasks = clumpedModule.getClumpedTasks();
			
			Map clumpedTaskMap = new LinkedHashMap();
			
			// The first task seen for a node supplies that server's ip and port. For example,
			// tasks 1 and 2 on node A and task 3 on node B give two server records, with A holding
			// two client entries.
			for(ClumpedTask ct : clumpedTasks){
				
				Map<String,Object> clientTasks = null;
				List clientList = null;
				if(clumpedTaskMap.containsKey(ct.getNodeId())){ // 当前server已经有记录
					
					// 获取servver的记录map
					clientTasks = (Map)clumpedTaskMap.get(ct.getNodeId());
					// 获取具体的client list
					clientList = (List)clientTasks.get(CommandView.CLUMPED_CLIENTS_STATUS.getKey());
					
				}else{ // 当前server没有记录
					
					clientTasks = new LinkedHashMap<String,Object>(); // 新建
					clientTasks.put(CommandView.CLUMPED_SERVER_NODEID.getKey(), ct.getNodeId()); // server_nodeid
					clientTasks.put(CommandView.CLUMPED_SERVER_IP.getKey(), ct.getClient().getIp()); // server_ip
					clientTasks.put(CommandView.CLUMPED_SERVER_PORT.getKey(), ct.getClient().getPort()); // server_port
		
					clientList = new ArrayList();
					clientTasks.put(CommandView.CLUMPED_CLIENTS_STATUS.getKey(), clientList); // clientList
					clumpedTaskMap.put(ct.getNodeId(), clientTasks); //添加
				}
				
				Map clumpedClientInfo = new LinkedHashMap();
				
				clumpedClientInfo.put(CommandView.CLUMPED_CLIENT_TASKID.getKey(), ct.getId());
				clumpedClientInfo.put(CommandView.CLUMPED_CLIENT_CONNECT_STATUS.getKey(), ct.getClient().isConnectFlag());
				
				clientList.add(clumpedClientInfo);
				
			}
			
			// Clearing before addAll makes the list reflect only the tasks present on this call.
			clumpedTaskList.clear();
			
			clumpedTaskList.addAll(clumpedTaskMap.values());
			
			// Runs last so the map receives the counters and task list that were just computed.
			init(); // KPI的基础信息
    }

    public int getId() {
        return 8;
    }

    public Map<String, Object> getKpiMap() {
        return kpiMap;
    }

    public String getJsonResult() {
        return JsonUtil.convert2Json(getKpiMap());
    }

	public void setClumpedModule(ClumpedModule clumpedModule) {
		this.clumpedModule = clumpedModule;
	}

	public ClumpedModule getClumpedModule() {
		return clumpedModule;
	}

	
	
	/**
	 * Builds four sample servers, nodes 24 to 27, each with three clients with task ids 200 to
	 * 211. It prints their JSON and then prints true, since LinkedHashMap implements Map.
	 */
	public static void main(String[] args) {
		
		Map<String,Object> kpiMap = new LinkedHashMap<String,Object>();
		
		List list = new ArrayList();
		
		int taskid = 200;
		
		for(int i = 24; i <= 27; i++){
			
			Map t = new LinkedHashMap();
			
			List list2 = new ArrayList();
			for(int k = 1; k <= 3; k++){
			
				Map clientTask = new LinkedHashMap();
				
				clientTask.put("CLIENT_TASKID", taskid++);
				clientTask.put("CLIENT_CONNECT_STATUS", "true");
				
				
				list2.add(clientTask);
				
			}
			
			t.put("SERVER_NODEID", i);
			t.put("SERVER_IP", "127.0.0." + i);
			t.put("SERVER_PORT", 18800 + i);
			t.put("CLIENTS_STATUS", list2);
			
			list.add(t);
		}
		
		kpiMap.put("CLUMPED_CLIENTS_INFO", list);

		System.out.println(JsonUtil.convert2Json(kpiMap));
		System.out.println(Map.class.isAssignableFrom(LinkedHashMap.class));
	}
}
