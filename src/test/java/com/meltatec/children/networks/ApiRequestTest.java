/*
 * Sends HTTP requests through HttpsManager's ApiService to a local ApiServer holding one account.
 * It checks that a refused sign-in reaches BaseObserver.onBaseError with the server's body. It
 * also checks how TimeUtils decides whether a token needs refreshing, using either the server's
 * checked expiry or the expiry saved in settings.
 */
package com.meltatec.children.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatec.children.model.CheckTokenModel;
import com.meltatec.children.model.LoginModel;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.TimeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** Requests through HttpsManager's ApiService to the API server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start(0);
        // The only account; the sign-ins below use this user name with the "local:" prefix.
        server.addAccount("alice", "secret1", "13800000000");
        HttpsManager.setHost(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNullFieldIsSentEmptyAndTheRefusalBodyReachesOnBaseError() throws Exception {
        // HashMapNull accepts a null value; the server refuses the sign-in because the password is
        // missing.
        HashMapNull map = new HashMapNull();
        map.put("grant_type", "password");
        map.put("username", "local:alice");
        map.put("password", null);
        String[] error = new String[1];
        // error[0] is read right after subscribe, with no wait for the reply.
        HttpsManager.getInstance().getApiService().oauthLogin(map).subscribe(new BaseObserver<LoginModel>() {
            @Override
            public void onBaseNext(LoginModel model) {
                fail("signed in without a password");
            }

            @Override
            public void onBaseError(String message) {
                error[0] = message;
            }
        });
        // The message is the raw refusal body, so it parses as JSON with an "error" field.
        assertEquals("invalid_grant", new JSONObject(error[0]).getString("error"));
    }

    @Test
    public void aTokenIsRefreshedWhenFewerThanSixHoursAreLeft() {
        // The default token lifetime leaves more than six hours, so no refresh is needed.
        assertFalse(TimeUtils.needRefreshToken(checkedExpiry(), true));
        // A lifetime of five hours is under six, so a refresh is needed.
        server.setTokenSeconds(5 * 3600);
        assertTrue(TimeUtils.needRefreshToken(checkedExpiry(), true));
        // without a check: the expiry saved at the last sign-in or refresh, none saved = refresh
        assertTrue(TimeUtils.needRefreshToken(0, false));
        SPStaticUtils.put(CommonVar.EXPIRE_TIME, System.currentTimeMillis() + 7 * 3600 * 1000L);
        assertFalse(TimeUtils.needRefreshToken(0, false));
        // The extra five seconds keeps the gap at seven hours even after formatting and the
        // passing clock.
        assertEquals(7, TimeUtils.getHourNumber(TimeUtils.millis2String(System.currentTimeMillis() + 7 * 3600 * 1000L + 5000),
                TimeUtils.getNowString()));
    }

    private long checkedExpiry() {
        HashMapNull map = new HashMapNull();
        map.put("grant_type", "password");
        map.put("username", "local:alice");
        map.put("password", "secret1");
        LoginModel login = HttpsManager.getInstance().getApiService().oauthLogin(map).blockingFirst();
        // Mode 1 is set only for the checkToken call and reset to 0 afterwards, so later requests
        // in the same process use mode 0.
        HttpsManager.authMode = 1;
        CheckTokenModel check = HttpsManager.getInstance().getApiService().checkToken(login.access_token).blockingFirst();
        HttpsManager.authMode = 0;
        return check.exp;
    }
}
