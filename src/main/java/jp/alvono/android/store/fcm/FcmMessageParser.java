/*
 * Pulls the fields of a push message out of its raw markup text into a ParsedMessage. parse() runs
 * a series of independent extraction steps: tag splits, regular expressions and a pull parser over
 * the operation section. Each step sits in its own try block, so a failing step leaves only its
 * own fields at their defaults and the later steps still run. parseOperation writes its flags into
 * the same result object that parse() is filling. The body is the input text with the link, dialog
 * and norepeat markers removed.
 */
package jp.alvono.android.store.fcm;

import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.alvono.android.store.util.Logger;

import org.xmlpull.v1.XmlPullParser;

public class FcmMessageParser {
    /**
     * Raw message text, fixed by the constructor; each parse() call builds a fresh result from it.
     */
    private String xmlContent;

    /**
     * Element names that parseOperation compares with exact, case-sensitive equals against
     * start-tag and current-tag names.
     */
    private String cmsRefreshTag = "cms_refresh";
    private String clearCacheTag = "clear_cache";
    private String informationRefreshTag = "information_refresh";
    private String secretInformationTag = "secret_information";

    public FcmMessageParser(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    public ParsedMessage parse() {
        ParsedMessage results = new ParsedMessage();

        try {
            // Splitting on the opening or closing title tag puts the first enclosed text at index
            // 1, e.g. "a<title>Hi</title>b" gives ["a","Hi","b"] and so "Hi"; with no tag, index 1
            // throws and title stays null.
            results.title = xmlContent.split("</?title>")[1];
        } catch (Exception e) {
            // do nothing
        }

        try {
            // The rclink text is read before the image block, so it takes priority over the anchor
            // link found there.
            results.url = xmlContent.split("</?rclink>")[1];
        } catch (Exception e) {
            // do nothing
        }

        try {
            // get image url and MyArtist's URL
            Pattern pt = Pattern.compile("<dt class='img'>(.+?)</dt>");
            // The non-greedy group stops at the first closing dt, and '.' does not match line
            // breaks, so the block must sit on one line to be found.
            Matcher mt = pt.matcher(xmlContent);
            if (mt.find()) {
                String tmp = mt.group(1);
                Logger.logDebug("FCMMessageParser", "imageUrl:--" + tmp);

                pt = Pattern.compile("url\\((.+?)\\)");
                mt = pt.matcher(tmp);
                if (mt.find()) {
                    results.imageUrl = mt.group(1);
                    Logger.logDebug("FCMMessageParser", "imageUrl:--" + mt.group(1));
                }

                // The anchor only fills url when the rclink step found nothing, which depends on
                // that step having run first.
                if (TextUtils.isEmpty(results.url)) {
                    pt = Pattern.compile("<a href='(.+?)'>");
                    mt = pt.matcher(tmp);
                    if (mt.find()) {
                        results.url = mt.group(1);
                        Logger.logDebug("FCMMessageParser", "MyArtistURL:--" + mt.group(1));
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            // Only the first artist entry is taken, and it must sit on one line.
            Pattern pt = Pattern.compile("<dd class='artist'>(.+?)</dd>");
            Matcher mt = pt.matcher(xmlContent);
            if (mt.find()) {
                results.artistName = mt.group(1);
                Logger.logDebug("FCMMessageParser", "artistName:--" + results.artistName);
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            // A dialog value of "off" in any letter case sets dialogOff; any other value is read
            // as an integer timeout, e.g. "30" gives 30.
            String[] subXmlContents = xmlContent.split("</?rcdialog>");
            if (subXmlContents.length > 1) {
                String tmp = subXmlContents[1];
                results.dialogOff = ("off".equalsIgnoreCase(tmp)) ? true : false;
                if (!results.dialogOff) {
                    // The reset comes before parsing, so a value such as "abc" or " 30" makes
                    // parseInt throw and leaves the timeout at 0.
                    results.dialogTimeout = 0;
                    results.dialogTimeout = Integer.parseInt(tmp);
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            // Only the exact text "<norepeat/>" counts; a variant such as "<norepeat />" leaves
            // noRepeat false.
            results.noRepeat = xmlContent.contains("<norepeat/>");
        } catch (Exception e) {
            // do nothing
        }

        try {
            // check for operation tag
            Pattern pt = Pattern.compile("</?operation>");
            Matcher mt = pt.matcher(xmlContent);
            // True when either an opening or a closing operation tag appears, even if the pair is
            // incomplete and parseOperation is then skipped.
            results.hasOperation = mt.find();

            // the operation tag is parsed separately
            int start = xmlContent.indexOf("<operation>");
            // Only the first opening and first closing tag are used; if the closing tag comes
            // first, substring throws, the catch swallows it and the operation flags stay false.
            int end = xmlContent.indexOf("</operation>");
            if (start != -1 && end != -1) {
                // do parsing
                String operationContent = xmlContent.substring(start, end + "</operation>".length());
                parseOperation(results, operationContent);
            }

        } catch (Exception e) {
            // do nothing
        }

        try {
            // The greedy ".*" removes everything from the first opening to the last closing tag on
            // the same line, but it does not reach across line breaks; title, image, artist and
            // operation markup stay in the body.
            results.body = xmlContent.replaceAll("<rclink>.*</rclink>", "");
            results.body = results.body.replaceAll("<rcdialog>.*</rcdialog>", "");
            results.body = results.body.replaceAll("<norepeat/>", "");
        } catch (Exception e) {
            // fall back to the whole content as body text
            results.body = xmlContent;
        }

        return results;
    }

    /**
     * Walks the pull-parser events. A start tag raises the flag for a known element and remembers
     * the current tag name. Text under secret_information is appended to a list that is created
     * only on first use, so the list stays null when there is none. An end tag clears the name so
     * later text is not attributed to it. A parse error stops the walk but keeps the flags already
     * set. It returns the same object it was given.
     */
    private ParsedMessage parseOperation(ParsedMessage results, final String operations) {
        Logger.logDebug("FCMMessageParser", "operation:\n" + operations);
        if (TextUtils.isEmpty(operations)) {
            return results;
        }
        try {
            StringReader reader = new StringReader(operations);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int type = parser.getEventType();
            String tagName = "";
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();

                        if (cmsRefreshTag.equals(tagName)) {
                            results.cmsRefresh = true;

                        } else if (informationRefreshTag.equals(tagName)) {
                            results.informationRefresh = true;

                        } else if (clearCacheTag.equals(tagName)) {
                            results.clearCache = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        // Each text event under the current tag adds its own list entry.
                        if (secretInformationTag.equals(tagName)) {
                            if (results.secretInformations == null) {
                                results.secretInformations = new ArrayList<String>();
                            }
                            results.secretInformations.add(text);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = "";
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            Logger.logWarningException("FCMMessageParser", e);
        }
        return results;
    }

    /**
     * Mutable holder filled field by field; any field that parse() does not reach keeps its Java
     * default of null, 0 or false.
     */
    public static class ParsedMessage {
        public String body;
        public String url;
        public String summary;
        public String artistName;
        public String title;
        public String imageUrl;
        public int dialogTimeout;
        public boolean dialogOff;
        public boolean noRepeat;

        // operation related fields
        public boolean hasOperation;
        public boolean cmsRefresh;
        public boolean informationRefresh;
        public ArrayList<String> secretInformations;
        public boolean clearCache;
    }
}
