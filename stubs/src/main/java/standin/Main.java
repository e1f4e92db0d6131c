/* Stand-in for the Paper server's launcher: runs the stand-in server on a plug-in jar, fed from stdin. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * {@code java -jar standin-server-server.jar <plugin.jar> [serverFolder]}: starts the server in the
 * folder (default: the current one), a Discord webhook receiver on the port from the system
 * property standin.discordPort (default 8790), loads the plug-in and reads console lines until
 * "stop" or the end of input.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server-server.jar <plugin.jar> [serverFolder]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : ".");
        StandInServer server = StandInServer.start(folder);
        WebhookReceiver receiver = WebhookReceiver.start(Integer.getInteger("standin.discordPort", 8790));
        server.print("[server] Discord webhook receiver: " + receiver.url());
        server.loadPlugin(new File(args[0]));
        server.print("[server] Done. Console lines: a command, or join, quit, op, as, tab, gamemode, use, inv,"
                + " click, papi, vault, meta, prefix, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
