/*
 * Fetches the server status document and turns it into a StatusInfo. get() takes the status reader
 * from the ServerConnector found through SL and passes it to parse(). The reader is closed in a
 * finally block whether parsing succeeds or throws. parse() registers one android.sax listener per
 * child of the root <s>, each filling one field of the same StatusInfo, then runs Xml.parse. SAX
 * failures are rethrown as UpdateException.
 */
package cz.alrino.android.tvprogram.dao.updater;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.exception.ServerApiError;
import cz.alrino.android.tvprogram.exception.UpdateException;
import cz.alrino.android.tvprogram.model.StatusInfo;

import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.SAXException;

public class StatusInfoUpdater {

    /**
     * Exceptions from getStatusInfo or parse reach the caller unchanged, and the reader is still
     * closed when parse throws.
     */
    public StatusInfo get() throws IOException, UpdateException, ServerApiError {
        ServerConnector serverService = SL.get(ServerConnector.class);
        InputStreamReader in       = serverService.getStatusInfo();
        DebugLog.d("StatusInfo import started...");
        try {
            return parse(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private StatusInfo parse(InputStreamReader in) throws IOException, UpdateException {
        final StatusInfo statusInfo = new StatusInfo();
        try {

            RootElement rootElement = new RootElement("s");
            // With requireChild, the android.sax handler raises a SAXException when <s> ends
            // without <v>, <vn> or <url>, and that becomes an UpdateException below. <cv>, <d> and
            // <du> are optional.
            rootElement.requireChild("v");
            rootElement.requireChild("vn");
            rootElement.requireChild("url");

            // Integer.parseInt throws NumberFormatException on a non-numeric body. Unlike the <d>
            // and <du> listeners, this one does not catch it, and the catch below handles only
            // SAXException.
            rootElement.getChild("v").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) { statusInfo.setVersion(Integer.parseInt(body));     }});
            rootElement.getChild("vn").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) { statusInfo.setVersionName(body); }});
            rootElement.getChild("url").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) { statusInfo.setDownloadUrl(body); }});
            rootElement.getChild("cv").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) { statusInfo.setChannelsVersion(Integer.parseInt(body)); }});
            // Byte.parseByte accepts only -128..127, so a body such as 200 fails. The error is
            // logged, parsing goes on, and this element sets no value.
            rootElement.getChild("d").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) {
                try {
                    statusInfo.setMaxDaysOffset(Byte.parseByte(body));
                } catch (Exception e) {
                    DebugLog.wtf("StatusInfoUpdater.parse() element <d>", e);
                }
            }});
            rootElement.getChild("du").setEndTextElementListener(new EndTextElementListener() { @Override public void end(String body) {
                try {
                    statusInfo.setMaxDaysDownload(Byte.parseByte(body));
                } catch (Exception e) {
                    DebugLog.wtf("StatusInfoUpdater.parse() element <du>", e);
                }
            }});

            // The listeners must be registered before this call because they fire during it, as
            // each element ends.
            Xml.parse(in, rootElement.getContentHandler());

        } catch (SAXException e) {
            throw new UpdateException("XML parse error: " + e.getClass().getName() + " - " + e.getMessage(), e);
        }
        DebugLog.d("StatusInfo import ended.");
        return statusInfo;
    }

}
