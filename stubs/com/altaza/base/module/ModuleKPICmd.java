package com.altaza.base.module;

import com.altaza.framework.base.ICommand;
import com.altaza.framework.base.IKPI;

/**
 * 框架替身（stand-in）：com.altaza.base 的 KPI 查看命令：刷新 KPI 并返回其 JSON。
 */
public class ModuleKPICmd implements ICommand<String> {

    private IKPI kpi;

    public String execute(String param) throws Exception {
        kpi.refresh(0);
        return kpi.getJsonResult();
    }

    public void setKpi(IKPI kpi) {
        this.kpi = kpi;
    }
}
