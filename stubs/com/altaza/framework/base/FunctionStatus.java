package com.altaza.framework.base;

/**
 * 框架替身（stand-in）：com.altaza.framework 的功能状态。
 */
public enum FunctionStatus {
    START, STOP
}
