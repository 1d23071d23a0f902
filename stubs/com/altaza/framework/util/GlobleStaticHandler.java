package com.altaza.framework.util;

import com.altaza.framework.base.ITask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 框架替身（stand-in）：com.altaza.framework 的全局句柄：本网元的任务表、功能表与远程调用器。
 */
public class GlobleStaticHandler {

    public static final NetworkUnit networkUnit = new NetworkUnit();

    public static class NetworkUnit {

        public final Map<Short, ITask> taskMap = new ConcurrentHashMap<Short, ITask>();

        public final Map<String, ITask> functionMap = new ConcurrentHashMap<String, ITask>();

        private final Invoker invoker = new Invoker();

        public Invoker getInvoker() {
            return invoker;
        }
    }

    /**
     * 代替对另一网元 JVM 的远程调用：命令即文件路径，返回该文件的内容。
     */
    public static class Invoker {

        public Object exeCmd(String cmd) throws Exception {
            return new String(Files.readAllBytes(Paths.get(cmd)), StandardCharsets.UTF_8);
        }
    }
}
