/*
 * Wraps a Thrift MessageStorage client that speaks the binary protocol over a TSocket, and tracks
 * in connectFlag whether the peer answered the last heartbeat. connect() builds the socket and
 * stub the first time, opens the socket and sets connectFlag from the peer's activeLive reply.
 * reConnect() closes the socket and retries connect() with a pause after each failure. sendEntity
 * packs entities into one TotalMessage and sends it only while connectFlag is true. activeLive()
 * updates connectFlag on every heartbeat, so a failed heartbeat makes later sends fail locally
 * until a reconnect succeeds.
 */
package com.altaza.clumped.client;

import com.altaza.base.IEntity;
import com.altaza.base.persist.AbstractEntity;
import com.altaza.clumped.thrift.Message;
import com.altaza.clumped.thrift.MessageStorage;
import com.altaza.clumped.thrift.TotalMessage;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TClient {
    
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Result codes of sendEntity; on the batch path, whatever int the remote setMessage returns is
     * passed through as is.
     */
    public static final int SEND_MSG_ERR = 1;
    public static final int WAIT_RESP_ERR = 2;
    public static final int SEND_SUCCESS = 0;
    
    private String clientName;
    
    /**
     * 连接状态，默认未连接
     */
    private boolean connectFlag = false;
    
    /**
     * Stays null until connect() or setClient() sets it; setting it to null makes the next
     * connect() build a fresh socket for the current ip and port.
     */
    private MessageStorage.Client client;
    
    /**
     * ip地址
     */
    private String ip;
    
    /**
     * 对方端口号
     */
    private int port;

    /**
     *  用户名
     */
    private String username;
    
    /**
     * Created together with client in connect(); stop() and reConnect() close it, and connect()
     * reopens the same instance while client is kept.
     */
    private TSocket trans;

    /**
     * 重连失败后的等待时间，单位毫秒
     */
    private int connectTime = 30000;
    
    /**
     * 默认重连接次数
     */
    private int reConnectTimes = 1;
    
    private short taskId;
    
    private short nodeId;
    
    /**
     * Read only when connect() creates the TSocket, so a new value reaches an existing connection
     * only after client is reset to null.
     */
    private int socketTimeout = 30000;

    public TClient(){
        super();
    }
        
    public TClient(String ip, int port) {
        super();
        this.ip = ip;
        this.port = port;
    }
    
    
    public TClient(String ip, int port, int socketTimeout) {
        super();
        this.ip = ip;
        this.port = port;
        this.socketTimeout = socketTimeout;
    }
    
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Does not touch the socket when connectFlag is false; otherwise the remote call's return
     * value or TException reaches the caller.
     */
    public int sendEntity(TotalMessage msgs) throws TException {
        
        if (connectFlag){
            return client.setMessage(msgs);
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("not connection send fail: "+msgs);
            }
            return SEND_MSG_ERR;
        }
    }

    /**
     * Builds one Message per entity from its sid, data and core arrays; an empty list still sends
     * an empty batch. Every exception, checked or not, becomes SEND_MSG_ERR.
     */
    public int sendEntity(List<AbstractEntity> totalEntity) {
        
        TotalMessage totalMessage = new TotalMessage();
        Message msg = null;
        for (IEntity entity: totalEntity ) {
            msg = new Message();
            msg.setSid(entity.sidArray());
            msg.setFile(entity.dataArray());
            msg.setIdx(entity.coreArray());
            totalMessage.addToMsgs(msg);
        }
        
        int sendResult = SEND_SUCCESS;
        try {
            sendResult = this.sendEntity(totalMessage);
        } catch (TException e) {
            if (logger.isErrorEnabled()) {
                logger.error("分布式客户端发送失败："+e);
            }
            sendResult = SEND_MSG_ERR;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("分布式客户端发送失败："+e);
            }
            sendResult = SEND_MSG_ERR;
        }
        return sendResult;
    }

    /**
     * 发送心跳，并以对方返回的状态更新连接状态
     * @return 连接状态
     */
    public boolean activeLive() {
        // Any failure, including an unchecked error from a stub that connect() never built, turns
        // connectFlag to false instead of propagating.
        try {
            connectFlag = client.activeLive();
            return connectFlag;
        } catch (TException e) {
            if (logger.isErrorEnabled()) {
                logger.error("心跳发送失败");
            }
            connectFlag = false;
            return connectFlag;
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("心跳发送失败");
            }
            connectFlag = false;
            return connectFlag;
        }
    }

    /**
     * Returns the heartbeat reply, not whether the socket opened, so an open socket whose peer
     * answers false still yields false.
     */
    public boolean connect() {
        if (logger.isInfoEnabled()) {
            logger.info("准备连接");
        }
        try {
            if (client == null) {
                trans = new TSocket(ip, port, socketTimeout);
                client = new MessageStorage.Client(new TBinaryProtocol(trans));
            }
            trans.open();
            connectFlag = client.activeLive();
        } catch (TException e) {
            connectFlag = false;
            if (logger.isErrorEnabled()) {
                logger.error(ip + ":" + port + " 连接失败" + e);
            }
            return false;
        } catch (Throwable e) {
            connectFlag = false;
            if (logger.isErrorEnabled()) {
                logger.error(ip + ":" + port + " 连接失败" + e);
            }
            return false;
        }
        
        
        if (logger.isInfoEnabled()) {
            logger.info(ip + ":" + port + ";连接状态: " + connectFlag);
        }
        return connectFlag;
    }
    
    public void setClient(MessageStorage.Client client) {
        this.client = client;
    }
    
    /**
     * 重连
     */
    public boolean reConnect() {
        // Tries connect() at most reConnectTimes times. With the defaults of 1 attempt and
        // connectTime 30000, a failed reconnect blocks the caller for 30 s and then returns false.
        int i = 0;
        
        if (trans != null) {
            connectFlag = false;
            trans.close();
        }
        
        while (!connectFlag && i++ < reConnectTimes) {
            if (connect()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("重新连接");
                }
                connectFlag = true;
                return connectFlag;
            } else {
                try {
                    Thread.sleep(connectTime);
                } catch (InterruptedException e) {
                    connectFlag = false;
                    // Restores the interrupt status so the calling thread can still see it, and
                    // gives up at once.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        
        
        return false;
    }
    
    /**
     * Keeps the stub, so a later connect() reopens this same socket for the same address.
     */
    public void stop (){
        
        if (trans != null) {
            trans.close();
        }
        connectFlag = false;
    }


    public String getIp() {
        return ip;
    }


    public void setIp(String ip) {
        this.ip = ip;
    }


    public int getPort() {
        return port;
    }


    public void setPort(int port) {
        this.port = port;
    }


    public boolean isConnectFlag() {
        return connectFlag;
    }


    public void setConnectFlag(boolean connectFlag) {
        this.connectFlag = connectFlag;
    }


    public int getConnectTime() {
        return connectTime;
    }


    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public short getTaskId() {
        return taskId;
    }

    public void setTaskId(short taskId) {
        this.taskId = taskId;
    }

    public short getNodeId() {
        return nodeId;
    }

    public void setNodeId(short nodeId) {
        this.nodeId = nodeId;
    }

    public TSocket getTrans() {
        return trans;
    }

    
    /**
     * Used as the per-client text in the task-listing command.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        String newLine = System.getProperty("line.separator");
        
        sb.append(newLine).append("客户端名称：").append(this.getClientName())
        .append("连接状态：").append(this.connectFlag?"已经连接":"没有连接");
        
        return sb.toString();
    }
    
    
        
}
