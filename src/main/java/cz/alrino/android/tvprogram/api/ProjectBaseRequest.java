/*
 * Base for API requests. Each instance takes the shared ServerConnector from the SL registry when
 * it is constructed, and read parses a response stream into the requested type through the
 * registered ParserService.
 */
package cz.alrino.android.tvprogram.api;

import cz.alrino.android.smartexecutor.request.parent.Request;

import eu.inmite.android.fw.SL;

import java.io.InputStreamReader;

public abstract class ProjectBaseRequest<T, P> extends Request<T,P>
{
	ServerConnector mServerConnector = SL.get(ServerConnector.class);

	protected <T> T read(Class<T> type, InputStreamReader inputStreamReader) throws Exception
	{
		ParserService parserService = SL.get(ParserService.class);
		return parserService.read(type, inputStreamReader);
	}
}
