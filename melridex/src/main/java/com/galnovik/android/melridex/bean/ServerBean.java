/*
 * A serializable bean whose one-address constructor fills both ip and pc, leaving port and status
 * at 0. Equality and hash use pc only: beans that differ in id, name, ip or port are still equal,
 * and a HashSet keeps one bean per address.
 */
package com.galnovik.android.melridex.bean;

import java.io.Serializable;

/**
 * A server node or a stored server address. pc is the address shown and stored; two beans are
 * equal when their addresses are.
 */
public class ServerBean implements Serializable {

    /**
     * Fixed at 1, so serialized beans still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String ip;
    private String pc;
    private int port;
    private int status;

    public ServerBean() {
    }

    public ServerBean(String addr) {
        this.pc = addr;
        this.ip = addr;
    }

    public ServerBean(String id, String name, String ip, String pc, int port, int status) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.pc = pc;
        this.port = port;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPc() {
        return pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerBean)) return false;
        String other = ((ServerBean) o).pc;
        // Null-safe: two beans with null pc are equal, matching the hash of 0 below.
        return pc == null ? other == null : pc.equals(other);
    }

    @Override
    public int hashCode() {
        return pc == null ? 0 : pc.hashCode();
    }
}
