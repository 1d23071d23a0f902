package com.altaza.queuekc;

import com.altaza.framework.base.ICommand;
import com.techcenter.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 框架替身（stand-in）：com.altaza.queuekc 的队列性能命令：每个队列的入队数、出队数与长度。
 */
public class QueuePerfCmd implements ICommand<String> {

    private List<QueueKPI> kpiQueueList;

    public String execute(String param) throws Exception {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (QueueKPI kpi : kpiQueueList) {
            kpi.refresh(0);
            result.add(kpi.getKpiMap());
        }
        return JsonUtil.convert2Json(result);
    }

    public void setKpiQueueList(List<QueueKPI> kpiQueueList) {
        this.kpiQueueList = kpiQueueList;
    }
}
