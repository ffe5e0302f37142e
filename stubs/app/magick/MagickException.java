/*
 * Replacement for the JNI ImageMagick binding's exception (see MagickImage).
 */
package magick;

public class MagickException extends Exception {

	private static final long serialVersionUID = 1L;

	public MagickException(String message, Throwable cause) {
		super(message, cause);
	}
}
