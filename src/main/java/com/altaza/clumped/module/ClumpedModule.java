/*
 * Routes entities to per-remote-node send queues and manages the Thrift clients and send tasks
 * that drain them. pushEntity resolves an entity's module id to a node from SysConfigHelper's node
 * list and sends the entity into that node's CacheQueue. The first start() registers the
 * ThreadServer. Then, for each non-local node, it creates one queue, taskCount TClient/ClumpedTask
 * pairs sharing it, and a queue KPI. Later start() calls re-read the node list, apply address
 * changes, add new nodes and drop tasks of nodes that disappeared. Every task is also kept in
 * GlobleStaticHandler's global taskMap and functionMap; pause removes tasks from those maps and
 * resume puts them back.
 */
package com.altaza.clumped.module;

import com.altaza.base.IEntity;
import com.altaza.base.IHub;
import com.altaza.base.module.ModuleBase;
import com.altaza.base.module.ModuleKPICmd;
import com.altaza.base.persist.AbstractEntity;
import com.altaza.clumped.client.TClient;
import com.altaza.clumped.server.ThreadServer;
import com.altaza.clumped.task.ClumpedTask;
import com.altaza.clumped.task.MidTools;
import com.altaza.clumped.thrift.MessageServiceHandler;
import com.altaza.common.common.model.FunctionConfig;
import com.altaza.common.common.model.NodeConfig;
import com.altaza.framework.base.FunctionStatus;
import com.altaza.framework.base.IKPI;
import com.altaza.framework.base.ITask;
import com.altaza.framework.util.GlobleStaticHandler;
import com.altaza.framework.util.SysConfigHelper;
import com.altaza.queuekc.CacheQueue;
import com.altaza.queuekc.QueueKPI;
import com.altaza.queuekc.QueuePerfCmd;

import ihandy.lxt20.persist.cache.Queue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式客户端模块组件
 * 
 */
public class ClumpedModule extends ModuleBase {

	private static final Logger logger = LoggerFactory.getLogger(ClumpedModule.class);
	/**
	 * 每个网元的发送任务数，默认为3
	 */
	private int taskCount = 3;

	/**
	 * Keyed by the node id written as a decimal string, for example "3"; only non-local nodes get
	 * an entry, and all taskCount tasks of a node share its queue.
	 */
	protected ConcurrentHashMap<String, CacheQueue> queueCaches = new ConcurrentHashMap<String, CacheQueue>();

	/**
	 * One entry per created task; entries are removed only when their node leaves the
	 * configuration during a later start().
	 */
	private ArrayList<ClumpedTask> clumpedTasks = new ArrayList<ClumpedTask>();

	/**
	 * @return 分布式任务
	 */
	public ArrayList<ClumpedTask> getClumpedTasks() {
		return clumpedTasks;
	}

	private List<QueueKPI> kpiQueueList = new ArrayList<QueueKPI>();

	private List<IKPI> kpiList = new ArrayList<IKPI>();

	/**
	 * 缓存hub
	 */
	private IHub hub = null;

	/**
	 * One TClient per task, added in creation order; the task-listing command reads it.
	 */
	private ArrayList<TClient> clientList = new ArrayList<TClient>();

	/**
	 * 服务端控制句柄
	 */
	private MessageServiceHandler handler;
	
	
	private ITask bakClumpedTask;
	
	
	/**
	 * 分布式客户端任务socket超时时间
	 */
	private int clientTaskSocketTimeout = 30 * 1000; 
	
	

	/**
	 * 远端网元id集合
	 */
	private Set<Short> nodeIds;

	/**
	 * 服务端口
	 */
	private int port;

	/**
	 * 分布式服务端
	 */
	private ThreadServer server;

	/**
	 * 休眠时间
	 */
	private long sleepMillisTime = 1000;

	/**
	 * 发送包最大数量
	 */
	private int packageMaxSize = 1;
	
	/**
	 * 超时时间 单位是秒
	 */
	private int outTime = 60 * 60 * 24 * 3;
	
	/**
	 * 最近分配的任务id，服务端id之后依次递增
	 */
	short taskId = -1;
	
	
	public IHub getHub() {
		return hub;
	}

	public void setHub(IHub hub) {
		this.hub = hub;
	}

	public ClumpedModule() {
		super();
	}
	
	public ITask getBakClumpedTask() {
		return bakClumpedTask;
	}
	
	public void setBakClumpedTask(ITask bakClumpedTask) {
		this.bakClumpedTask = bakClumpedTask;
	}

	/**
	 * 根据mid查找网元配置信息
	 * 
	 * @param mid
	 *            mid
	 * @return mid对应的网元配置信息
	 */
	public NodeConfig getNodeConfigbyMID(int mid) {
		// Scans nodes in list order, then each node's module list; the first node holding a
		// FunctionConfig whose id equals mid wins. Returns null when no node matches or when
		// reading the configuration throws.
		try {
			List<NodeConfig> nodeList = SysConfigHelper.getNodeList();
			for (NodeConfig nodeConfig : nodeList) {

				List<FunctionConfig> modules = nodeConfig.getModuleList();
				for (FunctionConfig fc : modules) {
					if (fc.getId() == mid) {
						return nodeConfig;
					}
				}
			}
			return null;
		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error(ex.toString(), ex);

			}
			return null;
		}
	}

	/**
	 * 将数据加入缓存
	 * 
	 * @param iEntity
	 *            需要处理的任务
	 */
	public void pushEntity(IEntity iEntity) {

		if (iEntity == null) {
			return;
		}
		AbstractEntity aEntity = (AbstractEntity) iEntity;
		// Entities in phase 1024 are dropped without being queued.
		if (aEntity.getPhase() == 1024) {
			return;
		}

		int mid = iEntity.proc();

		// 未指定处理module的，由系统找寻对应的module进行处理
		if (0 == mid) {
			// The lookup key is the bitwise OR of phase and type; for example, phase 256 with type
			// 2 gives key 258.
			int key = aEntity.getPhase() | aEntity.getType();
			mid = MidTools.findMidByKey(key);
			if (logger.isInfoEnabled()) {
			    logger.info("未找到处理数据的module, key: {},{}", mid, iEntity);
			}
		}

		NodeConfig nodeConfig = getNodeConfigbyMID(mid);

		if (nodeConfig != null) {
			// Uses the same id-to-string key that start() stores under, so the entity reaches the
			// queue shared by that node's tasks.
			queueCaches.get(nodeConfig.getId() + "").send(aEntity);
		} else {
		    logger.error("未找到处理module, mid: {},{}", mid, iEntity);
		}
	}

	public boolean cacheNeedData() {
		return true;
	}

	public void init() throws Exception {
	}

	public void start() throws Exception {

		// An empty sub-function map marks the first start; adding the server here keeps the map
		// non-empty afterwards, so pause followed by start takes the update branch.
		if (getSubFunctionMap().isEmpty()) {
			addSubFunction(server);
			server.setTaskSchRule("@{cycle()}");
			server.setStatus(FunctionStatus.START);
			GlobleStaticHandler.networkUnit.taskMap.put(server.getId(), server);
			GlobleStaticHandler.networkUnit.functionMap.put(String.valueOf(server.getId()), server);

			// Task ids continue upward from the server's id: with server id 100, taskCount 3 and
			// two remote nodes, the tasks get 101–103 and 104–106.
			taskId = server.getId();

			List<NodeConfig> nodeList = SysConfigHelper.getNodeList();

			nodeIds = new HashSet<Short>();
			for (NodeConfig nodeconfig : nodeList) {

				if (nodeconfig.isLocal()) {
					continue;
				}

				nodeIds.add(nodeconfig.getId());

				CacheQueue queueCache = new CacheQueue();
				queueCache.setCache(new Queue());
				queueCache.setQueueName(nodeconfig.getId() + "分布式客户端queue");
				queueCache.init();
				queueCaches.put(nodeconfig.getId() + "", queueCache);

				for (int j = 0; j < taskCount; j++) {
					taskId++;

					// The client only records its address and timeout here; no connection is
					// opened in this method.
					TClient client = new TClient(nodeconfig.getIp(), nodeconfig.getPort(), clientTaskSocketTimeout);
					client.setNodeId(nodeconfig.getId());
					client.setTaskId(taskId);

					client.setClientName("分布式客户端任务:" + taskId);

					this.getClientList().add(client);

					ClumpedTask task = new ClumpedTask();
					task.setNodeId(nodeconfig.getId());
					task.setQueueCache(queueCache);
					task.setId(taskId);
					task.setName("分布式待发任务" + nodeconfig.getIp() + ":" + nodeconfig.getPort());
					task.setTaskSchRule("@{cycle()}");
					task.setHub(hub);
					task.setClient(client);
					task.setPackageMaxSize(packageMaxSize);
					task.setSleepMillisTime(sleepMillisTime);
					task.setOutTime(outTime);

					addSubFunction(task);
					GlobleStaticHandler.networkUnit.taskMap.put(task.getId(), task);
					GlobleStaticHandler.networkUnit.functionMap.put(String.valueOf(task.getId()), task);
					clumpedTasks.add(task);
				}

				QueueKPI queueKPI = new QueueKPI();
				queueKPI.setQueue(queueCache);
				queueKPI.init();

				kpiQueueList.add(queueKPI);
				kpiList.add(queueKPI);

			}

			// "view" exposes the module KPI and "qePerf" the per-queue KPIs gathered above.
			QueuePerfCmd queuePerfCmd = new QueuePerfCmd();
			queuePerfCmd.setKpiQueueList(kpiQueueList);

			ModuleKPICmd moduleKPICmd = new ModuleKPICmd();

			ClumpedModuleKPI clumpedModuleKPI = new ClumpedModuleKPI();
			clumpedModuleKPI.setClumpedModule(this);
			moduleKPICmd.setKpi(clumpedModuleKPI);
			kpiList.add(clumpedModuleKPI);

			commandMap.put("view", moduleKPICmd);
			commandMap.put("qePerf", queuePerfCmd);

			setKpiList(kpiList);

			setStatus(FunctionStatus.START);

		} else {

			List<NodeConfig> nodeList = SysConfigHelper.getNodeList();

			nodeIds = new HashSet<Short>();
			for (NodeConfig nodeconfig : nodeList) {

				if (nodeconfig.isLocal()) {
					continue;
				}

				nodeIds.add(nodeconfig.getId());

				// A node that already has a queue only gets address updates; its task count is not
				// changed even if taskCount has changed since.
				if (queueCaches.containsKey(nodeconfig.getId() + "")) {

					for (TClient client : this.getClientList()) {

						if (client.getNodeId() == nodeconfig.getId()) {

							String logInfo = "";

							// This must run before the setters below, which would make old and new
							// address compare equal; clearing the stub makes the client's next
							// connect build a socket for the new address.
							if (client.getPort() != nodeconfig.getPort() || !client.getIp().equals(nodeconfig.getIp())) {
								client.setClient(null);
							}

							if (!client.getIp().equals(nodeconfig.getIp())) {
								client.setIp(nodeconfig.getIp());
								logInfo = logInfo + " Ip：" + nodeconfig.getIp();
							}

							if (client.getPort() != nodeconfig.getPort()) {
								client.setPort(nodeconfig.getPort());
								logInfo = logInfo + " Port：" + nodeconfig.getPort();
							}

							if (logInfo.length() != 0) {
								for (ClumpedTask task : clumpedTasks) {
									if (task.getId() == client.getTaskId()) {
										task.setName("分布式待发任务" + client.getIp() + ":" + client.getPort());

									}
								}

								if (logger.isDebugEnabled()) {
                                    logger.debug("改动网元:" + nodeconfig.getId() + " " + logInfo);
								}
							}
						}
					}

					// Skips the creation code below, which is the same as the first-start path.
					continue;
				}

				CacheQueue queueCache = new CacheQueue();
				queueCache.setCache(new Queue());
				queueCache.setQueueName(nodeconfig.getId() + "分布式客户端queue");
				queueCache.init();
				queueCaches.put(nodeconfig.getId() + "", queueCache);

				for (int j = 0; j < taskCount; j++) {
					// taskId only grows, so new tasks never reuse an id, including ids of tasks
					// removed for a vanished node.
					taskId++;

					TClient client = new TClient(nodeconfig.getIp(), nodeconfig.getPort(), clientTaskSocketTimeout);
					client.setNodeId(nodeconfig.getId());
					client.setTaskId(taskId);
					client.setClientName("分布式客户端任务:" + taskId);

					this.getClientList().add(client);

					ClumpedTask task = new ClumpedTask();
					task.setNodeId(nodeconfig.getId());
					task.setQueueCache(queueCache);
					task.setId(taskId);
					task.setName("分布式待发任务" + nodeconfig.getIp() + ":" + nodeconfig.getPort());
					task.setTaskSchRule("@{cycle()}");
					task.setHub(hub);
					task.setClient(client);
					task.setPackageMaxSize(packageMaxSize);
					task.setSleepMillisTime(sleepMillisTime);
					task.setOutTime(outTime);

					addSubFunction(task);
					GlobleStaticHandler.networkUnit.taskMap.put(task.getId(), task);
					GlobleStaticHandler.networkUnit.functionMap.put(String.valueOf(task.getId()), task);
					clumpedTasks.add(task);
				}

				QueueKPI queueKPI = new QueueKPI();
				queueKPI.setQueue(queueCache);
				queueKPI.init();

				kpiQueueList.add(queueKPI);
				kpiList.add(queueKPI);

			}

			// The iterator's remove avoids a ConcurrentModificationException. Removing the queue
			// once per task of the same node is harmless, because later removals find no key.
			// Tasks that remain are set back to START.
			for (Iterator<ClumpedTask> iterator = clumpedTasks.iterator(); iterator.hasNext();) {
				ClumpedTask task = iterator.next();
				if (!nodeIds.contains(task.getNodeId())) {
					iterator.remove();
					removeSubFunction(task);
					GlobleStaticHandler.networkUnit.taskMap.remove(task.getId());
					GlobleStaticHandler.networkUnit.functionMap.remove(String.valueOf(task.getId()));
					this.getClientList().remove(task.getClient());
					queueCaches.remove(task.getNodeId() + "");
					task.pause();
					continue;
				}
				task.setStatus(FunctionStatus.START);
			}

			this.getServer().setStatus(FunctionStatus.START);

			setStatus(FunctionStatus.START);
		}

	}

	/**
	 * Tasks are unregistered and paused but stay in clumpedTasks, so resume can register and start
	 * them again.
	 */
	@Override
	public void pause() throws Exception {
		super.pause();
		for (ClumpedTask task : clumpedTasks) {
			removeSubFunction(task);
			GlobleStaticHandler.networkUnit.taskMap.remove(task.getId());
			GlobleStaticHandler.networkUnit.functionMap.remove(String.valueOf(task.getId()));
			task.pause();
		}

		this.getServer().pause();

		setStatus(FunctionStatus.STOP);
	}

	@Override
	public void stop() throws Exception {
		super.stop();

		setStatus(FunctionStatus.STOP);
	}

	/**
	 * Re-registers and starts every task in clumpedTasks and then starts the server.
	 */
	@Override
	public void resume() throws Exception {
		super.resume();

		for (Iterator<ClumpedTask> iterator = clumpedTasks.iterator(); iterator.hasNext();) {
			ClumpedTask task = iterator.next();
			addSubFunction(task);
			GlobleStaticHandler.networkUnit.taskMap.put(task.getId(), task);
			GlobleStaticHandler.networkUnit.functionMap.put(String.valueOf(task.getId()), task);
			task.start();
		}

		this.getServer().start();

	}

	/**
	 * @return 服务端端口
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            服务端端口
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return 服务端控制句柄
	 */
	public MessageServiceHandler getHandler() {
		return handler;
	}

	/**
	 * @param handler
	 *            服务端控制句柄
	 */
	public void setHandler(MessageServiceHandler handler) {
		this.handler = handler;
	}

	/**
	 * @return 向一个网元发送分布式客户端任务个数
	 */
	public int getTaskCount() {
		return taskCount;
	}

	/**
	 * 
	 * @param taskCount
	 *            向一个网元发送分布式客户端任务个数
	 */
	public void setTaskCount(int taskCount) {
		// Read only when start() creates tasks for a node that has no queue yet.
		this.taskCount = taskCount;
	}

	public ArrayList<TClient> getClientList() {
		return clientList;
	}

	/**
	 * @return 分布式客户端服务端类
	 */
	public ThreadServer getServer() {
		return server;
	}

	/**
	 * @param server
	 *            分布式客户端服务端类
	 */
	public void setServer(ThreadServer server) {
		this.server = server;
	}

	/**
	 * @return 轮询缓存时休眠时间
	 */
	public long getSleepMillisTime() {
		return sleepMillisTime;
	}

	/**
	 * 
	 * @param sleepMillisTime
	 *            轮询缓存时休眠时间
	 */
	public void setSleepMillisTime(long sleepMillisTime) {
		// Copied into each ClumpedTask when it is created, so existing tasks keep the old value.
		this.sleepMillisTime = sleepMillisTime;
	}

	/**
	 * @return 包含最大包数
	 */
	public int getPackageMaxSize() {
		return packageMaxSize;
	}

	/**
	 * @param packageMaxSize
	 *            定义发送包中最大包数
	 */
	public void setPackageMaxSize(int packageMaxSize) {
		// Copied into tasks when they are created; tasks that already exist are unchanged.
		this.packageMaxSize = packageMaxSize;
	}

	/**
	 * @return 拋弃时间，单位：秒
	 */
	public int getOutTime() {
		return outTime;
	}

	/**
	 * @param outTime 拋弃时间，单位：秒
	 */
	public void setOutTime(int outTime) {
		// Passed to tasks when they are created, in seconds; the default is 259200, which is 3
		// days.
		this.outTime = outTime;
	}

	public void setClientTaskSocketTimeout(int clientTaskSocketTimeout) {
		// Applies only to TClients created by later start() calls.
		this.clientTaskSocketTimeout = clientTaskSocketTimeout;
	}
	

}
