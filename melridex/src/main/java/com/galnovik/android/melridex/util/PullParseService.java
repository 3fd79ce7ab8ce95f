package com.galnovik.android.melridex.util;

import android.util.Xml;

import com.galnovik.android.melridex.bean.SmsBean;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an SMS backup file: SMSS holds sms elements with an id attribute and one child element
 * per field (address, body, date, type, and read or service_center when present).
 */
public class PullParseService {

    public static List<SmsBean> getSmsBeans(InputStream in) throws Exception {
        List<SmsBean> smss = new ArrayList<SmsBean>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        SmsBean sms = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("sms".equals(name)) {
                    sms = new SmsBean();
                    sms.setId(parser.getAttributeValue(null, "id"));
                } else if (sms != null) {
                    String text = parser.nextText();
                    if ("address".equals(name)) {
                        sms.setAddress(text);
                    } else if ("body".equals(name)) {
                        sms.setBody(text);
                    } else if ("date".equals(name)) {
                        sms.setDate(text);
                    } else if ("type".equals(name)) {
                        sms.setType(text);
                    } else if ("read".equals(name)) {
                        sms.setRead(text);
                    } else if ("service_center".equals(name)) {
                        sms.setServiceCenter(text);
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "sms".equals(parser.getName())) {
                smss.add(sms);
                sms = null;
            }
        }
        return smss;
    }
}
