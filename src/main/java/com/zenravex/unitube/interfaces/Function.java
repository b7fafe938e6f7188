package com.zenravex.unitube.interfaces;

/**
 * Callback taking any number of arguments: event observers, clipboard and request results.
 */
public interface Function<P, R> {
    R function(P... data);
}
