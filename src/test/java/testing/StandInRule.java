package testing;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/** Runs the stand-in server around each test. */
public final class StandInRule extends ExternalResource {
    private StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        // ExternalResource calls after() even when the test fails, so the server is stopped after
        // every test.
        server.stop();
    }

    public String baseUrl() {
        return server.baseUrl();
    }

    public StandInServer server() {
        return server;
    }
}
