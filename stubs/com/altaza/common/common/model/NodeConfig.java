package com.altaza.common.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 框架替身（stand-in）：com.altaza.common 的网元配置：systemconfig.xml 中的一个网元。
 */
public class NodeConfig {

    private final short id;

    private final String ip;

    private final int port;

    private final boolean local;

    private final List<FunctionConfig> moduleList = new ArrayList<FunctionConfig>();

    public NodeConfig(short id, String ip, int port, boolean local) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.local = local;
    }

    public short getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isLocal() {
        return local;
    }

    public List<FunctionConfig> getModuleList() {
        return moduleList;
    }
}
