/*
 * Checks how the SDK answers data requests: layer listeners set before start are told once the
 * user is known, conversion and dl requests reply with the user id and what was sent, and the data
 * callback receives a copy of each dl answer.
 */
package com.zaltavik.analysis.sdk.api;

import static com.zaltavik.analysis.sdk.api.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void conversionDlAndLayerDataReachTheirListeners() throws Exception {
        Answers payload = new Answers();
        // Registered before start; it later receives the same answers as each dl request's own
        // listener.
        ALYSDKApi.setDataCallback(payload);
        Answers payUser = new Answers();
        Answers userAd = new Answers();
        ALYSDKApi.setPayUserListener(payUser);
        ALYSDKApi.setUserAdListener(userAd);
        startSdk();
        assertEquals("ok: pay_layer_2", payUser.next());
        assertEquals("ok: ad_layer_1", userAd.next());

        Answers conversion = new Answers();
        // A request with an empty map gets no answer at all; the final isEmpty check shows none
        // arrives late.
        ALYSDKApi.getConversionDataWithParams(Map.of(), conversion);
        ALYSDKApi.getConversionData("campaign=spring", conversion);
        assertEquals("ok: conversion of u1: campaign=spring", conversion.next());
        ALYSDKApi.getConversionDataWithParams(Map.of("media", "ads"), conversion);
        // The conversion string from the earlier call is kept, and the params follow it as JSON.
        assertEquals("ok: conversion of u1: campaign=spring, {\"media\":\"ads\"}", conversion.next());

        Answers dl = new Answers();
        ALYSDKApi.fetchUserDlData("dl-1", dl);
        assertEquals("ok: userdl of u1: dl-1", dl.next());
        assertEquals("ok: userdl of u1: dl-1", payload.next());
        // fetchUserData reuses the dl id from fetchUserDlData and appends the map as JSON.
        ALYSDKApi.fetchUserData(Map.of("level", 3), dl);
        assertEquals("ok: userdl of u1: dl-1, {\"level\":3}", dl.next());
        assertEquals("ok: userdl of u1: dl-1, {\"level\":3}", payload.next());
        assertTrue(conversion.told.isEmpty());
    }
}
