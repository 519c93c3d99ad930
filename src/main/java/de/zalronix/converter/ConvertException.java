package de.zalronix.converter;

/**
 * Thrown by a converter when a document cannot be converted; it carries the failure as its cause.
 */
public class ConvertException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes the cause's toString, as Throwable(Throwable) builds it.
	 */
	public ConvertException(Throwable cause) {
		super(cause);
	}

}
