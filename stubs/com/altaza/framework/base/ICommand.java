package com.altaza.framework.base;

/**
 * 框架替身（stand-in）：com.altaza.framework 的命令接口。
 */
public interface ICommand<T> {

    T execute(String param) throws Exception;
}
