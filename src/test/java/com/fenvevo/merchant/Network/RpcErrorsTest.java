package com.fenvevo.merchant.Network;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ProductShelvesModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.SdkTestCase;
import com.fenvevo.merchant.controllers.CustomEnvironmentsController;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.stub.server.RpcError;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals(0, mShelves.getShelfCount());
        assertEquals(2, mServer.getCatalogue().getShelves().size());
    }

    @Test
    public void unreachableServerGivesTheCallerAnIoError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        CustomEnvironmentsController environments = new CustomEnvironmentsController();
        environments.addCustomEnvironment("closed", "http://127.0.0.1:" + closedPort + "/", mServer.getGatewayUrl(),
                "d", "p", false);
        environments.setSelectedEnvironment("closed");
        mUser.setAccessToken(mServer.getMerchant().issueAccessToken());

        mShelves.action_createShelf("Desserts", mCaller);
        rpcEvent answer = awaitAnswer();

        assertTrue(answer.isError());
        assertTrue(answer.isIOError());
        assertEquals(0, answer.getErrorCode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sumup_error_io), answer.getPrintableErrorMessage());
        assertTrue(mUser.isLoggedIn());
        assertEquals(0, mShelves.getShelfCount());
    }

    private rpcEvent awaitAnswer() {
        int count = mAnswers.size();
        waitFor("the answer", () -> mAnswers.size() > count);
        return mAnswers.get(count);
    }
}
