/*
 * Root of a recordings XML response: a required info attribute plus recording entries inlined
 * directly beneath it, exposed by getRecordings as the live, mutable list.
 */
package cz.alrino.android.tvprogram.model;

import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "a")
public class Recordings {

    @Attribute
    protected String info;

    @ElementList(inline = true, empty = true, required = false)
    protected List<Recording> recordings = new LinkedList<Recording>();

    public List<Recording> getRecordings() {
        return recordings;
    }

}
