/*
 * Declares a bare unchecked IllegalArgumentException subtype with only the default constructor.
 */
package org.dorvonix.us;

public class IncorrectPlaylistFormatException extends IllegalArgumentException {
}
