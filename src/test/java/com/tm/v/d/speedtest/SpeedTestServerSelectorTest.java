package com.tm.v.d.speedtest;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.config.SdkUnderTest;
import com.tm.speedtest.TestConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which server of the speed-test server lists each task uses, on a network of operator 262/02.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestServerSelectorTest {

    private NetPerformContext netPerform;

    @Before
    public void createSdk() throws Exception {
        // The operator is set before each test calls init; the second test overrides it before its
        // own init.
        netPerform = SdkUnderTest.create(true);
        SdkUnderTest.onLteNetworkOf26202();
    }

    /**
     * Builds a TestConfig from inline JSON, so each test states only the keys it needs.
     */
    private static TestConfig config(String json) throws Exception {
        TestConfig config = new TestConfig();
        config.loadFromJson(new JSONObject(json));
        return config;
    }

    @Test
    public void theDefaultIdZeroServesEveryTaskThatItsOwnListDoesNotName() throws Exception {
        netPerform.init();
        SpeedTestServerSelector selector = new SpeedTestServerSelector(config("{\"core.st.ping.url\":\"http://ping\","
                + "\"core.st.servers\":[\"7;http://seven;1;seven\",\"0;http://s[SERVER_IDX].default;3;default\"]}"));

        String url = selector.getDefaultServer().getUrl();
        // [SERVER_IDX] is replaced by an index from 1 up to the entry's third field, here 3, so
        // s1, s2 or s3 may come back.
        assertTrue(url, url.matches("http://s[123]\\.default"));
        // Entry 7 is not picked for the default, so with no per-task list every task falls back to
        // the id 0 server.
        assertEquals(url, selector.getDownlinkServer().getUrl());
        assertEquals(url, selector.getWebsiteServer().getUrl());

        // the list the backend sends replaces the configured one; "copy" takes the URL of its id
        Bundle lists = new Bundle();
        lists.putStringArray("speedtest_server_url", new String[]{"0;http://global;1;global"});
        lists.putStringArray("speedtest_server_url_uplink", new String[]{"0;copy;1;up"});
        lists.putStringArray("speedtest_server_url_ping", new String[]{"0;;1;ping"});
        selector.loadFromBundle(lists);
        // Loading the lists does not change the current choice until selectServers runs again.
        selector.selectServers();

        assertEquals("http://global", selector.getDownlinkServer().getUrl());
        assertEquals("http://global", selector.getUplinkServer().getUrl());
        assertEquals("up", selector.getUplinkServer().getLabel());
        // a ping server without URL takes the configured ping server
        assertEquals("http://ping", selector.getPingServer().getUrl());
    }

    @Test
    public void aServerWhoseIdRangeCoversTheOperatorIsPreferred() throws Exception {
        // test network 001/01, whose MCC/MNC reads 101
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("00101");
        netPerform.init();
        SpeedTestServerSelector selector = new SpeedTestServerSelector(config("{\"core.st.servers\":["
                + "\"0;http://default;1;default\",\"300400;http://far;1;far\",\"100200;http://near;1;near\"]}"));

        // Range 100200 covers 101 and 300400 does not, so "near" wins even though it comes last
        // and id 0 comes first.
        assertEquals("http://near", selector.getDefaultServer().getUrl());
    }
}
