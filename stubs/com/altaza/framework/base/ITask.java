package com.altaza.framework.base;

/**
 * 框架替身（stand-in）：com.altaza.framework 的任务接口，由宿主按其规则调度。
 */
public interface ITask {

    short getId();

    FunctionStatus getStatus();

    void start();

    void pause();
}
