package com.altaza.base;

/**
 * 框架替身（stand-in）：com.altaza.base 的实体接口，只有本模块调用的成员。
 */
public interface IEntity {

    int proc();

    byte[] sidArray();

    byte[] dataArray();

    byte[] coreArray();
}
