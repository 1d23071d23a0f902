package com.altaza.base;

/**
 * 框架替身（stand-in）：com.altaza.base 的 KPI 接口。
 */
public interface IKPI extends com.altaza.framework.base.IKPI {
}
