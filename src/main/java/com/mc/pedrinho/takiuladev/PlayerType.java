/*
 * Declares the player types, of which STREAM is the only one.
 */
package com.mc.pedrinho.takiuladev;

public enum PlayerType {
	STREAM
}
