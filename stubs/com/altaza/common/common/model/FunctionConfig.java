package com.altaza.common.common.model;

/**
 * 框架替身（stand-in）：com.altaza.common 的模块配置：systemconfig.xml 中模块的 id 与 key。
 */
public class FunctionConfig {

    private final int id;

    private final int key;

    public FunctionConfig(int id, int key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public int getKey() {
        return key;
    }
}
