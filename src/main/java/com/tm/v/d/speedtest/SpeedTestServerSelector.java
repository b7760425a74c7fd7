package com.tm.v.d.speedtest;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.tm.config.TMCoreMediator;
import com.tm.network.NetworkUtil;
import com.tm.speedtest.TestConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing all details to select a server for the Speed Test
 *
 */
@SuppressLint("UseSparseArrays")
public class SpeedTestServerSelector {

    private final TestConfig config;
    Map<Integer,SpeedTestServer> serverList = new LinkedHashMap<>();
    private SpeedTestServer defaultServer = new SpeedTestServer();
    Map<Integer,SpeedTestServer> downlinkServers = new LinkedHashMap<>();
    private SpeedTestServer downlinkServer = new SpeedTestServer();
    Map<Integer,SpeedTestServer> uplinkServers = new LinkedHashMap<>();
    private SpeedTestServer uplinkServer = new SpeedTestServer();
    Map<Integer,SpeedTestServer> pingServers = new LinkedHashMap<>();
    private SpeedTestServer pingServer = new SpeedTestServer();
    Map<Integer,SpeedTestServer> websiteServers = new LinkedHashMap<>();
    private SpeedTestServer websiteServer = new SpeedTestServer();
    private boolean ready;

    /**
     * Server selector
     * @param config the test configuration instance
     */
    public SpeedTestServerSelector(TestConfig config){
        this.config = config;
        loadServers();
    }

    private void loadServers() {
        // Each per-purpose map starts as a copy of the global list's entries, so all share the
        // same server objects.
        serverList = ServerParser.parseServers(config.getServerUrls());
        downlinkServers.putAll(serverList);
        uplinkServers.putAll(serverList);
        pingServers.putAll(serverList);
        websiteServers.putAll(serverList);
        ready = false;
    }

    public void loadFromBundle(Bundle bundle){
        ready = false;
        // the bundle provides the global map
        serverList = ServerParser.parseServers(bundle.getStringArray("speedtest_server_url"));
        // sub servers may provide a "copy" value, which has to be checked against global list
        // Parse snippets and either use static value, or ask external list for its id
        downlinkServers = ServerParser.parseServersWithCopy(bundle.getStringArray("speedtest_server_url_downlink"), serverList);
        uplinkServers = ServerParser.parseServersWithCopy(bundle.getStringArray("speedtest_server_url_uplink"), serverList);
        pingServers = ServerParser.parseServersWithCopy(bundle.getStringArray("speedtest_server_url_ping"), serverList);
        websiteServers = ServerParser.parseServersWithCopy(bundle.getStringArray("speedtest_server_url_website"), serverList);
    }


    /**
     * Set servers based on the current mccmnc
     */
    public void selectServers(){
        try {
            int currentMccMnc = currentMccMnc();
            // servers equal to the default server are collected here and
            // take over the default server's resolved URL at the end
            List<SpeedTestServer> syncList = new ArrayList<>();

            // Passing a fresh empty server means an unmatched global list yields an empty default
            // with id -1 and no URL.
            defaultServer = pickServer(currentMccMnc, serverList, new SpeedTestServer());
            // get downlink server url
            downlinkServer = pickServer(currentMccMnc, downlinkServers, defaultServer);
            // Equality is by id, count, label and raw url, so a sub list entry identical to the
            // chosen default is treated as the default.
            if(!downlinkServer.equals(defaultServer)) {
                applyUrl(downlinkServer, "");
            } else {
                syncList.add(downlinkServer);
            }

            // get uplink server url
            uplinkServer = pickServer(currentMccMnc, uplinkServers, defaultServer);
            if(!uplinkServer.equals(defaultServer)) {
                applyUrl(uplinkServer, "");
            } else {
                syncList.add(uplinkServer);
            }

            // get ping server url
            pingServer = pickServer(currentMccMnc, pingServers, defaultServer);
            if(!pingServer.equals(defaultServer)) {
                // Only the ping server has a configured fallback URL; the others get an empty one
                // when they have none.
                applyUrl(pingServer, config!=null?config.getPingServerUrl():"");
            } else {
                syncList.add(pingServer);
            }

            // get website server url
            websiteServer = pickServer(currentMccMnc, websiteServers, defaultServer);
            if(!websiteServer.equals(defaultServer)) {
                applyUrl(websiteServer, "");
            } else {
                syncList.add(websiteServer);
            }

            // now finally assemble the default server
            applyUrl(defaultServer, "");

            // sync servers, if required
            if(!syncList.isEmpty()){
                for(SpeedTestServer syncServer: syncList){
                    syncServer.setUrl(defaultServer.getUrl());
                }
            }
        } catch(Exception e){
            TMCoreMediator.reportException(e);
        }
        // Set even after an exception, so the getters do not retry selection until a reload resets
        // the flag.
        ready = true;
    }

    /** @return default server */
    public SpeedTestServer getDefaultServer(){
        // Lazy selection; in the getters a server is never resolved twice unless ready was reset.
        if(!ready){
            selectServers();
        }
        return defaultServer;
    }

    /** @return downlink server */
    public SpeedTestServer getDownlinkServer(){
        if(!ready){
            selectServers();
        }
        return downlinkServer;
    }

    /** @return uplink server */
    public SpeedTestServer getUplinkServer(){
        if(!ready){
            selectServers();
        }
        return uplinkServer;
    }

    /** @return ping server */
    public SpeedTestServer getPingServer(){
        if(!ready){
            selectServers();
        }
        return pingServer;
    }



    /** @return website server */
    public SpeedTestServer getWebsiteServer(){
        if(!ready){
            selectServers();
        }
        return websiteServer;
    }

    /**
     * The test uses the current MCC/MNC
     * @return the current mccmnc as integer
     */
    private int currentMccMnc(){
        try {
            int mccMnc = NetworkUtil.getNetworkOperator().getMccMnc();
            if(mccMnc <= 0){
                mccMnc = NetworkUtil.getSimOperator().getMccMnc();
            }
            // A negative value from both operators is mapped to 0, which selects only servers
            // whose range includes 0.
            return mccMnc > -1 ? mccMnc : 0;
        }
        catch (Exception e) {
            TMCoreMediator.reportException(e);
            return 0;
        }
    }

    /**
     * Resolves the server's own URL if it has one, otherwise sets the given URL.
     * @param testServer the server to modify
     * @param serverUrl the fallback url
     */
    private void applyUrl(SpeedTestServer testServer, String serverUrl){
        if(testServer.hasUrl()){
            // resolveUrl replaces [SERVER_IDX] and trims; a server without a URL gets the fallback
            // instead.
            testServer.resolveUrl();
        } else {
            testServer.setUrl(serverUrl);
        }
    }

    /**
     * Select the server matching to an MCC/MNC
     * @param currentMncMcc the current MCC/MNC
     * @param serverList the collection of servers
     * @param defaultServer the fallback server
     * @return a matching server, or the default one
     */
    private SpeedTestServer pickServer(int currentMncMcc, Map<Integer,SpeedTestServer> serverList, SpeedTestServer defaultServer){
        try {
            // does the list of servers have entries?
            if (serverList != null && !serverList.isEmpty()) {
                SpeedTestServer resultServer = null;
                // Obtain a server which covers the current MccMnc
                for(Map.Entry<Integer, SpeedTestServer> idToServer : serverList.entrySet()){
                    SpeedTestServer checkedServer = idToServer.getValue();
                    // if the server has not its internal id set, use it as default if no other server is found
                    if(checkedServer.isUnset()){
                        if(resultServer == null){
                            resultServer = checkedServer;
                        }
                    }
                    // The first covering server in insertion order wins and ends the search,
                    // overriding any fallback.
                    if(checkedServer.covers(currentMncMcc)){
                        resultServer = checkedServer;
                        break;
                    }
                }
                // return matching server if set, or return the default one
                return  resultServer != null ? resultServer : defaultServer;
            }
        } catch(Exception e){
            TMCoreMediator.reportException(e);
        }
        return defaultServer;
    }

    /** Check, if server has an URL */
    public boolean hasServerUrl(SpeedTestServer server){
        return server.hasUrl();
    }
}
