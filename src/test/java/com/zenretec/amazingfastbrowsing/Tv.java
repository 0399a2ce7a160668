package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.DeviceChannel;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.function.Predicate;

/** Asks the Cast device on the test LAN what it is doing, as a person looking at the TV would. */
final class Tv {
    private Tv() {
    }

    private static JSONObject send(String type) throws Exception {
        CastDevice tv = new CastDevice("TV", InetAddress.getByName("192.168.77.20"), 8009);
        return DeviceChannel.send(tv, new JSONObject().put("type", type));
    }

    /** What the TV reports, or nothing while it cannot be reached. */
    static JSONObject status() {
        try {
            return send("STATUS");
        } catch (Exception unreachable) {
            return new JSONObject();
        }
    }

    /** Switches the TV to idle, so what an earlier test played is not taken for this one's. */
    static void reset() throws Exception {
        send("STOP");
    }

    /** Waits until the TV has read a whole content that the test expects. */
    static JSONObject finished(Predicate<JSONObject> expected) throws Exception {
        JSONObject status = status();
        for (int i = 0; i < 150 && !("FINISHED".equals(status.optString("idleReason")) && expected.test(status)); i++) {
            Phone.await(() -> false, 200);
            status = status();
        }
        assertEquals("FINISHED", status.getString("idleReason"));
        return status;
    }
}
