// Stand-in for the game API client's trainer-club sign-in (a sign-in service, not rebuilt here): it
// refuses an empty username or password and takes any other.
package com.pokegoapi.auth;

import com.pokegoapi.exceptions.LoginFailedException;

import okhttp3.OkHttpClient;

public class PtcCredentialProvider {
    private final String mUsername;

    public PtcCredentialProvider(OkHttpClient client, String username, String password) throws LoginFailedException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new LoginFailedException("username and password are required");
        }
        // Makes no sign-in request; the game API client logs in here.
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }
}
