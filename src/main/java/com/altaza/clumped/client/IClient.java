/*
 * Declares start, stop and active hooks plus a sendEntity that takes one Message and returns an
 * int result.
 */
package com.altaza.clumped.client;

import com.altaza.clumped.thrift.Message;

/**
 * 分布式客户端
 *
 */
public interface IClient {

    public void start();
    
    public int sendEntity(Message msg);
    
    public void stop();
    
    public void active();
    
}
