/*
 * Checks how replies and Volley errors become Result values, and holds helpers shared with
 * RequestBuilderTest. Response.parseResult treats a reply as a success only when the parser's
 * isSuccess accepts the HTTP code and body; the parser then reads the "result" object. A failed
 * check keeps the server's code and message when the body has them, and otherwise gives 188 with a
 * generic or parse message. ApiExecutor.toErrorResult maps eight Volley error types to codes 181
 * to 188, each marked as a network error with its own message.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
    /** A reply that counts as success on HTTP 200 with code 100, and reads "name". */
    public static class NameReply implements ResponseParser {
        /**
         * Empty when the "result" object has no "name", since optString gives "" for a missing
         * key.
         */
        public String name;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Both checks must hold: a 200 reply with code 97 fails, and so does a 500 reply.
            return httpCode == 200 && json.optInt("code") == 100;
        }

        @Override
        public void parse(JSONObject json) {
            name = json.optString("name");
        }
    }

    /**
     * Shared by the network tests so that resource texts and requests resolve against the current
     * application.
     */
    static void initSupport() {
        Support.init(new Support.Options(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper (where Volley delivers, some of it delayed) until done, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The bound is checked before the condition, and each round advances the looper 20 ms and
        // sleeps 20 ms; 500 rounds give the 10 s limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Resolves a string resource by name, so expected messages follow the resources.
     */
    static String text(String name) {
        return ResUtils.getString(ResUtils.getStringId(name));
    }

    @Before
    public void setUp() {
        initSupport();
    }

    @Test
    public void successfulReplyParsesItsResultObject() throws Exception {
        // Given HTTP 200 and code 100, the top-level code and message are kept and the "result"
        // object is parsed into the reply.
        Result<NameReply> result = Response.parseResult(200,
                new JSONObject("{\"code\":100,\"message\":\"ok\",\"result\":{\"name\":\"ann\"}}"), NameReply.class);

        assertTrue(result.isSuccess());
        assertEquals(100, result.getCode());
        assertEquals("ok", result.getMessage());
        assertEquals("ann", result.getData().name);
    }

    @Test
    public void failedCheckKeepsServerCodeElse188() throws Exception {
        Result<NameReply> refused = Response.parseResult(200,
                new JSONObject("{\"code\":97,\"message\":\"no such user\"}"), NameReply.class);
        assertFalse(refused.isSuccess());
        assertEquals(97, refused.getCode());
        assertEquals("no such user", refused.getMessage());

        // No code in the body falls back to 188 with the generic network message.
        Result<NameReply> noCode = Response.parseResult(500, new JSONObject("{}"), NameReply.class);
        assertEquals(188, noCode.getCode());
        assertEquals(text("m4399_network_error_normal"), noCode.getMessage());

        // A null body counts as unparseable: 188 with the parse error message.
        Result<NameReply> notJson = Response.parseResult(200, null, NameReply.class);
        assertEquals(188, notJson.getCode());
        assertEquals(text("m4399_network_error_parse"), notJson.getMessage());
    }

    @Test
    public void volleyErrorsMapToCodes181To188() {
        // The three arrays line up by index; the plain VolleyError at the end gets 188 and the
        // "normal" message.
        VolleyError[] errors = {new AuthFailureError(), new ClientError(), new NetworkError(), new NoConnectionError(),
                new ParseError(), new ServerError(), new TimeoutError(), new VolleyError()};
        int[] codes = {181, 182, 183, 184, 185, 186, 187, 188};
        String[] names = {"auth_failure", "client", "network", "no_connection", "parse", "server", "timeout", "normal"};
        for (int i = 0; i < errors.length; i++) {
            Result<?> result = ApiExecutor.toErrorResult(false, errors[i]);
            assertEquals(codes[i], result.getCode());
            assertTrue(result.isNetworkError());
            assertEquals(text("m4399_network_error_" + names[i]), result.getMessage());
        }
    }
}
