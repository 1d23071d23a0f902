/*
 * Runs a Thrift thread-pool server that dispatches MessageStorage calls to the injected handler on
 * the configured port. start binds the socket, wraps the handler in a processor, sizes the worker
 * pool and then blocks inside serve. stop, called from another thread, ends serving and waits up
 * to 120 seconds for worker threads to finish. Port, handler and pool sizes must be set before
 * start.
 */
package com.altaza.clumped.server;

import com.altaza.clumped.thrift.MessageStorage;
import com.altaza.framework.base.BaseTask;

import java.util.concurrent.TimeUnit;

import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器主线程
 */
public class ThreadServer extends BaseTask {
	
	private static final Logger logger = LoggerFactory.getLogger(ThreadServer.class);

	// java服务器端口
	private int port = 18888;

	/**
	 * Stays null until start has bound the port and built the server.
	 */
	private TServer server; // 抽象接口

	/**
	 * Must be injected before start, because start wraps it in the Thrift processor.
	 */
	private MessageStorage.Iface handler = null; // 处理接口

	private int minThreadCount = 5;
	
	private int maxTHreadCount = 8;

	
	@Override
	public void init() throws Exception {
	}

	/**
	 * Blocks the calling thread until the server stops. A failure to bind the port is rethrown as
	 * IllegalStateException.
	 */
	public void start() {

		if(logger.isInfoEnabled()) logger.info("服务器启动");
		// thrift 服务器启动
		TServerSocket socket = null;
		try {
			socket = new TServerSocket(port);
		} catch (TTransportException e) {
			if(logger.isErrorEnabled()) logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}

		// 处理接口
		TProcessor processor = new MessageStorage.Processor<MessageStorage.Iface>(getHandler());

		// Worker threads stay between the minimum and maximum counts, 5 and 8 by default.
		TThreadPoolServer.Args args = new TThreadPoolServer.Args(socket).minWorkerThreads(getMinThreadCount()).maxWorkerThreads(getMaxTHreadCount()).processor(processor);
		// 	关闭最大等待时间，线程池的args的stopTimeoutUnit单位为TimeUnit.SECONDS
		// stopTimeoutVal指的是执行stop方法后主线程等待 处理线程 把正在执行的处理强行运行完毕的最大等待时间
		 args.stopTimeoutVal = 120;
		 args.stopTimeoutUnit = TimeUnit.SECONDS;
		server = new TThreadPoolServer(args);
		server.serve();
	}

	public int getClientCount() {
		// Returns the constant 0 whatever the number of connections.
		return 0;
	}

	@Override
	public void stop() {
		if (server != null) server.stop(); // 端口未能绑定时未建服务器
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHandler(MessageStorage.Iface handler) {
		this.handler = handler;
	}

	public MessageStorage.Iface getHandler() {
		return handler;
	}

	public int getMinThreadCount() {
		return minThreadCount;
	}

	public void setMinThreadCount(int minThreadCount) {
		this.minThreadCount = minThreadCount;
	}

	public int getMaxTHreadCount() {
		return maxTHreadCount;
	}

	public void setMaxTHreadCount(int maxTHreadCount) {
		this.maxTHreadCount = maxTHreadCount;
	}

}
