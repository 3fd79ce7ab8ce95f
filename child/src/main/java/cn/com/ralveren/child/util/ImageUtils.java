/*
 * Rewrites image files on disk as JPEG: it reads the EXIF rotation, rotates images and downsamples
 * them to fit a bounding box. resizeImage measures the source without decoding its pixels, decodes
 * a subsampled copy, writes it to dstFile, and can then pass dstFile to rotateImage, which rereads
 * and overwrites it. Each decoded Bitmap is recycled after use, and most failures are printed
 * rather than thrown.
 */
package cn.com.ralveren.child.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */
@Deprecated
public class ImageUtils {
	/**
	 * 把Bitmap输出到文件
	 */
	public static void write(Bitmap bm, File file) throws Exception {
		BufferedOutputStream bos;
		bos = new BufferedOutputStream(new FileOutputStream(file));
		// The image is always encoded as JPEG at quality 75, whatever the file name says.
		bm.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		bos.flush();
		bos.close();
	}

	/**
	 * 获取图片相对于原图的旋转角度
	 */
	public static int getImageDegree(File file) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(file.getPath());
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees. Flips, transposes, a missing tag and
			// an unreadable file all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 把srcFile图片旋转成为dstFile
	 */
	public static void rotateImage(File srcFile, File dstFile, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap bmp = null, nbmp = null;
		try {
			bmp = BitmapFactory.decodeFile(srcFile.getPath());
			// Makes a filtered, rotated copy. decodeFile returns null for an unreadable image, and
			// the resulting exception is caught below.
			nbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			// The source is freed before the JPEG write to lower peak memory. The finally block
			// then skips it because it is already recycled.
			bmp.recycle();
			write(nbmp, dstFile);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			if (nbmp != null && !nbmp.isRecycled()) {
				nbmp.recycle();
			}
		}
	}

	/**
	 * 把图片文件srcFile按比例压缩到w和h能容纳的情况
	 * 
	 * @param w
	 *            0表示原宽度
	 * @param h
	 *            0表示原高度
	 */
	public static void resizeImage(File srcFile, File dstFile, int w, int h) {
		resizeImage(srcFile, dstFile, w, h, 0);
	}

	/**
	 * 把图片文件srcFile按比例压缩到w和h能容纳的情况,并旋转角度
	 * 
	 * @param w
	 *            0表示原宽度
	 * @param h
	 *            0表示原高度
	 * @param degree
	 *            旋转角度
	 */
	public static void resizeImage(File srcFile, File dstFile, int w, int h, int degree) {
		// 计算压缩比例
		int inSimpleSize = 1;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels. A zero w or
		// h skips this step and keeps the scale at 1.
		if (w > 0 && h > 0) {
			options.inJustDecodeBounds = true;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				BitmapFactory.decodeStream(fis, null, options);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {

				}
			}
			int xSimpleSize = options.outWidth / w;
			int ySimpleSize = options.outHeight / h;
			// The larger of the two integer ratios is used so that both sides fit. For example,
			// 4000x3000 into 800x800 gives max(5, 3) = 5.
			inSimpleSize = Math.max(xSimpleSize, ySimpleSize);
		}
		options.inJustDecodeBounds = false;
		if (inSimpleSize > 1) {
			options.inSampleSize = inSimpleSize;
			Bitmap bitmap = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				bitmap = BitmapFactory.decodeStream(fis, null, options);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {

				}
			}
			try {
				if (bitmap != null) {
					write(bitmap, dstFile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} else if (dstFile.canWrite()) {
		}
		// 旋转角度
		if (degree > 0) {
			// Rotation rereads dstFile and overwrites it in place, so it only has an effect if
			// dstFile already holds an image.
			rotateImage(dstFile, dstFile, degree);
		}
	}
}
