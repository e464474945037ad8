package com.calrilor.safernet.tools.proxy;

import com.calrilor.safernet.tools.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves one client of the local HTTP proxy: a CONNECT request is answered with 200 and then
 * tunnelled; any other request is sent on to its host in origin form with "Connection: close", and
 * the reply is passed back. One request per connection.
 */
public class ProxyConnection implements Runnable {
    private final Socket client;

    public ProxyConnection(Socket client) {
        this.client = client;
    }

    @Override
    public void run() {
        Socket server = null;
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length != 3) {
                reply(out, "400 Bad Request");
                return;
            }
            List<String> headers = new ArrayList<>();
            String hostHeader = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : line;
                if (name.equalsIgnoreCase("Host")) {
                    hostHeader = line.substring(line.indexOf(':') + 1).trim();
                }
                if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")
                        && !name.equalsIgnoreCase("Keep-Alive")) {
                    headers.add(line);
                }
            }

            if (parts[0].equalsIgnoreCase("CONNECT")) {
                server = open(parts[1], 443);
                if (server == null) {
                    reply(out, "502 Bad Gateway");
                    return;
                }
                reply(out, "200 Connection established");
            } else {
                URI uri = new URI(parts[1]);
                String target = uri.getHost() != null
                        ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                        : hostHeader;
                server = target == null ? null : open(target, 80);
                if (server == null) {
                    reply(out, "502 Bad Gateway");
                    return;
                }
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) {
                    path += "?" + uri.getRawQuery();
                }
                StringBuilder req = new StringBuilder(parts[0]).append(' ').append(path).append(' ')
                        .append(parts[2]).append("\r\n");
                for (String h : headers) {
                    req.append(h).append("\r\n");
                }
                req.append("Connection: close\r\n\r\n");
                server.getOutputStream().write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
                server.getOutputStream().flush();
            }

            final Socket upstream = server;
            Thread back = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(upstream.getInputStream(), client.getOutputStream());
                    } catch (IOException ignored) {
                        // either side closed
                    } finally {
                        closeQuietly(client);
                    }
                }
            });
            back.start();
            try {
                copy(in, server.getOutputStream());
                server.shutdownOutput();
            } catch (IOException ignored) {
                // the client went away, or the reply finished and closed it
            }
            back.join();
        } catch (Exception e) {
            Utils.log("ERR", e);
        } finally {
            closeQuietly(server);
            closeQuietly(client);
        }
    }

    private static Socket open(String hostPort, int defaultPort) {
        String host = hostPort;
        int port = defaultPort;
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0 && hostPort.indexOf(']') < colon) {
            host = hostPort.substring(0, colon);
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            return new Socket(host, port);
        } catch (IOException e) {
            Utils.log("ERR", e);
            return null;
        }
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * One header line without its line end, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
