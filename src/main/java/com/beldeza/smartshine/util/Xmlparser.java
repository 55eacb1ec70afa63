package com.beldeza.smartshine.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the music library's song list:
 * <pre>
 * &lt;songs&gt;
 *   &lt;song&gt;&lt;title&gt;Morning Light&lt;/title&gt;&lt;/song&gt;
 *   ...
 * &lt;/songs&gt;
 * </pre>
 * Other tags inside a song, and other elements inside songs, are skipped. Every song needs a
 * title.
 */
public class Xmlparser {
    // No namespaces are used.
    private static final String ns = null;

    /**
     * One song of the list.
     */
    public static class Entry {
        public final String title;

        Entry(String title) {
            this.title = title;
        }
    }

    /**
     * Entries in list order. Throws XmlPullParserException when the stream is not a well-formed
     * song list (another root tag, broken XML); the caller closes the stream.
     */
    public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        return readSongs(parser);
    }

    private List<Entry> readSongs(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Entry> entries = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, "songs");
        while (nextInside(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("song")) {
                entries.add(readSong(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private Entry readSong(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "song");
        String title = null;
        while (nextInside(parser) != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("title")) {
                parser.require(XmlPullParser.START_TAG, ns, "title");
                title = parser.nextText().trim();
                parser.require(XmlPullParser.END_TAG, ns, "title");
            } else {
                skip(parser);
            }
        }
        // The title names the song in the list and in its address, so a song without one is a
        // broken list.
        if (title == null || title.isEmpty()) {
            throw new XmlPullParserException("song without a title", parser, null);
        }
        return new Entry(title);
    }

    /**
     * The next event inside an open element. A list cut off before its closing tags (a broken
     * download) ends the document there: that is an error, not the end of the loop.
     */
    private int nextInside(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("unexpected end of the song list", parser, null);
        }
        return event;
    }

    /**
     * Skips the element the parser stands on, with everything nested in it.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (nextInside(parser)) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
