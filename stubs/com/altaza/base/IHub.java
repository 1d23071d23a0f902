package com.altaza.base;

/**
 * 框架替身（stand-in）：com.altaza.base 的 hub，接收交给本网元处理的实体。
 */
public interface IHub {

    void put(IEntity entity);
}
