package com.altaza.framework.base;

/**
 * 框架替身（stand-in）：com.altaza.framework 的 KPI 接口。
 */
public interface IKPI {

    void refresh(int seconds);

    String getJsonResult();
}
