/*
 * Replacement for the JNI ImageMagick binding's ImageInfo (see MagickImage): the file an image
 * is read from.
 */
package magick;

public class ImageInfo {

	final String fileName;

	public ImageInfo(String fileName) {
		this.fileName = fileName;
	}
}
