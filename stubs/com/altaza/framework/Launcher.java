package com.altaza.framework;

import com.altaza.base.IHub;
import com.altaza.base.persist.AbstractEntity;
import com.altaza.clumped.command.ClumpedTaskCmd;
import com.altaza.clumped.module.ClumpedModule;
import com.altaza.clumped.server.ThreadServer;
import com.altaza.clumped.systemconfig.GoBackConfigCmd;
import com.altaza.clumped.systemconfig.LoadNodeList2MemoryCmd;
import com.altaza.clumped.systemconfig.LoadXmlConfigCmd;
import com.altaza.clumped.systemconfig.SystemconfigFile;
import com.altaza.clumped.systemconfig.ViewXmlConfigCmd;
import com.altaza.clumped.thrift.MessageServiceHandler;
import com.altaza.common.common.model.NodeConfig;
import com.altaza.framework.base.FunctionStatus;
import com.altaza.framework.base.ICommand;
import com.altaza.framework.base.ITask;
import com.altaza.framework.util.GlobleStaticHandler;
import com.altaza.framework.util.SysConfigHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 宿主程序的替身（stand-in）：框架的配置与任务调度不可得，本类代行宿主之责，运行一个网元。
 * 参数：systemconfig.xml 的路径、本网元 id、[loadXml 的命令：另一网元 systemconfig.xml 的路径]。
 * 标准输入每行一条命令：push MID PHASE TYPE TEXT、start、pause、resume、stop、
 * view、qePerf、clients、loadXml、viewXml、loadNodeList、goBack。
 */
public class Launcher {

    /**
     * 已调度的任务：每个任务一个线程，按 "@{cycle()}" 先调一次 start()，之后状态为 START 时反复调用
     */
    private static final Set<ITask> scheduled = Collections.newSetFromMap(new ConcurrentHashMap<ITask, Boolean>());

    static {
        daemon(() -> {
            for (;;) {
                for (ITask task : GlobleStaticHandler.networkUnit.taskMap.values()) {
                    if (scheduled.add(task)) {
                        daemon(() -> cycle(task));
                    }
                }
                sleep(100);
            }
        });
    }

    private final ClumpedModule module = new ClumpedModule();

    private final Map<String, ICommand<?>> commands = new HashMap<String, ICommand<?>>();

    public Launcher(String configXmlPath, short nodeId, String loadXmlCmd, IHub hub) throws Exception {
        SysConfigHelper sysConfigHelper = new SysConfigHelper();
        sysConfigHelper.setConfigXmlPath(configXmlPath);
        sysConfigHelper.setLocalNodeId(nodeId);
        sysConfigHelper.init();

        MessageServiceHandler handler = new MessageServiceHandler();
        handler.setHub(hub);
        ThreadServer server = new ThreadServer();
        server.setId((short) 100);
        server.setHandler(handler);
        for (NodeConfig nodeConfig : SysConfigHelper.getNodeList()) {
            if (nodeConfig.isLocal()) {
                server.setPort(nodeConfig.getPort());
            }
        }
        module.setServer(server);
        module.setHandler(handler);
        module.setHub(hub);

        SystemconfigFile syscfgFile = new SystemconfigFile();
        syscfgFile.setCfgXmlSavePath(new File(configXmlPath).getAbsoluteFile().getParent() + "/syscfg" + nodeId + "/");
        syscfgFile.setCmd(loadXmlCmd);
        syscfgFile.setSysConfigHelper(sysConfigHelper);
        syscfgFile.init();

        ClumpedTaskCmd clients = new ClumpedTaskCmd();
        clients.setClumpedModule(module);
        LoadXmlConfigCmd loadXml = new LoadXmlConfigCmd();
        loadXml.setSyscfgFile(syscfgFile);
        ViewXmlConfigCmd viewXml = new ViewXmlConfigCmd();
        viewXml.setSyscfgFile(syscfgFile);
        LoadNodeList2MemoryCmd loadNodeList = new LoadNodeList2MemoryCmd();
        loadNodeList.setSyscfgFile(syscfgFile);
        GoBackConfigCmd goBack = new GoBackConfigCmd();
        goBack.setSyscfgFile(syscfgFile);
        commands.put("clients", clients);
        commands.put("loadXml", loadXml);
        commands.put("viewXml", viewXml);
        commands.put("loadNodeList", loadNodeList);
        commands.put("goBack", goBack);
    }

    public ClumpedModule getModule() {
        return module;
    }

    public void start() throws Exception {
        module.init();
        module.start();
    }

    /**
     * 执行一行命令
     * @return 命令的应答
     */
    public Object exec(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 5);
        switch (words[0]) {
        case "push":
            module.pushEntity(new AbstractEntity(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), words[4].getBytes(StandardCharsets.UTF_8)));
            return "pushed";
        case "start":
            module.start();
            break;
        case "pause":
            module.pause();
            break;
        case "resume":
            module.resume();
            break;
        case "stop":
            module.stop();
            break;
        default:
            ICommand<?> command = module.getCommandMap().get(words[0]);
            if (command == null) {
                command = commands.get(words[0]);
            }
            return command == null ? "unknown command: " + words[0] : command.execute(null);
        }
        return module.getStatus();
    }

    private static void cycle(ITask task) {
        boolean first = true;
        for (;;) {
            try {
                if (first || task.getStatus() == FunctionStatus.START) {
                    first = false;
                    task.start();
                } else {
                    sleep(100);
                }
            } catch (Throwable e) {
                System.err.println("task " + task.getId() + ": " + e);
                sleep(1000);
            }
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(args[0], Short.parseShort(args[1]), args.length > 2 ? args[2] : null,
                entity -> System.out.println("hub: " + entity));
        launcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String command = line;
            if (command.trim().isEmpty()) {
                continue;
            }
            daemon(() -> {
                try {
                    System.out.println(command + " -> " + launcher.exec(command));
                } catch (Exception e) {
                    System.out.println(command + " -> " + e);
                }
            });
        }
    }
}
