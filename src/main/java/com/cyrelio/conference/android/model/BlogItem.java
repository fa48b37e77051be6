package com.cyrelio.conference.android.model;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlogItem implements Comparable<BlogItem> {

    /**
     * SimpleDateFormat is not thread-safe; these shared instances assume items are built on one
     * thread at a time.
     */
    private static final SimpleDateFormat FEED_DATE_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private static final SimpleDateFormat DISPLAY_DATE_FORMAT =
        new SimpleDateFormat("MMM d, y");

    private static final Map<Character, String> specialCharMap;

    static {
        Map<Character, String> map = new HashMap<Character, String>();
        // These are Windows-1252 code points that appear as raw chars in feed content and are
        // swapped for HTML entities before display.
        map.put((char)146, "&rsquo;"); // single right-curly quote
        map.put((char)150, "&ndash;"); // en dash
        map.put((char)151, "&mdash;"); // em dash
        map.put((char)160, "&nbsp;"); // non-breaking space
        specialCharMap = Collections.unmodifiableMap(map);
    }

    private String title;
    private String pubDate;
    private long pubTime; // 0 while the feed's date is unread
    private String creator;
    private String content;
    private String link;
    private Pattern patternCharCodes;
    private Pattern patternSpecialChars;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Strips the "LocalSearchAssn: " prefix before decoding numeric character references.
        this.title = convertUtf8(title.replace("LocalSearchAssn: ", ""));
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        try {
            // On a parse failure pubDate keeps its earlier value, null for a new item.
            Date date = FEED_DATE_FORMAT.parse(pubDate);
            this.pubDate = DISPLAY_DATE_FORMAT.format(date);
            pubTime = date.getTime();
        } catch (Exception e) {
            // Do nothing
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = convertUtf8(creator);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Wraps the body in a full HTML page with inline CSS so images scale to the view width.
        this.content = new StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
            .append("<html><head><style type=\"text/css\">body{color: #000000; font-size: 10pt}")
            .append("a:link{color: #EF8741}img{height: auto; max-width: 100%}</style></head>")
            .append("<body>").append(convertHtml(content)).append("</body></html>")
            .toString();
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = convertUtf8(link);
    }

    @Override
    public String toString() {
        return title;
    }

    private String convertUtf8(String orig) {
        if (patternCharCodes == null) {
            // The capture is parsed as decimal; other text such as "#e9;" is kept as it is.
            patternCharCodes = Pattern.compile("&?#([0-9]{2,4});");
        }
        StringBuilder sb = new StringBuilder();
        int origPos = 0;
        Matcher m = patternCharCodes.matcher(orig);
        while (m.find()) {
            sb.append(orig.substring(origPos, m.start())); // append all characters up to the start of the match
            String match = m.group(1);
            try {
                // For example "&#8217;" yields char 8217.
                int charVal = Integer.parseInt(match);
                sb.append((char)charVal);
            } catch (Exception e) {
                // Do nothing
            }
            origPos = m.end(); // capture the end position for next chunk
        }
        if (origPos < orig.length()) {
            sb.append(orig.substring(origPos));
        }
        return sb.toString();
    }

    private String convertHtml(String orig) {
        if (patternSpecialChars == null) {
            StringBuilder strPattern = new StringBuilder();
            strPattern.append("[");
            for (Character c: specialCharMap.keySet()) {
                strPattern.append(c);
            }
            strPattern.append("]");
            patternSpecialChars = Pattern.compile(strPattern.toString());
        }
        StringBuilder sb = new StringBuilder();
        int origPos = 0;
        Matcher m = patternSpecialChars.matcher(orig);
        while (m.find()) {
            sb.append(orig.substring(origPos, m.start())); // append all characters up to the start of the match
            char match = m.group().charAt(0);
            sb.append(specialCharMap.get(match));
            origPos = m.end(); // capture the end position for next chunk
        }
        if (origPos < orig.length()) {
            sb.append(orig.substring(origPos));
        }
        return sb.toString();
    }

    @Override
    public int compareTo(BlogItem other) {
        // Newest first; items whose date was unread come last.
        return (pubTime < other.pubTime) ? 1 : ((pubTime > other.pubTime) ? -1 : 0);
    }
}
