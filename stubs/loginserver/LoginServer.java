// Stand-in for the web app's login server (POST /login), which cannot be had here. It checks the
// posted uid and pwd against stubs/loginserver/accounts.txt (a line: uid password empId) and
// answers a right pair with the account and a fresh session cookie, anything else with 401.
// By hand, from the project's root: java stubs/loginserver/LoginServer.java PORT
package loginserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.UUID;
import java.util.regex.*;

public class LoginServer {
    public static void main(String[] args) throws Exception {
        System.out.println("Login server on http://127.0.0.1:" + start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    /** Serves on the port (0 for a free one) in a background thread; returns the port. */
    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) > 0; ) read += n;
        String request = new String(body), uid = field(request, "uid"), pwd = field(request, "pwd");
        String status = "401 Unauthorized", json = "{\"status\":\"failed\"}", cookie = "";
        for (String line : Files.readAllLines(Paths.get("stubs/loginserver/accounts.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 3 && account[0].equals(uid) && account[1].equals(pwd)) {
                status = "200 OK";
                json = String.format("{\"uid\":\"%s\",\"pwd\":\"%s\",\"empId\":\"%s\",\"token\":\"%s\",\"status\":\"success\"}",
                        uid, pwd, account[2], field(request, "token"));
                cookie = "Set-Cookie: JSESSIONID=" + UUID.randomUUID() + "; Path=/\r\n";
            }
        }
        byte[] content = json.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                + "\r\n" + cookie + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
