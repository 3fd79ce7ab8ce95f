/*
 * Base of result objects. Its defaults (success false, code 0, msg and session null) make an
 * instance that nobody filled read as a failed call.
 */
package com.galnovik.android.melridex.model;

import java.io.Serializable;

/**
 * Result state of a server call: success flag, code, message and session object.
 */
public class StandResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean success = false;
    private int code = 0;
    private String msg = null;
    /**
     * Typed as Object inside a Serializable class, so serializing a result whose session is not
     * Serializable throws NotSerializableException.
     */
    private Object session = null;

    public boolean hasSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Object session) {
        this.session = session;
    }
}
