package com.altaza.base.command;

/**
 * 框架替身（stand-in）：com.altaza.base 的 KPI 键名，键名即 ClumpedModuleKPI.main 所示文字。
 */
public enum CommandView {

    MODULE_ID, MODULE_STATUS, QUEUE_COUNT, MODULE_PROCSPEED, CLUMPED_CLIENTS_INFO,
    CLUMPED_CLIENTS_STATUS("CLIENTS_STATUS"),
    CLUMPED_SERVER_NODEID("SERVER_NODEID"),
    CLUMPED_SERVER_IP("SERVER_IP"),
    CLUMPED_SERVER_PORT("SERVER_PORT"),
    CLUMPED_CLIENT_TASKID("CLIENT_TASKID"),
    CLUMPED_CLIENT_CONNECT_STATUS("CLIENT_CONNECT_STATUS");

    private final String key;

    CommandView() {
        this.key = name();
    }

    CommandView(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
