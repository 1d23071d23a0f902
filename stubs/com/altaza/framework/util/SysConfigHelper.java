package com.altaza.framework.util;

import com.altaza.common.common.model.FunctionConfig;
import com.altaza.common.common.model.NodeConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 框架替身（stand-in）：com.altaza.framework 的配置读取：把 systemconfig.xml 的网元读入静态网元表。
 * 格式：&lt;systemconfig&gt;&lt;node id ip port&gt;&lt;module id key/&gt;...&lt;/node&gt;...&lt;/systemconfig&gt;
 */
public class SysConfigHelper {

    private static final List<NodeConfig> nodeList = new CopyOnWriteArrayList<NodeConfig>();

    private String configXmlPath;

    private short localNodeId;

    public static List<NodeConfig> getNodeList() {
        return nodeList;
    }

    public void init() throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(configXmlPath)).getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            short id = Short.parseShort(node.getAttribute("id"));
            NodeConfig nodeConfig = new NodeConfig(id, node.getAttribute("ip"),
                    Integer.parseInt(node.getAttribute("port")), id == localNodeId);
            NodeList modules = node.getElementsByTagName("module");
            for (int j = 0; j < modules.getLength(); j++) {
                Element module = (Element) modules.item(j);
                nodeConfig.getModuleList().add(new FunctionConfig(Integer.parseInt(module.getAttribute("id")),
                        Integer.parseInt(module.getAttribute("key"))));
            }
            nodeList.add(nodeConfig);
        }
    }

    public String getConfigXmlPath() {
        return configXmlPath;
    }

    public void setConfigXmlPath(String configXmlPath) {
        this.configXmlPath = configXmlPath;
    }

    public void setLocalNodeId(short localNodeId) {
        this.localNodeId = localNodeId;
    }
}
