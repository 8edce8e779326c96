/*
 * Checks how failures reach a caller of the RPC layer, mostly through
 * ProductShelvesModel.action_createShelf, with answers collected in mAnswers. Some tests use the
 * local test server's token errors. Others point the selected environment's API address at a raw
 * ServerSocket to act as an unreachable server, a maintenance status, a refused download or a
 * server that never answers. answerOnce serves one canned response and reports whether the client
 * then closes the connection. An OkHttp chain with a canned final interceptor feeds odd gateway
 * bodies through ScreenAndReaderCommandsInterceptor.
 */
package com.fenvevo.merchant.Network;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ProductShelvesModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.controllers.CustomEnvironmentsController;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.stub.server.RpcError;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Errors as a caller (here the shelves model creating a shelf) receives them: the server's own
 * errors and a server that cannot be reached.
 */
public class RpcErrorsTest extends SdkTestCase {

    private final List<rpcEvent> mAnswers = new ArrayList<>();
    private final RpcEventProgressHelper.RpcEventHandler<rpcEvent> mCaller = mAnswers::add;
    private UserModel mUser;
    private ProductShelvesModel mShelves;

    @Before
    public void findTheSession() {
        mUser = CoreState.Instance().get(UserModel.class);
        mShelves = mUser.getShelvesModel();
    }

    @Test
    public void tokenErrorsReachTheCallerAndOnlyARefusedTokenIsCleared() {
        // A token the server never issued is refused as invalid, and the isLoggedIn assert below
        // shows the session dropped it.
        mUser.setAccessToken("never-issued");
        mShelves.action_createShelf("Desserts", mCaller);
        rpcEvent refused = awaitAnswer();

        assertTrue(refused.isError());
        assertEquals(RpcError.CODE_TOKEN_INVALID, refused.getErrorCode());
        assertFalse(refused.isIOError());
        assertFalse(mUser.isLoggedIn());

        // An expired token is left for the screens, which read its code.
        mServer.getMerchant().setTokenLifetimeMs(-1);
        mUser.setAccessToken(mServer.getMerchant().issueAccessToken());
        mShelves.action_createShelf("Desserts", mCaller);
        rpcEvent expired = awaitAnswer();

        assertTrue(expired.isError());
        assertEquals(RpcError.CODE_TOKEN_EXPIRED, expired.getErrorCode());
        assertTrue(mUser.isLoggedIn());
        // No shelf joins the model and the server still holds its two shelves, so the refused
        // create left both unchanged.
        assertEquals(0, mShelves.getShelfCount());
        assertEquals(2, mServer.getCatalogue().getShelves().size());
    }

    @Test
    public void unreachableServerGivesTheCallerAnIoError() throws Exception {
        int closedPort;
        // Binding port 0 picks a free loopback port; closing the socket when the block ends leaves
        // nothing listening there, so a connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        CustomEnvironmentsController environments = new CustomEnvironmentsController();
        // Only the API address points at the closed port; the gateway address stays on the test
        // server.
        environments.addCustomEnvironment("closed", "http://127.0.0.1:" + closedPort + "/", mServer.getGatewayUrl(),
                "d", "p", false);
        environments.setSelectedEnvironment("closed");
        mUser.setAccessToken(mServer.getMerchant().issueAccessToken());

        mShelves.action_createShelf("Desserts", mCaller);
        rpcEvent answer = awaitAnswer();

        assertTrue(answer.isError());
        assertTrue(answer.isIOError());
        // An I/O failure carries error code 0 and the app's I/O error string as its message, and
        // leaves the user logged in.
        assertEquals(0, answer.getErrorCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sumup_error_io), answer.getPrintableErrorMessage());
        assertTrue(mUser.isLoggedIn());
        assertEquals(0, mShelves.getShelfCount());
    }

    @Test
    public void maintenanceAnswerReachesTheCallerAndFreesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A 515 status with a two-byte JSON body; the caller must see that status as its error
            // code.
            answerOnce(server, "HTTP/1.1 515 Server Maintenance\r\nContent-Type: application/json\r\n"
                    + "Content-Length: 2\r\n\r\n{}");
            selectServer(server);
            mUser.setAccessToken(mServer.getMerchant().issueAccessToken());

            mShelves.action_createShelf("Desserts", mCaller);

            assertEquals(515, awaitAnswer().getErrorCode());
            // One idle connection in OkHttp's pool shows the answer's connection was released for
            // reuse rather than left held.
            assertEquals(1, CoreState.Instance().get(OkHttpClient.class).connectionPool().idleConnectionCount());
        }
    }

    @Test
    public void refusedDownloadClosesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The future completes with true once the client closes the socket after the 404.
            CompletableFuture<Boolean> closed = answerOnce(server, "HTTP/1.1 404 Not Found\r\n"
                    + "Connection: close\r\nContent-Length: 9\r\n\r\nNot found");
            try {
                NetworkUtils.downloadFile("http://127.0.0.1:" + server.getLocalPort() + "/configurations.json");
                fail("a 404 must throw");
            } catch (IOException expected) {
            }
            assertTrue(closed.get());
        }
    }

    @Test
    public void gatewayAnswersWithOddReaderFieldsReachTheCallerUnchanged() throws Exception {
        // A null reader, requests as an object rather than an array, a null show_screen, and a
        // show_screen with a name.
        String[] answers = {"{\"result\":{\"reader\":null}}", "{\"result\":{\"reader\":{\"requests\":{}}}}",
                "{\"result\":{\"reader\":{\"requests\":[\"AA\"]},\"show_screen\":null}}",
                "{\"result\":{\"reader\":{\"requests\":[\"AA\"]},\"show_screen\":{\"name\":\"signature\"}}}"};
        for (String answer : answers) {
            // Application interceptors run in the order they are added, so the interceptor under
            // test wraps the second one, which answers 200 with the canned body without touching
            // the network.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ScreenAndReaderCommandsInterceptor(mServer.getGatewayUrl()))
                    .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), answer)).build())
                    .build();
            Request request = new Request.Builder().url(mServer.getGatewayUrl() + "checkout").build();
            assertEquals(answer, client.newCall(request).execute().body().string());
        }
    }

    @Test
    public void resetWhileRequestsWaitForAPermitSendsNoMore() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<Socket> accepted = new CopyOnWriteArrayList<>();
            // Accepts connections and keeps them open without answering; the loop ends when
            // closing the server socket makes accept throw.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        accepted.add(server.accept());
                    }
                } catch (IOException closed) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            selectServer(server);

            // The server never answers: two requests hold both permits and the third waits for one.
            for (int i = 0; i < 3; i++) {
                rpcManager.Instance().postAction(new rpcActionCreateShelf("Shelf " + i));
            }
            // Waits for two connections, then gives the third request time to show that it stays
            // waiting.
            waitFor("two requests in flight", () -> accepted.size() == 2);
            Thread.sleep(300);
            rpcManager.reset();
            // Gives the third request time to connect if reset had let it through; the count must
            // stay at two.
            Thread.sleep(500);

            assertEquals(2, accepted.size());
            // Closing the accepted sockets ends the two requests left waiting for an answer.
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }

    /**
     * Points the API address of a newly selected environment at the raw socket, while the gateway
     * stays on the test server.
     */
    private void selectServer(ServerSocket server) {
        CustomEnvironmentsController environments = new CustomEnvironmentsController();
        environments.addCustomEnvironment("local", "http://127.0.0.1:" + server.getLocalPort() + "/",
                mServer.getGatewayUrl(), "d", "p", false);
        environments.setSelectedEnvironment("local");
    }

    /**
     * Answers the first request on the server's first connection, then tells whether the client
     * closes that connection within five seconds.
     */
    private static CompletableFuture<Boolean> answerOnce(ServerSocket server, String answer) {
        CompletableFuture<Boolean> closed = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Any read that waits five seconds throws, which completes the future with false.
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                String head = "";
                // Reads one byte at a time until the blank line that ends the headers, or until
                // the stream ends; any request body is left for the loop below.
                for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
                    head += (char) c;
                }
                // ISO-8859-1 writes one byte per character, so the Content-Length values in the
                // canned answers match.
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                // Blocks until the client closes its end and read returns -1; a client that keeps
                // the connection open hits the timeout instead.
                while (in.read() != -1) {
                }
                closed.complete(true);
            } catch (IOException e) {
                closed.complete(false);
            }
        });
        // Daemon, so a thread still waiting does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return closed;
    }

    private rpcEvent awaitAnswer() {
        int count = mAnswers.size();
        waitFor("the answer", () -> mAnswers.size() > count);
        return mAnswers.get(count);
    }
}
