/*
 * Runs an XML pull parser over a response and forwards each start tag, text node and end tag to
 * subclass callbacks, while tracking the enclosing element names on a stack. All three public
 * parse methods feed the same private loop. Any callback can end parsing early by returning true,
 * and subclasses can use copyProperty to set fields by element name.
 */
package jp.co.zennedor.lyrimokit;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class XmlResponseParser implements ResponseParser {


    @Override
    public void parse(String responseString) throws ResponseParseError {
        this.parse(new StringReader(responseString));
    }

    @Override
    public void parse(Reader responseReader) throws ResponseParseError {
        // pull parser select
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(responseReader);
        } catch (XmlPullParserException e) {
            throw new ResponseParseError("Server Response Invalid Data.", e);
        }

        parse(parser);
    }

    @Override
    public void parse(InputStream responseStream, String charset) throws
            ResponseParseError {

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(responseStream, charset);
        } catch (XmlPullParserException e) {
            throw new ResponseParseError("Server Response Invalid Data.", e);
        }
        parse(parser);
    }

    private void parse(XmlPullParser parser) throws ResponseParseError {
        // Holds the names of the open elements. The top of the stack is the element that contains
        // the current text, and each END_TAG pops the name its START_TAG pushed.
        Stack<String> stack = new Stack<String>();

        try {
            int type = parser.next();
            for (; type != XmlPullParser.END_DOCUMENT; type = parser.next()) {

                boolean isFin = false;

                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // push returns the name it pushed, so the callback receives the element
                        // that was just opened.
                        isFin = this.onStartTag(stack.push(parser.getName()));
                        break;

                    case XmlPullParser.TEXT:
                        isFin = this.onText(stack.peek(), parser.getText());
                        break;

                    case XmlPullParser.END_TAG:
                        isFin = this.onEndTag(stack.pop());
                        break;

                }
                // A true result from any callback stops parsing before the end of the document is
                // reached.
                if (isFin) {
                    return;
                }

            }
        } catch (XmlPullParserException e) {
            throw new ResponseParseError("Server Response Invalid Data.", e);
        } catch (IOException e) {
            // I/O failures keep the underlying message instead of the fixed invalid-data text.
            throw new ResponseParseError(e.getMessage(), e);
        }
    }

    protected void copyProperty(Object object, String key, String value) {

        //リフレクションのためのメソッドセッターメソッドを準備
        String keyMethodUpper = ("set" + key.replace("-", "")).toUpperCase();
        // Only void methods that take at least one parameter and have that name are tried. The
        // first match is invoked with the string value, and the loop stops after it even if the
        // call throws.
        for (Method method : object.getClass().getMethods()) {
            if (!method.getReturnType().equals(void.class))
                continue;
            if (method.getParameterTypes() == null || method.getParameterTypes().length <= 0)
                continue;
            if (!method.getName().toUpperCase().equals(keyMethodUpper)) {
                continue;
            }
            try {
                method.invoke(object, value);
            } catch (Exception ignore) {
            }
            break;
        }
    }

    protected abstract boolean onEndTag(String poppedKey) throws ResponseParseError;

    protected abstract boolean onText(String currentKey, String text) throws ResponseParseError;

    protected abstract boolean onStartTag(String pushKey) throws ResponseParseError;


}
