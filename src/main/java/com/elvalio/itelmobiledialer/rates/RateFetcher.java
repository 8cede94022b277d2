/*
 * Fetches the call rate for a dialing code in two server requests and caches the raw answer. The
 * first request sends the user number with an empty nonce and a hash of number and password. The
 * reply carries a nonce, which the second request sends along with a hash of nonce, number and
 * password, plus the encoded number. The static rateCache and pendingRequests are shared by all
 * callers: cached numbers answer at once, and a number already in flight is dropped.
 */
package com.elvalio.itelmobiledialer.rates;

import com.elvalio.itelmobiledialer.dialer.RequestHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

final class RateFetcher {

    private static HashMap<String, Object> objectCache = new HashMap<>();
    private static ArrayList<String> pendingRequests = new ArrayList<>();
    /**
     * Stores any successful response text, whatever its errorCode, so later calls for that number
     * skip the network.
     */
    public static HashMap<String, String> rateCache = new HashMap<>();
    private static final String checkRateUrl = DialerService.serverUrl + "api/checkRate.jsp";

    static void fetchRate(final String number, final RateCallback callback) {
        if (rateCache.containsKey(number)) {
            callback.onSuccess(rateCache.get(number));
            return;
        } else if (pendingRequests.contains(number)) {
            return;
        }
        pendingRequests.add(number);
        //get nounce
        RateCallback nounceCallback = new RateCallback() {
            @Override
            public void onSuccess(String result) {
                //extract nounce
                String nounce = null;
                // Only a reply with errorCode=106 is read for a nonce, e.g.
                // "errorCode=106&nonce=ab12" gives "ab12", everything after the last "nonce=".
                if (result.contains("errorCode=106")) {
                    //nounce is here
                    nounce = result.substring(result.lastIndexOf("nonce="));
                    nounce = nounce.replace("nonce=", "");
                }
                AppLog.d("nounce = " + nounce);
                if (nounce == null) {
                    // Every exit path removes the number from pendingRequests, so a later call can
                    // retry.
                    pendingRequests.remove(number);
                    callback.onFailure("Nounce not found");
                } else {
                    String getRate = DialerService.serverUrl + "api/salamAPI.jsp?user=" + UserSession.getUserNumber()
                            + "&nonce=" + nounce + "&password=" + NetworkUtil.getHash(nounce + UserSession.getUserNumber() + UserSession.getPassword())
                            + "&requesttype=2&tvNumber=" + NetworkUtil.encode(number);
                    AppLog.d("getRate tvNumber = " + number);
                    RateCallback rateCallback = new RateCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // Only this path fills the cache; failures are not cached.
                            rateCache.put(number, result);
                            pendingRequests.remove(number);
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            pendingRequests.remove(number);
                            callback.onFailure(errorMessage);
                        }
                    };
                    RequestHelper.RequestTask asyncTask = new RequestHelper.RequestTask();
                    RequestHelper.Request request = new RequestHelper.Request(getRate, rateCallback);
                    asyncTask.execute(request);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                pendingRequests.remove(number);
                callback.onFailure(errorMessage);
            }
        };
        String getNounce = DialerService.serverUrl + "api/salamAPI.jsp?user=" + UserSession.getUserNumber()
                + "&nonce=" + "&password=" + NetworkUtil.getHash(UserSession.getUserNumber() + UserSession.getPassword()) + "&requesttype=2";
        AppLog.d("getNounce");
        RequestHelper.RequestTask asyncTask = new RequestHelper.RequestTask();
        RequestHelper.Request request = new RequestHelper.Request(getNounce, nounceCallback);
        asyncTask.execute(request);
    }
}
