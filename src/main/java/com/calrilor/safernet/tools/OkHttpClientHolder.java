/*
 * Builds one shared OkHttpClient on demand: it follows redirects, retries on connection failure,
 * has 120-second connect and read timeouts, no cache, and a DNS lookup through DnsImpl. getClient
 * creates the client when the static field is null, and clear empties the field so the next
 * getClient builds a fresh one. DnsImpl sets a process-wide dnsjava resolver chain on a background
 * thread when it is built. If that has not succeeded yet, lookup repeats it on the caller's
 * thread. Lookups ask for A and then AAAA records and turn them into InetAddress values tied to
 * the host name.
 */
package com.calrilor.safernet.tools;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class OkHttpClientHolder {

    /**
     * Null until the first getClient and again after clear.
     */
    private static OkHttpClient client;

    /**
     * The context is not used. Each call builds a new DnsImpl, which starts its own setup thread.
     */
    private static Dns getDns(Context context) {
        return new DnsImpl();
    }

    //---------------------------------------------------------------------------

    public static void initSdk(Context context){
    }

    private static synchronized void create(Context context) {
        client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .dns(getDns(context.getApplicationContext()))
                .cache(null)
                .build();
    }

    /**
     * Returns the cached client and builds it only when the field is null.
     */
    static OkHttpClient getClient(Context context) {
        if (client == null) {
            create(context);
        }

        return client;
    }

    static void release(final OkHttpClient client) {
    }

    /**
     * Closes the pooled connections and stops the dispatcher on a background thread. The static
     * field is emptied, so the next getClient builds a new client.
     */
    static void clear() {
        if (client != null) {
            synchronized (client) {
                // The field is emptied inside the block so that getClient no longer hands out the
                // old client while it is being shut down.
                final OkHttpClient old = client;
                client = null;
                if (old != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // evictAll closes the idle pooled connections. shutdownNow stops the
                            // dispatcher's executor, so queued asynchronous calls of the old
                            // client do not run.
                            old.connectionPool().evictAll();
                            old.dispatcher().executorService().shutdownNow();
                        }
                    }).start();
                }
            }
        }
    }

    //---------------------------------------------------------------------------

    static class DnsImpl implements Dns {

        /**
         * Becomes true only when _init finishes without an exception. Until then every lookup runs
         * _init again before resolving.
         */
        private boolean mInitialized = false;

        DnsImpl() {
            init();
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Covers a lookup that arrives before the background setup is done or after it failed,
            // so resolution always goes through the custom chain once setup succeeds.
            if (!mInitialized) {
                _init();
            }

            Utils.log("DNS", "l: " + hostname);
            return startLookup(hostname);
        }

        private void _init() {
            try {
                final Resolver localDns = Lookup.getDefaultResolver();
                // The resolvers come from "safernet.dns" (host[:port],...); by default Cloudflare and
                // Google, then the device resolver, which a set list leaves out.
                // setDefaultResolver is process-wide, so every dnsjava Lookup uses this chain.
                String dns = System.getProperty("safernet.dns");
                List<Resolver> resolvers = new ArrayList<>();
                for (String s : (dns != null ? dns : "1.1.1.1,8.8.8.8,1.0.0.1,8.8.4.4").split(",")) {
                    // Each entry is trimmed and split at ':'; without a port the resolver keeps
                    // the standard DNS port 53. A non-numeric port makes parseInt throw
                    // NumberFormatException, which the catch below does not handle.
                    String[] hostPort = s.trim().split(":");
                    // SimpleResolver resolves the given host; an unknown host throws
                    // UnknownHostException, which is caught below and leaves mInitialized false.
                    SimpleResolver resolver = new SimpleResolver(hostPort[0]);
                    if (hostPort.length > 1) resolver.setPort(Integer.parseInt(hostPort[1]));
                    resolvers.add(resolver);
                }
                if (dns == null) resolvers.add(localDns);
                Resolver extendedResolver = new ExtendedResolver(resolvers.toArray(new Resolver[0]));

                Lookup.setDefaultResolver(extendedResolver);
                Utils.log("DNS", "DnsImpl initialized");
                mInitialized = true;
            } catch (UnknownHostException e) {
                // The failure is only logged, so the next lookup tries the setup again.
                Utils.log("DNS", "Couldn't initialize custom resolvers", e);
            }
        }

        /**
         * Runs the setup off the constructing thread, so building the client never waits on
         * resolver creation.
         */
        private void init() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _init();
                }
            }).start();
        }

        /**
         * Always asks for AAAA records as well, so the result lists the A addresses first, then
         * any AAAA ones.
         */
        private static List<InetAddress> startLookup(String hostname) throws UnknownHostException {
            Record[] records = lookupHostName(hostname, true);
            return toAddresses(hostname, records);
        }

        private static List<InetAddress> toAddresses(String hostname, Record[] records) throws UnknownHostException {
            List<InetAddress> result = new ArrayList<InetAddress>(records.length);
            for (int i = 0; i < records.length; i++) {
                Record record = records[i];
                InetAddress addr = addrFromRecord(hostname, record);
                result.add(addr);
            }
            return result;
        }

        private static InetAddress addrFromRecord(String hostname, Record r)
                throws UnknownHostException {
            InetAddress addr;
            if (r instanceof ARecord) {
                ARecord a = (ARecord) r;
                addr = a.getAddress();
            } else {
                // Any record that is not an A record is cast as AAAA, since only those two types
                // are requested.
                AAAARecord aaaa = (AAAARecord) r;
                addr = aaaa.getAddress();
            }
            // getByAddress attaches the host name to the raw bytes without another lookup.
            return InetAddress.getByAddress(hostname, addr.getAddress());
        }

        /**
         * The A lookup runs first. If it finds nothing and the result is TYPE_NOT_FOUND, the AAAA
         * records are tried alone. Any other failure, or no AAAA records, throws
         * UnknownHostException. Example: 2 A and 1 AAAA records give an array of 3, A first. A
         * name dnsjava cannot parse is reported as "invalid name".
         */
        private static Record[] lookupHostName(String name, boolean doIpv6Query)
                throws UnknownHostException {
            try {
                Lookup lookupA = new Lookup(name, Type.A);
                Record[] recordsA = lookupA.run();

                if (recordsA == null) {
                    int result = lookupA.getResult();
                    if (result == Lookup.TYPE_NOT_FOUND) {
                        Lookup lookupAAAA = new Lookup(name, Type.AAAA);
                        Record[] recordsAAAA = lookupAAAA.run();

                        if (recordsAAAA != null) {
                            return recordsAAAA;
                        }
                    }
                    throw new UnknownHostException("unknown host");
                }

                if (!doIpv6Query) {
                    return recordsA;
                }

                Lookup lookupAAAA = new Lookup(name, Type.AAAA);
                Record[] recordsAAAA = lookupAAAA.run();

                if (recordsAAAA == null) {
                    return recordsA;
                } else {
                    Record[] result = new Record[recordsA.length + recordsAAAA.length];
                    System.arraycopy(recordsA, 0, result, 0, recordsA.length);
                    System.arraycopy(recordsAAAA, 0, result, recordsA.length, recordsAAAA.length);
                    return result;
                }
            } catch (TextParseException e) {
                throw new UnknownHostException("invalid name");
            }
        }
    }

}
