/*
 * Reads a whole byte stream or character stream into a String, decoding bytes as UTF-8 and closing
 * the stream afterwards. The InputStream overload wraps the stream in a UTF-8 reader and hands it
 * to the reader overload, which copies it in 128-char chunks.
 */
package cz.alrino.android.util;

import cz.alrino.android.fw.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamUtil {

	/** Read stream and convert to string using UTF-8 encoding<br><br>
	 * @param is InputStream
	 * @return content of the stream
	 */
	public static String streamToString(InputStream is)
	{
		try {
			return streamToString(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			DebugLog.wtf("StreamUtil.streamToString() failed", e);
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				DebugLog.e("StreamUtil.streamToString() failed", e);
			}
		}
	}
	
	public static String streamToString(final InputStreamReader iStream)
	{
	    if (iStream != null) {
	        final Writer writer = new StringWriter();
	        final char[] buffer = new char[128];
	        try {
	            final Reader reader = new BufferedReader(iStream);
	            int n;
	            // read returns -1 at the end of the stream. On an IOException the loop ends, and
	            // the partial text already in writer is still returned.
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                iStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return writer.toString();
	    } else {        
	        // A null reader yields an empty string rather than null.
	        return "";
	    }
	}

}
