/*
 * A small working replacement, on javax.imageio, for the part of the JNI ImageMagick binding
 * that the app calls: read a JPEG, tell a CMYK one (colorspace 12) from RGB (1), turn CMYK
 * pixels RGB and write the image back as an RGB JPEG. The binding itself aborts the JVM here.
 */
package magick;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MagickImage {

	private static final int RGB = 1;
	private static final int CMYK = 12;

	private Raster raster;
	private int colorspace;
	private String fileName;

	public MagickImage(ImageInfo info) throws MagickException {
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(info.fileName))) {
			if (in == null) {
				throw new IOException("can't read " + info.fileName);
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("not an image: " + info.fileName);
			}
			ImageReader reader = readers.next();
			reader.setInput(in);
			raster = reader.readRaster(0, null);
			reader.dispose();
		} catch (IOException e) {
			throw new MagickException(e.getMessage(), e);
		}
		// Only the band count sets the colorspace, so a grayscale JPEG reads as RGB here, unlike
		// ImageMagick, which reports gray.
		colorspace = raster.getNumBands() == 4 ? CMYK : RGB;
		fileName = info.fileName;
	}

	public int getColorspace() {
		return colorspace;
	}

	/**
	 * Adobe's CMYK JPEGs hold YCCK: the first three bands are YCbCr of the inverted C, M and Y,
	 * the fourth the inverted K.
	 */
	public boolean transformRgbImage(int fromColorspace) {
		if (fromColorspace != CMYK || colorspace != CMYK) {
			return false;
		}
		int width = raster.getWidth();
		int height = raster.getHeight();
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] p = new int[4];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				raster.getPixel(x + raster.getMinX(), y + raster.getMinY(), p);
				double cb = p[1] - 128, cr = p[2] - 128;
				int r = clamp(p[0] + 1.402 * cr);
				int g = clamp(p[0] - 0.344136 * cb - 0.714136 * cr);
				int b = clamp(p[0] + 1.772 * cb);
				int k = p[3];
				rgb.setRGB(x, y, ((255 - r) * k / 255) << 16 | ((255 - g) * k / 255) << 8
						| (255 - b) * k / 255);
			}
		}
		raster = rgb.getRaster();
		colorspace = RGB;
		return true;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean writeImage(ImageInfo info) throws MagickException {
		BufferedImage image = new BufferedImage(raster.getWidth(), raster.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		image.setData(raster);
		try {
			// Always writes JPEG to the set file name, ignoring info and the name's extension,
			// unlike ImageMagick, which picks the format from the name.
			return ImageIO.write(image, "jpg", new File(fileName));
		} catch (IOException e) {
			throw new MagickException(e.getMessage(), e);
		}
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}
}
