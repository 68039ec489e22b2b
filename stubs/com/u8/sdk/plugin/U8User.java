package com.u8.sdk.plugin;

import android.util.Log;

import com.u8.sdk.UserExtraData;

import java.util.Arrays;

/**
 * Stand-in for the U8 SDK's account plug-in, which signs in to no service: each call is logged
 * under the tag "U8SDK". The features it supports are the comma-separated names in the system
 * property "u8.support"; by default none.
 */
public class U8User {
    private static final U8User instance = new U8User();

    public static U8User getInstance() {
        return instance;
    }

    public boolean isSupport(String method) {
        return Arrays.asList(System.getProperty("u8.support", "").split(",")).contains(method);
    }

    public void login() {
        Log.i("U8SDK", "login");
    }

    public void logout() {
        Log.i("U8SDK", "logout");
    }

    public void exit() {
        Log.i("U8SDK", "exit");
    }

    public void submitExtraData(UserExtraData extraData) {
        Log.i("U8SDK", "submitExtraData " + extraData);
    }
}
