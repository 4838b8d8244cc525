/*
 * Unchecked signal that a server reply reported an expired session.
 */
package com.valteza.gansu.api.exception;

public class SessionIdInvalidException extends RuntimeException {
}
