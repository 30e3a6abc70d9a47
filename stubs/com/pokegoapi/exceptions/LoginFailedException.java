// Stand-in for the game API client's LoginFailedException (the game's server can't be had here).
package com.pokegoapi.exceptions;

public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
