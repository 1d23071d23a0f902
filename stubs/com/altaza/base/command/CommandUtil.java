package com.altaza.base.command;

/**
 * 框架替身（stand-in）：com.altaza.base 的命令解析：去掉配置命令两端的空白。
 */
public class CommandUtil {

    public static String parseCommand(String cmd) {
        return cmd == null ? null : cmd.trim();
    }
}
