/*
 * Selects the server the app talks to and fills the shared MelridexContext server info. There are
 * two entry points. One pings a known ServerBean directly. The other reads the stored server from
 * ActionDB, or falls back to the app_server resource. It may then broadcast a UDP query, collect
 * the replies into MelridexContext.deviceList, pick a main server and ping it. The ping reads the
 * server's capability JSON into a fresh ServerInfo and records which address answered. The
 * instance fields are scratch space that getDB, getSpecial and each broadcast reply overwrite in
 * turn.
 */
package com.galnovik.android.melridex.runnables;

import android.content.Context;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.GPBUtils;
import com.galnovik.android.melridex.model.ServerInfo;
import com.galnovik.android.melridex.util.MLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRunnable
{

    /**
     * Comes from the isBackLine constructor argument. When true, a special server id leads to a
     * full discovery broadcast, and a receive timeout makes the current main bean get pinned to
     * the API session and saved to the database.
     */
    boolean isTimeOut = false;

    Context context;

    int status, port;

    String id, name, ip, pc;

    /**
     * Keeps the ids already added to MelridexContext.deviceList, in the same order, so duplicate
     * broadcast replies are skipped. Only the isBackLine constructor creates it, and setData needs
     * it.
     */
    List<String> idList;

    /**
     * Pings the given bean straight away without any discovery. A MalformedURLException is only
     * printed, while a JSONException from a failed ping reaches the caller.
     */
    public ServerRunnable(Context cxt, ServerBean bean) throws JSONException
    {
        this.context = cxt;
        try
        {
            pingServer(bean);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the full discovery in the constructor. An IOException or JSONException raised while
     * broadcasting or pinging propagates out of it.
     */
    public ServerRunnable(Context cxt, boolean isBackLine) throws IOException, JSONException
    {
        this.context = cxt;
        this.isTimeOut = isBackLine;
        idList = new ArrayList<String>();
        runnable();
    }

    /**
     * Returns the stored server's id after registering that server via setData. When nothing is
     * stored it returns getSpecial's id, which is always "0". The value "-1" comes back only if
     * the stored id itself is "-1".
     */
    private String getDB()
    {
        String tempId = "-1";
        HashMap<String, Object> hash = ActionDB.getServers(context);
        if (hash != null)
        {
            id = hash.get("id").toString();
            name = hash.get("name").toString();
            ip = hash.get("ip").toString();
            pc = hash.get("pc").toString();
            // Port and status are stored as text and parsed here, so a non-numeric value throws
            // NumberFormatException.
            port = Integer.valueOf(hash.get("port").toString());
            status = Integer.valueOf(hash.get("status").toString());
            ServerBean bean = new ServerBean(id, name, ip, pc, port, status);
            try
            {
                setData(bean);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            tempId = bean.getId();
        }

        if (hash == null)
        {
            tempId = getSpecial();
        }

        return tempId;
    }

    /**
     * Uses the app_server resource as both address and display name. If that resource is empty, no
     * bean is registered and only "0" is returned, so the main bean stays null.
     */
    private String getSpecial()
    {
        id = "0";
        name = "..";
        ip = context.getString(R.string.app_server);
        pc = context.getString(R.string.app_server);
        if (ip.length() == 0)
        {
            return id;
        }
        ServerBean bean = new ServerBean();
        bean.setId(id);
        bean.setName(name);
        bean.setPc(pc);
        bean.setStatus(1);
        bean.setIp(ip);
        bean.setPort(0);
        try
        {
            setData(bean);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Makes the bean the main server in the shared info and appends it to deviceList, creating the
     * list on first use. Because getDB calls this first, the stored server is always entry 0 when
     * the broadcast starts.
     */
    private void setData(ServerBean bean) throws MalformedURLException
    {
        MelridexContext.mServerInfo.setMainName(bean.getPc());
        MelridexContext.mServerInfo.setMainBean(bean);
        MelridexContext.mServerInfo.setUrl(bean.getIp());
        idList.add(id);
        if (MelridexContext.deviceList == null)
        {
            MelridexContext.deviceList = new ArrayList<ServerBean>();
        }
        MelridexContext.deviceList.add(bean);
    }

    /**
     * Addresses in the bean's ip are separated by ';' and tried in order. A null reply moves on to
     * the next address. Any exception marks the network down and aborts the whole loop with a
     * JSONException, so later addresses are not tried. The first parseable reply replaces
     * MelridexContext.mServerInfo and ends the loop.
     */
    private void pingServer(ServerBean bean) throws JSONException, MalformedURLException
    {
        JSONObject json;
        String des;
        byte[] reval;
        if (bean == null) return;
        String ipList = bean.getIp();
        if (ipList == null) return;
        // An ip without any dot is treated as a name and resolved through getDnsServer first.
        if (ipList.indexOf(".") < 0) ipList = getDnsServer(ipList);
        String temp = context.getString(R.string.app_server);
        for (String url : ipList.split(";"))
        {
            MelridexContext.mSystemInfo.setNet(true);
            temp = url;
            try
            {
                reval = new GPBUtils(url + MelridexConst.LOCAL_SERVER).getResultForPing();
            }
            catch (Exception e)
            {
                MelridexContext.mSystemInfo.setNet(false);
                throw new JSONException("get info error");
            }

            if (reval == null) continue;

            des = new String(reval);
            json = new JSONObject(des);

            MLog.d(getClass().getSimpleName(), des);
            // Each successful ping starts from a new ServerInfo, so fields the reply omits fall
            // back to ServerInfo defaults instead of keeping old values.
            MelridexContext.mServerInfo = new ServerInfo();
            MelridexContext.mServerInfo.setMainBean(bean);
            MelridexContext.mServerInfo.setMainName(bean.getPc());
            if (json.has("regurl")) MelridexContext.mServerInfo.setRegistUrl(json.getString("regurl"));
            if (json.has("status")) MelridexContext.mServerInfo.setStatus(json.getString("status"));
            if (json.has("defaultsize"))
                MelridexContext.mServerInfo.setSize(json.getLong("defaultsize"));
            if (json.has("enableReg"))
                MelridexContext.mServerInfo.setEnableReg(json.getInt("enableReg"));
            // Only the presence of passwordProtected matters: it always sets 0, whatever value it
            // carries.
            if (json.has("passwordProtected"))
                MelridexContext.mServerInfo.setEnablePas(0);
            if (json.has("enableContacts"))
                MelridexContext.mServerInfo.setEnableContacts(json.getInt("enableContacts"));
            if (json.has("enableFullSearch"))
                MelridexContext.mServerInfo.setEnableFullSearch(json.getInt("enableFullSearch"));
            if (json.has("enableSms"))
                MelridexContext.mServerInfo.setEnableSms(json.getInt("enableSms"));
            if (json.has("forgetPwUrl"))
                MelridexContext.mServerInfo.setPasswordUrl(json.getString("forgetPwUrl"));

            if (json.has("dataMode"))
            {
                JSONObject childJ = json.getJSONObject("dataMode");
                if (childJ.has("source"))
                    MelridexContext.mServerInfo.setDataServer(childJ.getString("source"));
                if (childJ.has("isBreakpoint"))
                    MelridexContext.mServerInfo.setIsBreakPoint(childJ.getInt("isBreakpoint") == 1);
                if (childJ.has("hash") && "md5".equals(childJ.getString("hash")))
                    MelridexContext.mServerInfo.setHashData(1);
                if (childJ.has("hashWhole"))
                    MelridexContext.mServerInfo.setHashWhole(childJ.getInt("hashWhole") == 1);
            }
            MLog.d("service response", url);

            MelridexContext.mServerInfo.setUrl(url);
            MelridexContext.mSystemInfo.setNet(true);
            break;
        }

        // If no address answered and the shared info still has no URL, the last address tried is
        // kept as the URL.
        if (MelridexContext.mServerInfo.getUrl() == null)
        {
            MelridexContext.mServerInfo.setUrl(temp);
        }

    }

    /**
     * The stored id decides the path. "-1" runs a discovery that accepts every server. "0" pings
     * the special server unless isTimeOut is set, in which case it also runs the full discovery.
     * An id shorter than three characters with a main name is pinged directly, e.g. "12". Any
     * other id, e.g. "1234", broadcasts "SERVER 1234" and waits for that server to answer.
     */
    private void runnable() throws IOException, JSONException
    {
        // The main bean and name are cleared first so the later null checks reflect only what this
        // run registered.
        MelridexContext.mServerInfo.setMainBean(null);
        MelridexContext.mServerInfo.setMainName(null);
        String oldId = getDB();
        boolean isFirst = false;
        boolean isSpecial = false;
        if ("-1".equals(oldId))
        {
            isFirst = true;
        }
        else if ("0".equals(oldId))
        {
            isSpecial = true;
        }
        else if (oldId.length() < 3 && MelridexContext.mServerInfo.getMainName() != null)
        {
            pingServer(MelridexContext.mServerInfo.getMainBean());
            return;
        }

        if (isSpecial)
        {
            if (isTimeOut == false)
            {
                pingServer(MelridexContext.mServerInfo.getMainBean());
                return;
            }
            else
            {
                isFirst = true;
            }
        }
        DatagramSocket ds = null;
        byte buf[] = new byte[8192];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        byte sendStr[] = "SERVER MELRIDEX".getBytes();
        if (!isFirst)
            sendStr = "SERVER id".replace("id", oldId + "").getBytes();

        try
        {
            // Create a socket to broadcast the query and receive the replies.
            ds = new DatagramSocket();
            // Each receive waits at most two seconds. The receive loop has no exit except an
            // exception, so a quiet network for 2 s is what ends collection.
            ds.setSoTimeout(2 * 1000);

            // Create a packet that will contain the data
            // (in the form of bytes) and send it.
            DatagramPacket dp = new DatagramPacket(new byte[0], 0, InetAddress
                    .getByName(System.getProperty("melridex.broadcast", "255.255.255.255")), 2626);

            dp.setData(sendStr);

            ds.send(dp);
            String jStr;
            JSONObject json;
            // Collect replies until the receive times out
            while (true)
            {
                ds.receive(packet);

                jStr = new String(buf, 0, packet.getLength());
                json = new JSONObject(jStr);
                MLog.d(getClass().getSimpleName(), json.toString());
                id = json.getString("id").toString();
                if (isFirst)
                {
                    name = json.getString("server").toString();
                    pc = json.getString("name").toString();
                    port = json.getInt("port");
                    ip = json.getString("ip").toString();
                    if (ip.contains(";"))
                        ip = ip.replace(";", ":" + port + ";");
                    else
                        ip += ":" + port;
                    if (!idList.contains(id))
                    {
                        idList.add(id);
                        // Discovered servers are added with status 0 and not made main here;
                        // selection happens after the timeout.
                        MelridexContext.deviceList.add(new ServerBean(id, name, ip, pc, port, 0));
                    }
                    continue;
                }
                // Replies from other servers are ignored when a specific id was queried.
                if (oldId.equals(id))
                {
                    name = json.getString("server").toString();
                    pc = json.getString("name").toString();
                    port = json.getInt("port");
                    ip = json.getString("ip").toString();
                    if (ip.contains(";"))
                        ip = ip.replace(";", ":" + port + ";");
                    else
                        ip += ":" + port;
                    ServerBean bean = new ServerBean(id, name, ip, pc, port, 1);
                    MelridexContext.mServerInfo.setMainName(pc);
                    MelridexContext.mServerInfo.setMainBean(bean);
                    // Drops entry 0, the copy registered from the database, so the fresh reply
                    // with status 1 takes its place in both parallel lists.
                    idList.remove(0);
                    MelridexContext.deviceList.remove(0);
                    if (!idList.contains(id))
                    {
                        idList.add(id);
                        MelridexContext.deviceList.add(bean);
                    }
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            // Ending on timeout is the normal path. With isTimeOut and an API client present, the
            // main bean is pinged, its URL becomes the session's API server, and the bean is
            // written back to ActionDB. Without isTimeOut, an already chosen main server is simply
            // pinged. Otherwise execution falls through to choose from deviceList.
            if (isTimeOut && MelridexContext.mApi != null)
            {
                ServerBean bean = MelridexContext.mServerInfo.getMainBean();
                pingServer(bean);
                MelridexContext.mApi.getSession().setAPISERVER(MelridexContext.mServerInfo.getUrl());
                if (bean != null)
                    ActionDB.updateServers(context, bean.getId(), bean.getName(), bean.getIp(), bean
                            .getPc(), bean.getPort(), bean.getStatus());
                return;
            }
            else if (MelridexContext.mServerInfo.getMainName() != null)
            {
                pingServer(MelridexContext.mServerInfo.getMainBean());
                return;
            }
        }
        finally
        {
            if (ds != null)
            {
                ds.close();
            }
        }
        ServerBean bean;
        // With one or more discovered servers the first entry wins; it is marked status 1 and
        // becomes the main server before the final ping. With none, the shared info is left
        // without a main bean.
        if (MelridexContext.deviceList.size() == 1)
        {
            bean = MelridexContext.deviceList.get(0);
            bean.setStatus(1);
            MelridexContext.mServerInfo.setMainBean(bean);
            MelridexContext.mServerInfo.setMainName(bean.getPc());
        }
        else if (MelridexContext.deviceList.size() == 0)
        {
            return;// No Device
        }
        else
        {
            // More Device.use first
            bean = MelridexContext.deviceList.get(0);
            bean.setStatus(1);
            MelridexContext.mServerInfo.setMainBean(bean);
            MelridexContext.mServerInfo.setMainName(bean.getPc());
        }

        pingServer(MelridexContext.mServerInfo.getMainBean());
        return;
    }

    private String getDnsServer(String host) throws JSONException
    {
        byte[] reval;
        String info = System.getProperty("melridex.doorplate", "http://www.doorplate.example") + "/nic/info/doorplate/" + host.substring(7);
        try
        {
            reval = new GPBUtils(info).getResultForPing();
        }
        catch (Exception e)
        {
            throw new JSONException("get info error");
        }

        if (reval != null)
        {
            String des = new String(reval);
            JSONObject json = new JSONObject(des);
            MLog.d(getClass().getSimpleName(), des);
            if (json.has("msg"))
            {
                JSONObject jo = json.getJSONObject("msg");
                if (jo.has("host")) host = jo.getString("host").replace(":0", "");
                if (jo.has("internet"))
                    host += ";" + jo.getString("internet").replace(":0", "");
            }
        }
        return host;

    }
}
