package com.altaza.framework.base;

/**
 * 框架替身（stand-in）：com.altaza.framework 的任务基类。
 */
public abstract class BaseTask implements ITask {

    private short id;

    private String name;

    private String taskSchRule;

    private volatile FunctionStatus status;

    public void init() throws Exception {
    }

    public abstract void start();

    /**
     * 置为STOP并停止任务
     */
    public void pause() {
        setStatus(FunctionStatus.STOP);
        stop();
    }

    public void stop() {
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskSchRule(String taskSchRule) {
        this.taskSchRule = taskSchRule;
    }

    public FunctionStatus getStatus() {
        return status;
    }

    public void setStatus(FunctionStatus status) {
        this.status = status;
    }
}
