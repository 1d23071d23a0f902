package com.altaza.queuekc;

import com.altaza.framework.base.IKPI;
import com.techcenter.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 框架替身（stand-in）：com.altaza.queuekc 的队列 KPI：队列名、入队数、出队数与长度。
 */
public class QueueKPI implements IKPI {

    private CacheQueue queue;

    private final Map<String, Object> kpiMap = new LinkedHashMap<String, Object>();

    public void init() {
        kpiMap.put("QUEUE_NAME", queue.getQueueName());
        refresh(0);
    }

    public void refresh(int seconds) {
        kpiMap.put("IN", queue.getSendAl().get());
        kpiMap.put("OUT", queue.getReceiveAl().get());
        kpiMap.put("SIZE", queue.size());
    }

    public Map<String, Object> getKpiMap() {
        return kpiMap;
    }

    public String getJsonResult() {
        return JsonUtil.convert2Json(kpiMap);
    }

    public void setQueue(CacheQueue queue) {
        this.queue = queue;
    }
}
