/*
 * Resolves host names to IP addresses by asking an HTTP DNS server and caches the answers per host
 * until their TTL passes. A process-wide instance comes from getInstance. init reads
 * HttpDnsConfig.xml through AssetLoader to set the server address and fill an allow list of host
 * names, which callers check with isAllowed. query checks the cache under the instance lock, runs
 * the network lookup outside it, and stores non-empty results back in the cache.
 */
package com.velmenex.httpdns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HttpDns {

    private static final String TAG = "HttpDns";

    private static HttpDns mInstance;

    /**
     * Set only after the config document has loaded, so a call that finds no config leaves later
     * init calls free to try again.
     */
    private boolean mInited = false;

    // HTTP DNS server "host[:port]", set by <Server Address="..."/> in HttpDnsConfig.xml
    private String mServer = "119.29.29.29";

    /**
     * Maps each host name to the entries from its last lookup. Those entries share one TTL and
     * timestamp, so expiry is judged by the first.
     */
    private Map<String, Host[]> mHosts = new HashMap<String, Host[]>();
    /**
     * Host names from the config or added at runtime; accessed only under the instance lock.
     */
    private Set<String> mAllowedHosts = new HashSet<>();

    /**
     * One resolved address, with ttl in seconds and timestamp in epoch seconds at resolve time.
     */
    static class Host {
        public String ip;
        public int ttl;
        public long timestamp;

        public Host(String ip, int ttl, long timestamp) {
            this.ip = ip;
            this.ttl = ttl;
            this.timestamp = timestamp;
        }

        /**
         * Expires only once the given time is strictly past timestamp plus ttl: an entry resolved
         * at 1000 with ttl 10 is still valid at 1010 and expired at 1011.
         */
        public boolean isExpired(long timestamp) {
            return this.timestamp + ttl < timestamp;
        }
    }

    public static HttpDns getInstance() {
        if (mInstance == null) {
            mInstance = new HttpDns();
        }
        return mInstance;
    }

    public synchronized boolean isAllowed(String host) {
        return mAllowedHosts.contains(host);
    }

    public synchronized void addAllowedHost(String host) {
        Log.i(TAG, "Adding host to white list: " + host);
        mAllowedHosts.add(host);
    }
    public synchronized void  removeAllowedHost(String host){
        Log.i(TAG, "Removing host from white list: " + host);
        mAllowedHosts.remove(host);
    }

    /**
     * Does nothing once a config has been read. Only the first Server element's Address and the
     * Host children of the first AllowedHosts element are used, and hosts with a missing or empty
     * Name are skipped. Without a config file, the default server stays and the allow list stays
     * empty.
     */
    public void init(Context context) {
        if (mInited) {
            return;
        }

        Document doc = AssetLoader.loadXMLDocument("HttpDnsConfig.xml", context);
        if (doc == null) {
            return;
        }
        // Marked before the rest is parsed, so a config with no AllowedHosts section still counts
        // as loaded.
        mInited = true;
        NodeList nl = doc.getElementsByTagName("Server");
        if (nl.getLength() > 0 && ((Element) nl.item(0)).hasAttribute("Address")) {
            mServer = ((Element) nl.item(0)).getAttribute("Address");
        }
        nl = doc.getElementsByTagName("AllowedHosts");
        if (nl == null || nl.getLength() == 0) {
            return;
        }

        nl = ((Element) nl.item(0)).getElementsByTagName("Host");
        if (nl == null || nl.getLength() == 0) {
            return;
        }

        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);
            if (!e.hasAttribute("Name")) {
                continue;
            }

            String name = e.getAttribute("Name");
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            addAllowedHost(name);
        }
    }

    /**
     * Returns null when the lookup failed. Returns an empty array when the server answered but
     * none of its entries was a valid IP.
     */
    public String[] query(String host) {
        Host[] hosts = queryHosts(host);
        if (hosts == null) {
            return null;
        }

        String[] ips = new String[hosts.length];
        for (int i = 0; i < hosts.length; ++i) {
            ips[i] = hosts[i].ip;
        }
        return ips;
    }

    /**
     * Returns the cached entries while they are fresh and removes them once expired. The network
     * lookup runs without the lock, so two threads may resolve the same host at once, with the
     * later put replacing the earlier. Null or empty results are returned but not cached.
     */
    private Host[] queryHosts(String host) {
        Host[] hosts;
        synchronized (this) {
            if (mHosts.containsKey(host)) {
                hosts = mHosts.get(host);
                // Seconds, to match the units of Host.timestamp and ttl.
                long timestamp = System.currentTimeMillis() / 1000;
                if (!hosts[0].isExpired(timestamp)) {
                    return hosts;
                }
                mHosts.remove(host);
            }
        }
        Log.i(TAG, "Resolving host " + host);
        try {
            hosts = doQueryHosts(host);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
        if (hosts != null && hosts.length > 0) {
            Log.i(TAG, "Resolved host to " + hosts[0].ip);
            synchronized (this) {
                mHosts.put(host, hosts);
            }
        }
        return hosts;
    }

    private Host[] doQueryHosts(String host) throws IOException {
        // Create URL
        URL url;
        try {
            url = new URL("http://" + mServer + "/d?ttl=1&dn=" + host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setConnectTimeout(5000);
        httpConn.setReadTimeout(10000);
        // getResponseCode sends the request, bounded by a 5-second connect timeout and a 10-second
        // read timeout.
        int responseCode = httpConn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return null;
        }
        int contentLength = httpConn.getContentLength();
        // An unknown Content-Length reads as -1 and is rejected, and so is anything over 1024
        // bytes; this bounds the buffer allocated below.
        if (contentLength <= 0 || contentLength > 1024) {
            return null;
        }
        InputStream is = httpConn.getInputStream();
        // Read the length amount of data
        byte[] data = new byte[contentLength];
        int total = 0;
        int count;
        // read may return fewer bytes than requested, so the loop continues until the declared
        // length has arrived or the stream ends.
        while (total < contentLength && (count = is.read(data, total, contentLength - total)) > 0) {
            total += count;
        }
        is.close();
        if (total <= 0) {
            return null;
        }
        // Decoded with the platform default charset.
        String response = new String(data, 0, total);
        // Reject multi-line responses
        if (response.indexOf('\n') != -1) {
            return null;
        }
        // Split ttl from ips
        String[] ipsAndTtl = response.split(",");
        // Expect value,ttl
        if (ipsAndTtl.length != 2) {
            return null;
        }
        // Parse ttl, with a minimum of 10 seconds
        int ttl = 0;
        try {
            ttl = Integer.parseInt(ipsAndTtl[1]);
            if (ttl < 10) {
                ttl = 10;
            }
        } catch (Exception e) {
            return null;
        }
        // Split ips
        String[] ips = ipsAndTtl[0].split(";");
        // No IP's returned
        if (ips.length == 0) {
            return null;
        }
        // Create new arraylist for ips
        ArrayList<Host> list = new ArrayList<Host>();
        // Get time of resolve
        long timestamp = System.currentTimeMillis() / 1000;
        // Loop out valid ips
        for (int i = 0; i < ips.length; ++i) {
            // Entries that do not match Android's IP address pattern are dropped, so the returned
            // array can be empty.
            if (Patterns.IP_ADDRESS.matcher(ips[i]).matches()) {
                list.add(new Host(ips[i], ttl, timestamp));
            }
        }
        return list.toArray(new Host[list.size()]);
    }
}
