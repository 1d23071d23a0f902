package com.altaza.base.module;

import com.altaza.framework.base.FunctionStatus;
import com.altaza.framework.base.ICommand;
import com.altaza.framework.base.IKPI;
import com.altaza.framework.base.ITask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 框架替身（stand-in）：com.altaza.base 的模块基类：状态、子功能（任务）、命令与 KPI。
 */
public class ModuleBase {

    private int id;

    private FunctionStatus status = FunctionStatus.STOP;

    private final Map<Short, ITask> subFunctionMap = new ConcurrentHashMap<Short, ITask>();

    protected Map<String, ICommand<?>> commandMap = new ConcurrentHashMap<String, ICommand<?>>();

    private List<IKPI> kpiList;

    public int getId() {
        return id;
    }

    public FunctionStatus getStatus() {
        return status;
    }

    public void setStatus(FunctionStatus status) {
        this.status = status;
    }

    public Map<Short, ITask> getSubFunctionMap() {
        return subFunctionMap;
    }

    public void addSubFunction(ITask task) {
        subFunctionMap.put(task.getId(), task);
    }

    public void removeSubFunction(ITask task) {
        subFunctionMap.remove(task.getId());
    }

    public Map<String, ICommand<?>> getCommandMap() {
        return commandMap;
    }

    public void setKpiList(List<IKPI> kpiList) {
        this.kpiList = kpiList;
    }

    public void pause() throws Exception {
        setStatus(FunctionStatus.STOP);
    }

    public void resume() throws Exception {
        setStatus(FunctionStatus.START);
    }

    /**
     * 停止所有子功能
     */
    public void stop() throws Exception {
        for (ITask task : subFunctionMap.values()) {
            task.pause();
        }
        setStatus(FunctionStatus.STOP);
    }
}
