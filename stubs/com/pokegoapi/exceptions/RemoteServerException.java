// Stand-in for the game API client's RemoteServerException: the game's world could not be read.
package com.pokegoapi.exceptions;

public class RemoteServerException extends Exception {
    public RemoteServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
