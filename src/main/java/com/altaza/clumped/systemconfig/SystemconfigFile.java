package com.altaza.clumped.systemconfig;

import com.altaza.base.command.CommandUtil;
import com.altaza.common.common.util.FileOperate;
import com.altaza.framework.util.GlobleStaticHandler;
import com.altaza.framework.util.SysConfigHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemconfigFile {

  static final Logger logger = LoggerFactory.getLogger(SystemconfigFile.class);

  private SysConfigHelper sysConfigHelper;
  // System 配置文件保存路径 -- 位于总控项目的文件系统中
  private String cfgXmlSavePath = "";
  // System 配置文件路径 -- 总控项目下的相对路径
  private String configXmlPathBase = "";
  // System 配置文件名称，默认为systemconfig.xml
  private String cfgXmlName = "systemconfig.xml";
  
  /**
   * Raw command text that xmlReload passes through CommandUtil.parseCommand before the remote
   * call.
   */
  private String cmd;

  /**
   * 初始化 创建配置文件新目录， 备份新目录
   */
  public void init() {
    createDirs();
  }

  // TODO 还未实现
  public boolean clumpedReload() {
    return false;
  }

  /**
   * Runs backup, then replace, then reload, and stops with false at the first failure. If backup
   * fails the live config is untouched; if a later step fails, the .bak written by backup is still
   * there for goback.
   */
  public boolean nodeListReload() {
    logger.debug("NodeList加载开始.");
    if (!backup()) {
      return false;
    }
    if (!replace()) return false;
    try {
      if (sysConfigHelper == null) logger.debug("SysConfigHelper未注入..");
      // The node list is cleared before init reloads the helper from the file that was just
      // replaced.
      SysConfigHelper.getNodeList().clear();
      sysConfigHelper.init(); // 加载新文件
      logger.debug("NodeList加载完成.");
      return true;

    } catch (Exception e) {
      logger.debug("NodeList加载失败.");
      return false;
    }
  }

  public boolean xmlReload() {
    logger.debug("systemconfig.xml加载开始.");
    
    // This local variable shadows the cmd field and holds the parsed form.
    String cmd = CommandUtil.parseCommand(this.cmd);

    String systemconfig_xml_str = null;
    try {
      // An exception from the remote call is logged and leaves the result null, so the check below
      // turns it into a false return.
      systemconfig_xml_str =
          (String) GlobleStaticHandler.networkUnit.getInvoker().exeCmd(cmd);// 远程调用JVM
    } catch (Exception e) {
    	if(logger.isErrorEnabled()) logger.error("systemconfig.xml加载失败!", e);
    }
    // A null or empty result returns before any file is touched, so the previous temp file
    // survives.
    if (systemconfig_xml_str == null || "".equals(systemconfig_xml_str)) {
    	if(logger.isErrorEnabled()) logger.error("systemconfig.xml内容为取到!");
      return false;
    }
    File saveDir = new File(cfgXmlSavePath); // 配置文件保存

    File tempFile = null; // 从被控取下来的systemconfig.xml则保存 temp文件
    FileWriter fw = null; // 写字流

    try {
      // Deletes every plain file directly inside the save directory, including the old .temp; the
      // backup subdirectory and its .bak are left alone.
      if (!saveDir.exists()) {
        createDirs();
      } else {
        // 删除上一个temp缓存文件
        for (File file : saveDir.listFiles()) {
          if (file.isFile()) {
            file.delete();
          }
        }
      }

      // 保存temp文件
      tempFile = new File(cfgXmlSavePath + this.cfgXmlName + ".temp");
      tempFile.createNewFile();
      fw = new FileWriter(tempFile);
      FileOperate fo = new FileOperate();
      // The content is written through FileOperate by path into the temp file created above.
      fo.newFile(cfgXmlSavePath + this.cfgXmlName + ".temp", systemconfig_xml_str);

      logger.debug("systemconfig.xml加载完成.");
      return true;

    } catch (Exception e) {
      logger.debug("systemconfig.xml加载失败.");
      e.printStackTrace();
      return false;
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns false, without touching the live config, when no .bak exists. Otherwise it deletes the
   * config, copies the backup bytes over it and reloads the node list.
   */
  public boolean goback() {
    logger.debug("systemconfig.xml恢复开始.");
    String configXmlPath = sysConfigHelper.getConfigXmlPath();
    String configXmlFilePath = this.configXmlPathBase + configXmlPath;
    File cfgXmlFile = new File(configXmlFilePath); // 配置文件

    File bakFile = new File(cfgXmlSavePath + "backup/" + this.cfgXmlName + ".bak"); // 备份文件
    if (!bakFile.exists()) {
      return false;
    }

    if (cfgXmlFile.exists()) cfgXmlFile.delete();
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      fis = new FileInputStream(bakFile);
      fos = new FileOutputStream(cfgXmlFile);
      // The copy writes only the i bytes read each time, so a final chunk shorter than 1024 bytes
      // is not padded.
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
      logger.debug("systemconfig.xml文件恢复完成.");
      if (sysConfigHelper == null) logger.debug("SysConfigHelper未注入.");
      SysConfigHelper.getNodeList().clear();
      sysConfigHelper.init();
      logger.debug("systemconfig.xml恢复完成.");
      return true;
    } catch (Exception e) {
      logger.debug("systemconfig.xml恢复失败.");
      e.printStackTrace();
      return false;
    } finally {
      try {
        fis.close();
        fos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 备份配置文件
   */
  public boolean backup() {
    logger.debug("systemconfig.xml备份开始.");
    // 获取配置文件路径
    String configXmlPath = sysConfigHelper.getConfigXmlPath();
    String configXmlFilePath = this.configXmlPathBase + configXmlPath;
    File cfgXmlFile = new File(configXmlFilePath); // 配置文件
    if (!cfgXmlFile.canRead()) return false; // 配置文件不可读时保留上一个备份

    File bakDir = new File(cfgXmlSavePath + "backup/"); // 配置文件前一版本备份;
    if (!bakDir.exists()) {
      createDirs();
    } else {
      // 删除上一个备份
      for (File file : bakDir.listFiles()) {
        if (file.isFile()) {
          file.delete();
        }
      }
    }
    File bakFile = null; // cfgXmlFile的备份文件
    FileInputStream fis = null;
    FileOutputStream fos = null;
    try {
      bakFile = new File(cfgXmlSavePath + "backup/" + this.cfgXmlName + ".bak"); // 备份文件
      bakFile.createNewFile();

      fis = new FileInputStream(cfgXmlFile);
      fos = new FileOutputStream(bakFile);
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
      logger.debug("systemconfig.xml备份完成.");
      return true;
    } catch (Exception e) {
      logger.debug("systemconfig.xml备份失败.");
      return false;
    } finally {
      try {
        fis.close();
        fos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // 配置文件覆盖 配置文件copy， tmp文件
  public boolean replace() {
    logger.debug("Systemconfig.xml替换开始?.");
    String configXmlPath = sysConfigHelper.getConfigXmlPath();
    String configXmlFilePath = this.configXmlPathBase + configXmlPath;
    File cfgXmlFile = new File(configXmlFilePath); // 配置文件

    File tempFile = new File(cfgXmlSavePath + this.cfgXmlName + ".temp"); // 临时文件
    if (!tempFile.exists()) {
      logger.debug("替换文件不存在:" + tempFile.toString());
      return false;
    } else {

      if (cfgXmlFile.exists()) cfgXmlFile.delete();
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        fis = new FileInputStream(tempFile);
        fos = new FileOutputStream(cfgXmlFile);
        byte[] buf = new byte[1024];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
          fos.write(buf, 0, i);
        }
        logger.debug("systemconfig.xml替换完成.");
        return true;
      } catch (Exception e) {
        logger.debug("systemconfig.xml替换失败.");
        e.printStackTrace();
        return false;
      } finally {
        try {
          fis.close();
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  // 查看
  public String viewXml() {
    logger.debug("systemconfig.xml.temp查看开始.");
    String xmlConfig = "";
    File tempFile = new File(cfgXmlSavePath + this.cfgXmlName + ".temp"); // 临时文件
    FileReader fr = null;
    BufferedReader br = null;
    String line = null;
    if (tempFile.exists()) {
      try {
        fr = new FileReader(tempFile);
        br = new BufferedReader(fr);
        while ((line = br.readLine()) != null) {
          xmlConfig += line + "<br>";
        }
        br.close();
        fr.close();
      } catch (Exception e) {
        logger.debug("systemconfig.xml.temp返回数据失败.");
        e.printStackTrace();
      }

    } else xmlConfig = "文件不存在..";
    return xmlConfig;
  }

  /**
   * Uses mkdirs, so missing parent directories are created too, and backup/ always sits under the
   * save path.
   */
  private void createDirs() {
    File saveDir = new File(cfgXmlSavePath); // 配置文件保存
    File bakDir = new File(cfgXmlSavePath + "backup/"); // 配置文件前一版本备份;

    if (!saveDir.exists()) saveDir.mkdirs();
    if (!bakDir.exists()) bakDir.mkdirs();
  }

  public String getCfgXmlSavePath() {
    return cfgXmlSavePath;
  }

  public void setCfgXmlSavePath(String cfgXmlSavePath) {
    this.cfgXmlSavePath = cfgXmlSavePath;
  }

  public String getConfigXmlPathBase() {
    return configXmlPathBase;
  }

  public void setConfigXmlPathBase(String configXmlPathBase) {
    this.configXmlPathBase = configXmlPathBase;
  }

  public SysConfigHelper getSysConfigHelper() {
    return sysConfigHelper;
  }

  public void setSysConfigHelper(SysConfigHelper sysConfigHelper) {
    this.sysConfigHelper = sysConfigHelper;
  }

public String getCmd() {
	return cmd;
}

public void setCmd(String cmd) {
	this.cmd = cmd;
}


}
