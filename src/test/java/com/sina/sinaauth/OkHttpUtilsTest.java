/*
 * Checks OkHttpUtils against a MockWebServer. url() queues one "ok" answer and gives the address,
 * and requests are read back with takeRequest. The shared callback completes the answer future
 * with the first response body. downloaded() polls the client's dispatcher because downFile takes
 * no callback, and tearDown shuts the server down.
 */
package com.sina.sinaauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class OkHttpUtilsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Completes only once per test, and later responses on the same callback leave it unchanged.
     * That is why getAndPostsCarryTheirBodies checks its POSTs through takeRequest instead of
     * answered().
     */
    private final CompletableFuture<String> answer = new CompletableFuture<>();

    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            answer.completeExceptionally(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            answer.complete(response.body().string());
        }
    };

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Answers the next request with body, and returns it as the server received it. */
    private RecordedRequest answered(String body) throws Exception {
        assertEquals(body, answer.get(10, TimeUnit.SECONDS));
        // Requests come out in arrival order. After the timeout this returns null, which makes the
        // caller's next call on it throw.
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    private String url() throws IOException {
        // Each request needs its own queued answer, so every call to url() enqueues one.
        server.enqueue(new MockResponse().setBody("ok"));
        return server.url("/api").toString();
    }

    @Test
    public void getAndPostsCarryTheirBodies() throws Exception {
        OkHttpUtils.doGet(url(), callback);
        assertEquals("GET /api HTTP/1.1", answered("ok").getRequestLine());

        OkHttpUtils.doPost(url(), Map.of("appInfo", "a b"), callback);
        RecordedRequest form = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("application/x-www-form-urlencoded", form.getHeader("Content-Type"));
        // The form is URL-encoded, with the space in "a b" sent as %20.
        assertEquals("appInfo=a%20b", form.getBody().readUtf8());

        OkHttpUtils.doPost(url(), "{\"a\":1}", callback);
        RecordedRequest json = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("application/json; charset=utf-8", json.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", json.getBody().readUtf8());
    }

    @Test
    public void doFileUploadsTheFileUnderItsName() throws Exception {
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
        OkHttpUtils.doFile(url(), file.getPath(), "note.txt", callback);
        String body = answered("ok").getBody().readUtf8();
        // The multipart part is expected under the field name text, with the given file name, a
        // text/plain type, and the file's bytes between CRLF lines.
        assertTrue(body, body.contains("name=\"text\"; filename=\"note.txt\""));
        assertTrue(body, body.contains("Content-Type: text/plain\r\n"));
        assertTrue(body, body.contains("\r\n\r\nfile bytes\r\n"));
    }

    /** Downloads url into the folder as name, and waits until OkHttpUtils has handled the answer. */
    private File downloaded(MockResponse answer, String name) throws Exception {
        server.enqueue(answer);
        OkHttpUtils.downFile(server.url("/file").toString(), folder.getRoot().getPath(), name);
        // Polls every 20 ms. The loop also ends after 10 seconds with a call still running, and in
        // that case the file may not yet be written.
        for (long end = System.currentTimeMillis() + 10_000;
             OkHttpUtils.getInstance().dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return new File(folder.getRoot(), name);
    }

    @Test
    public void downFileSavesTheBodyInDirUnderName() throws Exception {
        File saved = downloaded(new MockResponse().setBody("downloaded"), "saved.txt");
        assertEquals("downloaded", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // A 404 answer must leave no file behind.
        assertFalse(downloaded(new MockResponse().setResponseCode(404).setBody("not found"), "missing.txt").exists());
    }
}
