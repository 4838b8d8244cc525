/*
 * Unchecked exception type with no fields or constructors of its own.
 */
package com.valteza.gansu.api.exception;

public class SessionIdNotExistException extends RuntimeException{
}
