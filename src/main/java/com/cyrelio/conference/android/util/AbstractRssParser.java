/*
 * Base for SAX handlers that download a feed from a URL and pass each parsed item to registered
 * listeners. parse opens the URL stream and runs a SAX parser with this object as the handler.
 * Subclasses implement startElement and endElement, read the character data collected in text, and
 * call fireItemListeners for each finished item. The text buffer is shared by all elements and is
 * never cleared here, so a subclass must reset it itself.
 */
package com.cyrelio.conference.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractRssParser<T> extends DefaultHandler {

    public interface IRssItemListener<T> {
        void onItemAvailable(T item);
    }

    protected String urlString;
    protected List<IRssItemListener<T>> itemListeners;
    protected StringBuilder text;

    public AbstractRssParser(String url) {
        this.urlString = url;
        text = new StringBuilder();
        itemListeners = new ArrayList<IRssItemListener<T>>();
    }

    public void addItemListener(IRssItemListener<T> listener) {
        itemListeners.add(listener);
    }

    protected void fireItemListeners(T item) {
        for (IRssItemListener<T> listener: itemListeners) {
            listener.onItemAvailable(item);
        }
    }

    /**
     * Only an IOException reaches the caller, and it is rethrown after the stream is closed.
     * Parser setup and SAX errors are swallowed, so parse returns normally and any items already
     * delivered stay delivered.
     */
    public void parse() throws Exception {
        InputStream urlInputStream = null;
        Exception exception = null;
        try {
            URL url = new URL(urlString);
            urlInputStream = url.openConnection().getInputStream();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            if (spf != null) {
                try {
                    // Disabling external entities stops the parser from loading entity content the
                    // feed points to. A parser that rejects these features still goes on to parse.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // Parser does not support these features
                }
                SAXParser sp = spf.newSAXParser();
                sp.parse(urlInputStream, this);
            }
        } catch (IOException e) {
            exception = e;
        } catch (Exception e) {
            // Do nothing
        } finally {
            if (urlInputStream != null) {
                try {
                    urlInputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Returns the trimmed buffer without clearing it.
     */
    protected String consumeCurrentTagText() {
        return text.toString().trim();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended rather
        // than assigned.
        text.append(ch, start, length);
    }

    @Override
    public abstract void endElement(String namespaceURI, String localName, String qName);

    @Override
    public abstract void startElement(String namespaceURI, String localName,
        String qName, Attributes attributes);
}
