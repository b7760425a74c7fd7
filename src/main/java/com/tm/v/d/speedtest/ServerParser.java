package com.tm.v.d.speedtest;

import com.tm.config.TMCoreMediator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class to parse server collections
 *
 */
class ServerParser {

    /** parse an integer field of a server profile string, -1 if invalid */
    private static int parseId(String snippet){
        // Example: "262" gives 262; "", null or "26x" give -1.
        if(snippet != null && snippet.length()>0){
            try{
                return Integer.parseInt(snippet);
            } catch(Exception e){
                return -1;
            }
        }
        return -1;
    }

    /** Parse snippet as server, return empty one in case of exception */
    private static SpeedTestServer parseServer(String snippet){
        // The -1 limit keeps trailing empty fields, so "5;url;1;" still yields four tokens with an
        // empty label.
        String[] tokens = snippet.split(";",-1);
        if(tokens.length > 3){
            try{
                return new SpeedTestServer(
                        parseId(tokens[0]),
                        tokens[1],
                        parseId(tokens[2]),
                        tokens[3]);
            } catch (Exception e){
                TMCoreMediator.reportException(e);
            }
        }
        /* return an empty server in case of failure */
        return new SpeedTestServer();
    }

    /** resolve an instance to a copied url, if set so */
    private static SpeedTestServer resolveCopy(SpeedTestServer server, Map<Integer, SpeedTestServer> serverList){
        // Throws on a null url; the copy source is looked up by this server's own id.
        if(server.getUrl().equals("copy") && serverList.containsKey(server.getId())){
            server.setUrl(serverList.get(server.getId()).getUrl());
        }
        return server;
    }

    /** @return a server list from the input snippets */
    static LinkedHashMap<Integer,SpeedTestServer> parseServers(String[] snippets){
        return parseServersWithCopy(snippets,new LinkedHashMap<Integer, SpeedTestServer>());
    }

    /** parse server list, ensure possible copy option is set according to global list */
    static LinkedHashMap<Integer,SpeedTestServer> parseServersWithCopy(String[] snippets, Map<Integer,SpeedTestServer> serverList){
        LinkedHashMap<Integer,SpeedTestServer> map = new LinkedHashMap<>();
        if(snippets != null && snippets.length > 0) {
            for (String snippet : snippets) {
                SpeedTestServer singleServer = parseServer(snippet);
                // Drops servers with a missing or invalid id, including the empty server returned
                // on parse failure.
                if(singleServer.getId()>=0) {
                    singleServer = resolveCopy(singleServer, serverList);
                    // A later snippet with the same id replaces the earlier one while keeping its
                    // original position.
                    map.put(singleServer.getId(), singleServer);
                }
            }
        }
        return map;
    }


}
