/*
 * Integration tests for ClumpedModule that drive it with Launcher.exec, the same command lines the
 * host reads. Each test writes a systemconfig XML with node() and builds the local node with
 * launch() and start(). It runs the other nodes with serve(), which puts every entity they receive
 * into a LinkedBlockingQueue. Delivery is checked with take(), a timed poll that gives null when
 * nothing comes, so assertNull after a short wait shows an entity was not forwarded. start() and
 * serve() return only once their port answers a heartbeat, and tearDown stops the local module
 * before every server in servers.
 */
package com.altaza.clumped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altaza.base.IEntity;
import com.altaza.base.IHub;
import com.altaza.clumped.client.TClient;
import com.altaza.clumped.module.ClumpedModule;
import com.altaza.clumped.server.ThreadServer;
import com.altaza.clumped.task.ClumpedTask;
import com.altaza.clumped.thrift.MessageServiceHandler;
import com.altaza.common.common.model.NodeConfig;
import com.altaza.framework.Launcher;
import com.altaza.framework.base.ITask;
import com.altaza.framework.util.SysConfigHelper;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 本网元（1）由 Launcher 按宿主的方式装配；其他网元为真实的 ThreadServer + MessageServiceHandler。
 */
public class ClumpedModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This is the port of node 1's own server; JUnit 4 makes a new instance for each test, so
     * every test picks a fresh one.
     */
    private final int port1 = freePort();

    /**
     * These are the remote servers started by serve(); tearDown stops all of them.
     */
    private final List<ThreadServer> servers = new ArrayList<ThreadServer>();

    private Launcher launcher;

    private ClumpedModule module;

    @After
    public void tearDown() throws Exception {
        launcher.exec("stop");
        for (ThreadServer server : servers) {
            server.stop();
        }
    }

    /**
     * Nothing listens on the ports of nodes 2 and 3, yet each is expected to get getTaskCount
     * clients.
     */
    @Test
    public void startServesHeartbeatAndGivesEachRemoteNodeTaskCountClients() throws Exception {
        start(config("a.xml", node(1, port1), node(2, freePort()), node(3, freePort())), null);

        // Node 1 is the local node, so only the remote ids 2 and 3 are counted.
        for (short nodeId = 2; nodeId <= 3; nodeId++) {
            int clients = 0;
            for (TClient client : module.getClientList()) {
                clients += client.getNodeId() == nodeId ? 1 : 0;
            }
            assertEquals(module.getTaskCount(), clients);
        }
        // view and qePerf must come from the module's own command map, since Launcher adds only
        // clients and the systemconfig commands.
        assertTrue(module.getCommandMap().keySet().containsAll(Arrays.asList("view", "qePerf")));
    }

    @Test
    public void forwardsByMidAndByKeyAndDropsTheRest() throws Exception {
        int port2 = freePort();
        BlockingQueue<IEntity> hub2 = serve(port2);
        start(config("a.xml", node(1, port1), node(2, port2)), null);

        // node() gives node 2 module id 22 and key 2, so the first line matches by proc 22 and the
        // second by phase 2. The proc-22 line with phase 1024 and the lines with mid 99 and key 7
        // are expected not to arrive.
        for (String line : new String[] { "push 22 0 0 by mid", "push 0 2 0 by key", "push 22 1024 0 phase 1024",
                "push 99 0 0 no such mid", "push 0 7 0 no such key" }) {
            launcher.exec(line);
        }
        // A set is used because the two forwarded entities may arrive in either order.
        HashSet<String> received = new HashSet<String>();
        received.add(take(hub2, 5).toString());
        received.add(take(hub2, 5).toString());
        assertEquals(new HashSet<String>(Arrays.asList("proc=22 phase=0 type=0 data=by mid",
                "proc=0 phase=2 type=0 data=by key")), received);
        // This shows that no third entity reaches node 2 within two seconds.
        assertNull(take(hub2, 2));
    }

    /**
     * Node 2's server starts only after the push, and its hub throws on the first entity. Delivery
     * must therefore get past both a closed port and one failed send.
     */
    @Test
    public void entityWaitingWhileTheOtherNodeIsDownArrivesOnceItIsUpEvenIfRefusedOnce() throws Exception {
        int port2 = freePort();
        start(config("a.xml", node(1, port1), node(2, port2)), null);
        launcher.exec("push 22 0 0 waited");
        // This gives the module time to act while nothing listens on port2.
        Thread.sleep(500);

        BlockingQueue<IEntity> hub2 = new LinkedBlockingQueue<IEntity>();
        AtomicBoolean refused = new AtomicBoolean();
        serve(port2, entity -> {
            // getAndSet makes only the first put throw, and it throws inside setMessage on node 2,
            // so that send fails and a later one must succeed.
            if (!refused.getAndSet(true)) {
                throw new IllegalStateException("refused once");
            }
            hub2.add(entity);
        });
        // The long wait leaves room for the module's retries.
        assertEquals("waited", data(take(hub2, 45)));
    }

    @Test
    public void pauseHoldsResumeSendsWhatIsNotTooOldAndStopFreesThePort() throws Exception {
        int port2 = freePort();
        BlockingQueue<IEntity> hub2 = serve(port2);
        // launch() builds the module without starting it, so setOutTime(1) is in place before
        // start().
        launch(config("a.xml", node(1, port1), node(2, port2)), null);
        module.setOutTime(1);
        start();

        launcher.exec("pause");
        // This entity stays unsent while paused, and the two-second wait below ages it. After
        // resume it is expected to be dropped, while "held", pushed just before resume, is sent.
        launcher.exec("push 22 0 0 too old");
        assertNull(take(hub2, 2));

        launcher.exec("push 22 0 0 held");
        // resume runs on its own thread so the test can poll hub2 without waiting for exec to
        // return.
        exec("resume");
        assertEquals("held", data(take(hub2, 5)));
        // This confirms the aged entity does not follow "held".
        assertNull(take(hub2, 2));
        // The server must be answering before stop, so the check below really tests the release of
        // a bound port.
        awaitHeartbeat(port1);
        launcher.exec("stop");
        for (int i = 0;; i++) { // 关闭阻塞在accept上的端口稍有延迟
            try {
                // Binding succeeds only once stop has freed port1; 50 tries 100 ms apart allow
                // about five seconds.
                new ServerSocket(port1).close();
                break;
            } catch (BindException e) {
                assertTrue("port still bound after stop", i < 50);
                sleep(100);
            }
        }
    }

    @Test
    public void commandsShowClientsAndCounts() throws Exception {
        int port2 = freePort();
        BlockingQueue<IEntity> hub2 = serve(port2);
        start(config("a.xml", node(1, port1), node(2, port2)), null);
        launcher.exec("push 22 0 0 counted");
        // The test waits for delivery so the counters below include this entity.
        take(hub2, 5);

        String view = (String) launcher.exec("view");
        // Client details sit inside the view as nested JSON text, so their quotes appear escaped
        // as backslash-quote.
        assertTrue(view, view.contains("\"MODULE_STATUS\":\"START\"") && view.contains("SERVER_PORT\\\":" + port2));
        // The regex matches the text CLIENT_CONNECT_STATUS\":true, and split length minus one
        // counts the matches: three connected clients to node 2.
        assertEquals(3, view.split("CLIENT_CONNECT_STATUS\\\\\":true").length - 1);
        // One entity was pushed and taken, so node 2's queue shows IN 1, OUT 1 and SIZE 0.
        assertEquals("[{\"QUEUE_NAME\":\"2分布式客户端queue\",\"IN\":1,\"OUT\":1,\"SIZE\":0}]", launcher.exec("qePerf"));
        String clients = launcher.exec("clients").toString();
        // One 已经连接 (connected) entry is expected per client.
        assertEquals(3, clients.split("已经连接").length - 1);
    }

    @Test
    public void systemconfigCommandsAndStartAgainFollowTheNewNodeList() throws Exception {
        int port2 = freePort();
        int newPort2 = freePort();
        int port3 = freePort();
        // The old node 2 on port2 lets the first start connect; its queue is never read.
        serve(port2);
        BlockingQueue<IEntity> newHub2 = serve(newPort2);
        BlockingQueue<IEntity> hub3 = serve(port3);
        // a.xml lists nodes 1, 2 and 4; b.xml below moves node 2 to newPort2, adds node 3 and
        // drops node 4.
        File config = config("a.xml", node(1, port1), node(2, port2), node(4, freePort()));
        String oldXml = read(config);
        File other = config("b.xml", node(1, port1), node(2, newPort2), node(3, port3));
        // b.xml's path is handed to Launcher as the loadXml command.
        start(config, other.getPath());

        // Before loadXml nothing has been fetched, so viewXml reports the file missing and goBack
        // has no backup to restore.
        assertEquals("文件不存在..", launcher.exec("viewXml"));
        assertEquals(false, launcher.exec("goBack"));
        assertEquals(true, launcher.exec("loadXml"));
        // viewXml returns the fetched text with <br> appended.
        assertEquals(read(other) + "<br>", launcher.exec("viewXml"));
        assertEquals(true, launcher.exec("loadNodeList"));
        // loadNodeList writes the fetched text over a.xml and replaces the node list rather than
        // adding to it, giving 1, 2, 3.
        assertEquals(read(other), read(config));
        assertEquals(Arrays.asList(1, 2, 3), nodeIds());

        // A second start must follow the new list: proc 22 now goes to node 2 at newPort2 and proc
        // 33 to node 3.
        launcher.exec("start");
        launcher.exec("push 22 0 0 moved");
        launcher.exec("push 33 0 0 new node");
        assertEquals("moved", data(take(newHub2, 10)));
        assertEquals("new node", data(take(hub3, 10)));
        // No task for the dropped node 4 may remain, either in the task list or in the
        // sub-function map.
        for (ClumpedTask task : module.getClumpedTasks()) {
            assertTrue(task.getNodeId() != 4);
        }
        for (ITask task : module.getSubFunctionMap().values()) {
            assertTrue(!(task instanceof ClumpedTask) || ((ClumpedTask) task).getNodeId() != 4);
        }

        // Deleting a.xml makes the next loadNodeList fail.
        assertTrue(config.delete());
        assertEquals(false, launcher.exec("loadNodeList")); // 备份失败，上一个备份仍在
        // goBack restores the a.xml saved by the first loadNodeList, so the nodes are 1, 2 and 4
        // again.
        assertEquals(true, launcher.exec("goBack"));
        assertEquals(oldXml, read(config));
        assertEquals(Arrays.asList(1, 2, 4), nodeIds());
    }

    /**
     * 按 Launcher 装配本网元
     */
    private void launch(File config, String loadXmlCmd) throws Exception {
        // The node list is static and shared by all tests in the JVM, so it is cleared to keep out
        // nodes from an earlier test.
        SysConfigHelper.getNodeList().clear();
        // Node 1 gets no hub, because the tests only watch what reaches the remote nodes.
        launcher = new Launcher(config.getPath(), (short) 1, loadXmlCmd, null);
        module = launcher.getModule();
        module.setSleepMillisTime(100);
    }

    /**
     * 启动本网元，等到它的服务端应答心跳
     */
    private void start(File config, String loadXmlCmd) throws Exception {
        launch(config, loadXmlCmd);
        start();
    }

    /**
     * The heartbeat wait makes sure node 1's server is listening before the test pushes anything.
     */
    private void start() throws Exception {
        launcher.start();
        awaitHeartbeat(port1);
    }

    private BlockingQueue<IEntity> serve(int port) {
        BlockingQueue<IEntity> hub = new LinkedBlockingQueue<IEntity>();
        serve(port, hub::add);
        return hub;
    }

    /**
     * The hub gets every entity this node receives; the lambda form lets a test make put throw.
     */
    private void serve(int port, IHub hub) {
        MessageServiceHandler handler = new MessageServiceHandler();
        handler.setHub(hub);
        ThreadServer server = new ThreadServer();
        server.setPort(port);
        server.setHandler(handler);
        // Each server is registered here so tearDown stops it.
        servers.add(server);
        // start runs on a new thread, and awaitHeartbeat holds the caller until the port answers.
        new Thread(server::start).start();
        awaitHeartbeat(port);
    }

    /**
     * The command runs on a new thread without waiting. A failure is rethrown only on that thread,
     * so it does not fail the test directly.
     */
    private void exec(String line) {
        new Thread(() -> {
            try {
                launcher.exec(line);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    /**
     * This retries TClient.connect every 100 ms and fails after 100 tries, about ten seconds, then
     * stops the probe client.
     */
    private static void awaitHeartbeat(int port) {
        TClient client = new TClient("127.0.0.1", port);
        for (int i = 0; !client.connect(); i++) {
            assertTrue("no heartbeat on " + port, i < 100);
            sleep(100);
        }
        client.stop();
    }

    /**
     * It returns null if nothing arrives within the given seconds.
     */
    private static IEntity take(BlockingQueue<IEntity> hub, int seconds) throws InterruptedException {
        return hub.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * The text is decoded as UTF-8, the same charset Launcher uses when it builds pushed entities.
     */
    private static String data(IEntity entity) {
        return new String(entity.dataArray(), StandardCharsets.UTF_8);
    }

    /**
     * Ids are returned in node-list order as ints, so they compare equal to Arrays.asList(1, 2,
     * 3).
     */
    private static List<Integer> nodeIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (NodeConfig nodeConfig : SysConfigHelper.getNodeList()) {
            ids.add((int) nodeConfig.getId());
        }
        return ids;
    }

    /**
     * For example, node(2, p) gives one module with id 22 and key 2, so pushes with proc 22 or
     * phase 2 should reach it.
     */
    private static String node(int id, int port) {
        return "<node id=\"" + id + "\" ip=\"127.0.0.1\" port=\"" + port + "\"><module id=\"" + id * 11 + "\" key=\""
                + id + "\"/></node>";
    }

    /**
     * Each name can be used once per test, because TemporaryFolder.newFile fails if the file
     * already exists.
     */
    private File config(String name, String... nodes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("<systemconfig>" + String.join("", nodes) + "</systemconfig>").getBytes());
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Binding port 0 lets the operating system pick a free port, which is read and then released.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An interrupt is recorded again on the thread instead of failing the wait.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
