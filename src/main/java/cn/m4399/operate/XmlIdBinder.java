/*
 * Walks an XML resource and hands the parser to every XmlAttrParser that accepts the id of a start
 * tag, so those objects can read that tag's attributes. Tags without an id are passed over, and
 * inflate prints and swallows parse and IO errors.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import cn.m4399.operate.util.ResUtils;

public class XmlIdBinder {

    /**
     * Returns the resource id of the first attribute named id, or 0 when there is none or its
     * value is not a resource reference.
     */
    static int findIdAttr(XmlResourceParser parser) {
        int length = parser.getAttributeCount();
        for (int i = 0; i < length; i++) {
            if (parser.getAttributeName(i).equals("id")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }

        return 0;
    }

    private void parseXml(int idRes, XmlAttrParser... attrParsers)
            throws XmlPullParserException, IOException {
        XmlResourceParser xml = ResUtils.getResources().getXml(idRes);
        try {
        while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG) {
                int attrId = findIdAttr(xml);

                // Several parsers may read the same tag.
                if (attrId != 0) {
                    for (XmlAttrParser attrParser : attrParsers) {
                        if (attrParser.acceptsAttribute(attrId)) {
                            attrParser.readAttributes(xml);
                        }
                    }
                }
            }
            xml.next();
        }
        } finally {
            // The parser is closed even when parsing throws.
            xml.close();
        }
    }

    public void inflate(int idRes, XmlAttrParser... attrParsers) {
        try {
            parseXml(idRes, attrParsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
