/*
 * Maps a url element whose text content is the video address returned by getUrl.
 */
package cz.alrino.android.tvprogram.model;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "url")
public class VideoUrl {

    @Text
    protected String url;

    public String getUrl() {
        return url;
    }

}
