/*
 * A checked exception with no message or cause that marks a failed server request.
 */
package com.torrivia.controller.exception;

public class TorriViaException extends Exception {
}
