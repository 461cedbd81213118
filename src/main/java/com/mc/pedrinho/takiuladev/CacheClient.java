package com.mc.pedrinho.takiuladev;

/**
 * A client of the audio cache service.
 */
public interface CacheClient {
}
