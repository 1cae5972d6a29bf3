/*
 * Sends requests through RequestBuilder to a local server that answers three paths on one host.
 * Asynchronous sendAs and synchronous executeAs both return a parsed NameReply from the /user
 * endpoint, and the server log shows the method and parameters it received. HTTP failures come
 * back as the network error codes that ResponseParsingTest maps from Volley errors.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import local.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {
    private LocalServer server;

    @Before
    public void setUp() {
        // Support must be initialised before requests and error texts can be resolved.
        ResponseParsingTest.initSupport();
        // /user echoes its "name" parameter inside a success body with code 100; /gone answers 404
        // and /busy answers 503.
        server = LocalServer.start().handle("api.net.example", "/user",
                r -> "{\"code\":100,\"message\":\"ok\",\"result\":{\"name\":\"" + r.param("name") + "\"}}")
                .handle("api.net.example", "/gone", r -> status(r, 404))
                .handle("api.net.example", "/busy", r -> status(r, 503));
    }

    /**
     * Sets the HTTP status on the reply and returns an empty JSON body.
     */
    private static String status(LocalServer.Request request, int status) {
        request.status = status;
        return "{}";
    }

    /**
     * Turns the callback into a return value by waiting on the main looper, where the reply is
     * delivered.
     */
    private Result<ResponseParsingTest.NameReply> sendAs(RequestBuilder request) throws Exception {
        AtomicReference<Result<ResponseParsingTest.NameReply>> result = new AtomicReference<>();
        request.sendAs(ResponseParsingTest.NameReply.class, new ResultCallback<ResponseParsingTest.NameReply>() {
            @Override
            public void onResult(Result<ResponseParsingTest.NameReply> r) {
                result.set(r);
            }
        });
        ResponseParsingTest.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void postReachesServerAndComesBackParsed() throws Exception {
        Result<ResponseParsingTest.NameReply> result = sendAs(RequestBuilder.post()
                .setUrl("https://api.net.example/user").addBodyParam("name", "ann"));

        assertTrue(result.isSuccess());
        assertEquals("ann", result.getData().name);
        List<LocalServer.Request> received = server.received();
        // The last request logged is this test's POST.
        LocalServer.Request last = received.get(received.size() - 1);
        assertEquals("POST", last.method);
        assertEquals("ann", last.param("name"));

        // executeAs returns its Result directly, with no callback or looper wait.
        Result<ResponseParsingTest.NameReply> sync = RequestBuilder.get()
                .setUrl("https://api.net.example/user").addParam("name", "bob").executeAs(ResponseParsingTest.NameReply.class);
        assertTrue(sync.isSuccess());
        assertEquals("bob", sync.getData().name);
    }

    @Test
    public void failedRepliesGiveNetworkErrorCodes() throws Exception {
        Result<ResponseParsingTest.NameReply> missing = sendAs(RequestBuilder.get().setUrl("https://api.net.example/gone"));
        assertFalse(missing.isSuccess());
        // 182 and 186 below are the same codes toErrorResult gives for ClientError and
        // ServerError.
        assertEquals(182, missing.getCode());

        Result<ResponseParsingTest.NameReply> down = sendAs(RequestBuilder.get().setUrl("https://api.net.example/busy"));
        assertEquals(186, down.getCode());
        assertTrue(down.isNetworkError());
    }
}
