/*
 * Downloads subtitle XML over HTTP and turns it into three parallel lists: start times, durations
 * and texts. getSubtitles chains the steps: getXML fetches the body as a string, xmlFromString
 * parses it into a DOM, and each subtitle element is then read into a Subtitles object. Each step
 * reports failure by returning null instead of throwing. A null from getXML therefore stops at
 * xmlFromString's null check and ends as a null result from getSubtitles.
 */
package cz.alrino.android.tvprogram.video.xml;

import android.annotation.TargetApi;
import android.os.Build;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.util.UrlCorrector;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class Parser
 *
 */
public class Parser
{

    /**
     * Get XML string
     *
     *
     * @param url
     * @return XML string
     */
    public static String getXML(final String url)
    {
        final String xmlstring;
        final String textUrl = UrlCorrector.convertURL(url);
        try
        {
            Response resp = SL.get(ServerConnector.class).downloadFile(textUrl);
            // On a non-success response the result stays null and the response is closed here. A
            // successful body is read whole by string(), which in OkHttp also closes it.
            if (resp.isSuccessful())
            {
                xmlstring = resp.body().string();
            }
            else
            {
                xmlstring = null;
                resp.close();
            }
        }
        catch (IOException e)
        {
            // Network errors are logged as errors and yield null. Any other exception, for example
            // a null response from the connector, is logged through wtf and also yields null.
            DebugLog.e("Parser.getXML failed", e);
            return null;
        }
        catch (Exception e)
        {
            DebugLog.wtf("Parser.getXML failed", e);
            return null;
        }

        if (xmlstring != null)
        {
            DebugLog.d("Parser.getXML - DONE, size:" + xmlstring.length());
        }
        return xmlstring;
    }

    /**
     * Load XML document from string
     *
     *
     * @param xml
     * @return XML document
     */

    public static Document xmlFromString(final String xml)
    {
        Document doc;

        // This is the null that getXML returns on any failure.
        if (xml == null)
        {
            DebugLog.e("Parser.xmlFromString() - EMPTY INPUT");
            return null;
        }

        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // never resolve external entities
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            final InputSource source = new InputSource();
            source.setCharacterStream(new StringReader(xml));
            // The parser reads from a character stream over the string, so it gets text rather
            // than bytes. A configuration, parse or IO problem is logged and gives null, never a
            // partial document.
            doc = builder.parse(source);
        }
        catch (final ParserConfigurationException e)
        {
            DebugLog.wtf("Parser.xmlFromString() - parse config error", e);
            return null;
        }
        catch (final SAXException e)
        {
            DebugLog.wtf("Parser.xmlFromString() - SAX", e);
            return null;
        }
        catch (final IOException e)
        {
            DebugLog.e("Parser.xmlFromString() - IO exception", e);
            return null;
        }
        catch (final Exception e)
        {
            DebugLog.wtf("Parser.xmlFromString() failed", e);
            return null;
        }

        DebugLog.d("Parser.xmlFromString() - DONE");
        return doc;
    }

    /**
     * Get subtitles
     *
     *
     * @param subs_url
     * @return subtitles
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static Subtitles getSubtitles(final String subs_url)
    {
        final Subtitles subtitles = new Subtitles();
        final String xmlstring = getXML(subs_url);
        final Document subs = xmlFromString(xmlstring);

        // A failed download or parse ends here, so callers get null rather than an empty
        // Subtitles.
        if (subs == null)
        {
            return null;
        }

        final NodeList subsNode = subs.getElementsByTagName("subtitle");
        final ArrayList<String> text = new ArrayList<>();
        final ArrayList<Long> startMilis = new ArrayList<>();
        final ArrayList<Long> lengthMilis = new ArrayList<>();
        for (int i = 0; i < subsNode.getLength(); i++)
        {
            // Elements without attributes are skipped whole, which keeps the three lists the same
            // length and in step by index.
            if (subsNode.item(i).hasAttributes())
            {
                // Two seconds are added to every duration, so a duration attribute of "1.5"
                // becomes 1500 + 2000 = 3500 ms.
                long offset = 2000;
                // Attributes are read by position, not by name: the first is taken as the start in
                // seconds and the second as the length in seconds. For example, "12.25" becomes
                // 12250 ms. A non-numeric value throws NumberFormatException, which is not caught
                // in this method.
                startMilis.add((long) (Float.parseFloat(subsNode.item(i).getAttributes().item(0)
                        .getTextContent()) * 1000));
                lengthMilis.add((long) (Float.parseFloat(subsNode.item(i).getAttributes().item(1)
                        .getTextContent()) * 1000) + offset);
                final String orig = ((Element) subsNode.item(i)).getTextContent();
                // Each vertical bar in the element text becomes a newline, so "A|B" is shown as
                // two lines.
                text.add(orig.replace("|", "\n"));
            }
        }

        subtitles.setLengthMilis(lengthMilis);
        subtitles.setStartMilis(startMilis);
        subtitles.setText(text);

        return subtitles;
    }

}
