package stubserver;

import org.junit.runner.notification.RunListener;

/** Starts the stub server when surefire sets up the JUnit run (surefire: listener property stubserver.ServerListener). */
public class ServerListener extends RunListener {
    public ServerListener() {
        StubServer.start(StubServer.DEFAULT_PORT);
    }
}
