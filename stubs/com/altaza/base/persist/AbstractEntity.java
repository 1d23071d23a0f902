package com.altaza.base.persist;

import com.altaza.base.IEntity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 框架替身（stand-in）：com.altaza.base 的实体。
 * sid 存 proc 与创建时间，core 存 phase 与 type，data 存数据；可由这三个数组重建。
 */
public class AbstractEntity implements IEntity {

    private final int proc;
    private final long createTime;
    private final int phase;
    private final int type;
    private final byte[] data;

    public AbstractEntity(int proc, int phase, int type, byte[] data) {
        this.proc = proc;
        this.createTime = System.currentTimeMillis();
        this.phase = phase;
        this.type = type;
        this.data = data;
    }

    public AbstractEntity(byte[] sid, byte[] data, byte[] core) {
        ByteBuffer s = ByteBuffer.wrap(sid);
        ByteBuffer c = ByteBuffer.wrap(core);
        this.proc = s.getInt();
        this.createTime = s.getLong();
        this.phase = c.getInt();
        this.type = c.getInt();
        this.data = data;
    }

    public int proc() {
        return proc;
    }

    public byte[] sidArray() {
        return ByteBuffer.allocate(12).putInt(proc).putLong(createTime).array();
    }

    public byte[] dataArray() {
        return data;
    }

    public byte[] coreArray() {
        return ByteBuffer.allocate(8).putInt(phase).putInt(type).array();
    }

    public int getPhase() {
        return phase;
    }

    public int getType() {
        return type;
    }

    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        return "proc=" + proc + " phase=" + phase + " type=" + type + " data=" + new String(data, StandardCharsets.UTF_8);
    }
}
