/*
 * Null-tolerant string helpers. They cover trimming both ASCII and full-width spaces,
 * case-insensitive comparison of strings and of Vectors of strings, draining an InputStream into a
 * byte array, and formatting a byte count with a binary unit. The methods are independent static
 * functions with no shared state.
 */
package com.galnovik.android.melridex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Vector;

public class StringUtils {

	  /**
	    * 去除两边空格
	    *
	    * @param str
	    * @return
	    */
	   public static String trim(String str) {
	       if (str == null || str.equals("")) {
	           return str;
	       } else {
	           return str.replaceAll("^[　 ]+|[　 ]+$", "");
	       }
	   }

	   /**
	    * 去左空格
	    *
	    * @param str
	    * @return
	    */
	   public static String leftTrim(String str) {
	       if (str == null || str.equals("")) {
	           return str;
	       } else {
	           return str.replaceAll("^[　 ]+", "");
	       }
	   }

	   /**
	    * 去右空格
	    *
	    * @param str
	    * @return
	    */
	   public static String rightTrim(String str) {
	       if (str == null || str.equals("")) {
	           return str;
	       } else {
	           return str.replaceAll("[　 ]+$", "");
	       }
	   }
	   /**
	    * Null is treated as "", so null equals "" and "ABC" equals "abc".
	    */
	   public static boolean stringEquale(String one ,String two){
		   one = one==null ? "" : one;
		   two = two==null ?"" : two;
		   return one.equalsIgnoreCase(two);
	   }
	public static byte[] inputStreamToByte(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bReturn = new byte[0];
		try {
			// Copies the raw bytes (contact photos). On any read failure the result is an empty
			// array, never null.
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			bReturn = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally, so the caller's stream is closed on success and on failure;
				// bytes read before an IOException are discarded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bReturn;
	}

	/**
	 * 方法说明 ：比较两个集合的值
	 * 
	 * @param ：one
	 *            一个集合,two 另一个集合
	 *            
	 * @return ：true/false
	 */
	public static boolean stringEquale(final Vector<String> one, final Vector<String> two) {
		boolean bReturn = true;
		// Two null vectors compare equal, and exactly one null gives false. Otherwise elements are
		// compared in order with the null-tolerant, case-insensitive string check, stopping at the
		// first mismatch.
		if (one != null || two != null) {
			if (one != null && two == null) {
				bReturn = false;
			} else if (one == null && two != null) {
				bReturn = false;
			} else if (one.size() != two.size()) {
				bReturn = false;
			} else {
				for (int i = 0; i < one.size(); i++) {
					if (!stringEquale(one.get(i), two.get(i))) {
						bReturn = false;
						break;
					}
				}
			}
		}
		return bReturn;
	}
	
	/**
	 * 方法说明 ： 将获取到的文件转换为大小
	 * @param 文件大小
	 */
	public static String getSize(long size, Integer minimum, Integer maximum) {
		NumberFormat nFormat = NumberFormat.getInstance();

		double bsize = (double) size;
		String sSzie = "";
		if (bsize < 1024) {
			sSzie = String.valueOf((int) bsize);
			sSzie += " B";
			return sSzie;
		} else {
			nFormat.setMaximumFractionDigits(maximum);
			nFormat.setMinimumFractionDigits(maximum);
			double ksize = bsize / 1024;
			if (ksize < 1024) {
				sSzie = nFormat.format(ksize);
				sSzie += "KB";
				return sSzie;
			} else {
				double msize = ksize / 1024;
				if (msize < 1024) {
					sSzie = nFormat.format(msize);
					sSzie += "M";
					return sSzie;
				} else {
					double gsize = msize / 1024;
					if (gsize < 1024) {
						sSzie = nFormat.format(gsize);
						sSzie += "G";
						return sSzie;
					} else {
						double tsize = gsize / 1024;
						sSzie = nFormat.format(tsize);
						sSzie += "T";
						return sSzie;
					}
				}
			}
		}
	}
	
	public static StringBuffer append(StringBuffer buffer, String str) {
		// A null is appended as nothing, where StringBuffer.append would add the text "null".
		if (str == null)
			str = "";
		buffer.append(str);
		return buffer;
	}
}
