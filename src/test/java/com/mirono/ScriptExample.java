/*
 * Runs LuaDns and LuaHeadset the way a script would, printing results instead of asserting them.
 * The DNS server, the name and the URL come from the dns, name and url system properties. The same
 * address fills both upstream slots, and the headset prints its state after start() and after
 * stop().
 */
package com.mirono;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a script does with the helpers; the README's example command runs it under Robolectric with
 * -Ddns (the upstream DNS server), -Dname (a name to resolve) and -Durl (a page to fetch).
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExample {

    public static class Printer {
        /**
         * Prints every argument a headset event delivers.
         */
        public void call(Object... args) { System.out.println("headset event: " + Arrays.toString(args)); }
    }

    @Test
    public void run() {
        LuaDns dns = new LuaDns();
        // The same property fills both slots, so there is no separate fallback server.
        dns.setServers(System.getProperty("dns"), System.getProperty("dns"));
        String name = System.getProperty("name");
        System.out.println(name + " -> " + Arrays.toString(dns.resolveAll(name)) + " via " + dns.getServers());
        String url = System.getProperty("url");
        System.out.println(url + " -> HTTP " + dns.httpStatus(url));
        System.out.println(dns.http(url));

        LuaHeadset headset = new LuaHeadset(RuntimeEnvironment.getApplication());
        headset.setListener(new Printer());
        System.out.println("headset started: " + headset.start() + ", running " + headset.isRunning()
                + ", audio focus " + headset.hasAudioFocus() + ", keep-alive " + headset.isKeepAlive()
                + ", events " + Arrays.toString(headset.events()));
        headset.stop();
        System.out.println("headset stopped: running " + headset.isRunning() + ", audio focus "
                + headset.hasAudioFocus() + ", keep-alive " + headset.isKeepAlive());
    }
}
