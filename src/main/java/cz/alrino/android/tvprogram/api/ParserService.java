/*
 * Turns XML responses into model objects with a Simple XML Persister whose RegistryMatcher sends
 * Date, Android Time, String and Boolean values through custom transforms. read wraps any parse
 * failure in ParseException and always closes the reader. Dates must format back to their exact
 * source text or become null. Time values are parsed with the shared Constants.formatterXML and
 * converted to local time, strings are trimmed, and a boolean is true only for the text "1".
 */
package cz.alrino.android.tvprogram.api;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.smartexecutor.exception.ParseException;
import cz.alrino.android.tvprogram.core.Constants;
import cz.alrino.android.tvprogram.core.DateTimeUtil;

import eu.inmite.android.fw.interfaces.IService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.Style;
import org.simpleframework.xml.stream.Verbosity;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class ParserService implements IService {

	private Context mContext;
    private final Persister mSerializer;
    private String mHeader = "<?xml version=\"1.0\"?>";

    /**
     * Each matcher binding makes the Persister convert values of that type with the given
     * transform, both when reading and when writing.
     */
    public ParserService(Context context)
    {
    	mContext = context;
        final Style style = new MyCamelCaseStyle();
        final Format format = new Format(Verbosity.HIGH);
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new DateFormatTransformer());
        matcher.bind(Time.class, new LegacyAndroidTimeFormatter());
        matcher.bind(String.class, new StringTransformer());
        matcher.bind(Boolean.class, new BooleanTransformer());
        mSerializer = new Persister(matcher, format);
    }
    
    public <T> T read(Class<? extends T> type, InputStreamReader source) throws ParseException, IOException
    {
        try {
            // strict=false makes the Persister ignore XML elements and attributes that have no
            // mapping in the target class instead of failing.
            return mSerializer.read(type, source, false);
        } catch (Exception e) {
            throw new ParseException(e);
        } finally {
        	source.close();
        }
     }
    
    public static class DateFormatTransformer implements Transform<Date>
    {
        @Override
        synchronized public Date read(String value) throws Exception
        {
        	
        	// Empty or null text yields a null Date rather than an error.
        	if (TextUtils.isEmpty(value))
        	{
        		return null;
        	}
        	else
        	{
                try
                {	
                	final Date date = new Date(DateTimeUtil.parseXmlDateTime(value));
                    // Confirm that the date has not been malformed: it must format back to the same text
                    if (!value.equals(DateTimeUtil.convertToXmlDateTime(date)))
                    {
                    	throw new IllegalStateException();
                    }
                    return date;
                }
                catch (final Exception exception)
                {
                	DebugLog.wtf("Unparseable date '" + value + "'");
                	return null;
                }
        	}
        }

        @Override
        synchronized  public String write(Date value) throws Exception
        {
            return DateTimeUtil.convertToXmlDateTime(value);
        }
    }
    
    private class LegacyAndroidTimeFormatter implements Transform<Time> {

        @Override
        public Time read(String value) throws Exception {
        	// The Time is created in the Europe/Prague zone and then adjusted by
        	// convertXmlTimeToLocalTime.
        	Time time = new Time("Europe/Prague");
            Date originalDate;
            // Locks the shared formatter so that concurrent reads do not use it at the same time.
            synchronized (Constants.formatterXML) {
                originalDate = Constants.formatterXML.parse(value);
            }
            time.set(originalDate.getTime());
            DateTimeUtil.convertXmlTimeToLocalTime(time);
            return time;
        }

        @Override
        public String write(Time value) throws Exception {
            return null;
        }
    }
    
	class MyCamelCaseStyle implements org.simpleframework.xml.stream.Style
	{
	    /**
	     * Capitalizes the first letter of the element name.
	     */
	    public String getElement(String element)
	    {
	        // An empty name would throw here; for example, "channelId" becomes "ChannelId".
	        return element.substring(0, 1).toUpperCase(Locale.ENGLISH) + element.substring(1);
	    }
	
	    /**
	     * Capitalizes the first letter of the attribute name.
	     */
	    public String getAttribute(String attribute)
	    {
	        return attribute.substring(0, 1).toUpperCase(Locale.ENGLISH) + attribute.substring(1);
	    }
	}
	
	private class StringTransformer implements Transform<String> {

        @Override
        public String read(String value) throws Exception {
        	// Surrounding whitespace is stripped on both read and write.
        	return value.trim();
        }

        @Override
        public String write(String value) throws Exception {
        	return value.trim();
        }
    }
	
	private class BooleanTransformer implements Transform<Boolean> {

        @Override
        public Boolean read(String value) throws Exception {
        	// Only the exact text "1" is true; "true", "0", " 1" and null all read as false.
        	return "1".equals(value);
        }

        @Override
        public String write(Boolean value) throws Exception {
        	return value ? "1" : "0";
        }
    }
}
