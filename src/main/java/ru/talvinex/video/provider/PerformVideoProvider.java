/*
 * Builds a playable stream link for an event by requesting a signed address from a partner
 * streaming service and reading a URL out of its XML reply. buildUrl picks a user id from the
 * account number, or else from a hash of the login, and getPerformKey signs the request with it.
 * The raw reply then goes to getUrlFromResponse, which returns the stream address of the first
 * matching format, or null. That value, or null when the request itself fails, is handed to the
 * listener.
 */
package ru.talvinex.video.provider;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.talvinex.LSAppHelper;
import ru.talvinex.api.Api;
import ru.talvinex.api.callback.RawStringCallback;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserAccount;
import ru.talvinex.video.LSVideoProvider;

public class PerformVideoProvider implements LSVideoProvider {

    /**
     * Partner id and secret. Both feed getPerformKey, and the id is also sent in the query.
     */
    private static final String PARTNER_ID = "YOUR_PARTNER_ID";
    private static final String PARTNER_NAME = "Mobile Partner";
    private static final String PARTNER_KEY = "YOUR_PARTNER_KEY";
    /**
     * User id used when no login is stored.
     */
    private static final String USERID = "user";

    private static final String PERFORM_BASE_URL = "http://www.mobile.partner.streaming.example/streaming/wab/multiformat/index.html?";
    /**
     * Positional format: partner id, event id, user id, then the key, which is already
     * URL-encoded.
     */
    private static final String PERFORM_STREAM_URL = "partnerId=%1$s&eventId=%2$s&userId=%3$s&key=%4$s";

    @Override
    public void buildUrl(String aExtId, final OnBuildUrlListener aCallback) {
        // A non-empty account number wins; otherwise getUserId derives an id from the stored
        // login.
        LSUserAccount user = LSUser.getInstance().getUserAccount();
        String userId;
        if (user != null && !TextUtils.isEmpty(user.getAccountNumber())) {
            userId = user.getAccountNumber();
        } else {
            userId = getUserId();
        }
        String key = getPerformKey(aExtId, userId);
        String params = String.format(PERFORM_STREAM_URL, PARTNER_ID, aExtId, userId, key);
        String address = PERFORM_BASE_URL + params;

        // Both outcomes reach the same listener: null for a network error, and for a successful
        // reply whatever getUrlFromResponse finds, which may also be null.
        Api.getInstance().requestRawString(address, null, new RawStringCallback() {
            @Override
            public void onError(VolleyError aError) {
                if (aCallback != null) {
                    aCallback.onBuildUrl(null);
                }
            }

            @Override
            public void onComplete(String aResponse) {
                if (aCallback != null) {
                    Log.d("PerformVideoProvider", aResponse);
                    aCallback.onBuildUrl(getUrlFromResponse(aResponse));
                }
            }
        });
    }

    private static String getPerformKey(String aEventID, String aUserId) {
        // The yyyyMMddHHmm pattern gives twelve digits, from year down to minute, in London time,
        // so the key changes once per minute.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("Europe/London"));

        String timeStamp = df.format(new Date());

        // The event id is followed directly by the partner key with no separator, unlike the other
        // parts, which are joined by underscores.
        String key = timeStamp + "_" + PARTNER_ID + "_" + aUserId + "_" + aEventID + PARTNER_KEY;

        String completedKey = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(key.getBytes());
            byte[] byteData = messageDigest.digest();
            // The digest is Base64-encoded without line breaks and then URL-encoded, so characters
            // such as + and / survive in the query string.
            completedKey = URLEncoder.encode(new String(Base64.encode(byteData, Base64.NO_WRAP), "UTF-8"), "UTF-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // On failure the method returns an empty string, and the URL is still requested with
            // an empty key.
            e.printStackTrace();
        }

        return completedKey;
    }

    @Nullable
    private static String getUrlFromResponse(String aResponse) {
        // Stays null unless a selected format yields a link. Parse or read errors are swallowed,
        // and result is returned as it stood when the error occurred.
        String result = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations blocks entity expansion in the reply; a parser that
            // lacks the feature carries on without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignore) {
            // parser does not support this feature
        }
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(aResponse));
            Document document = builder.parse(inputSource);
            Element rootElement = document.getDocumentElement();
            NodeList formats = rootElement.getElementsByTagName("mediaFormat");
            if (formats != null && formats.getLength() > 0) {
                // Each mediaFormat is scanned in full. A playerAlias equal to iPhonewab marks it
                // as selected, and any streamLaunchCode CDATA found is kept in result, with a
                // later stream overwriting an earlier one within the same format.
                for (int formatIndex = 0; formatIndex < formats.getLength(); formatIndex++) {
                    Node formatNode = formats.item(formatIndex);
                    boolean isSelect = false;
                    NodeList formatChildNodes = formatNode.getChildNodes();
                    for (int formatChildIndex = 0; formatChildIndex < formatChildNodes.getLength(); formatChildIndex++) {
                        Node formatChildNode = formatChildNodes.item(formatChildIndex);
                        switch (formatChildNode.getNodeName()) {
                            case "playerAlias":
                                String player = formatChildNode.getChildNodes().item(0).getNodeValue();
                                if ("iPhonewab".equals(player)) {
                                    isSelect = true;
                                }
                                break;
                            case "stream":
                                NodeList streamChildNodes = formatChildNode.getChildNodes();
                                for (int streamChildIndex = 0; streamChildIndex < streamChildNodes.getLength(); streamChildIndex++) {
                                    Node streamChildNode = streamChildNodes.item(streamChildIndex);
                                    if ("streamLaunchCode".equals(streamChildNode.getNodeName())) {
                                        // Приходит -> <streamLaunchCode><![CDATA[http://link.to.stream]]></streamLaunchCode>
                                        // Ищу CDATA
                                        NodeList streamLaunchChildNodes = streamChildNode.getChildNodes();
                                        for (int streamLaunchIndex = 0; streamLaunchIndex < streamLaunchChildNodes.getLength(); streamLaunchIndex++) {
                                            Node streamLaunchNode = streamLaunchChildNodes.item(streamLaunchIndex);
                                            // Only a CDATA child counts; a plain text node inside
                                            // streamLaunchCode is ignored and leaves result
                                            // unchanged.
                                            if (streamLaunchNode instanceof CDATASection) {
                                                result = streamLaunchNode.getNodeValue();
                                                break;
                                            }
                                        }
                                        // Stops at the first streamLaunchCode in this stream
                                        // element.
                                        break;
                                    }
                                }
                                break;
                        }
                    }

                    // The first selected format ends the search with its link, or with null if it
                    // had none. A format that is not selected clears result, so its link cannot
                    // leak into the return value.
                    if (isSelect) {
                        break;
                    } else {
                        result = null;
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException ignore) {
        }

        return result;
    }

    private static String getUserId() {
        String accId = LSAppHelper.getLogin();
        if (!TextUtils.isEmpty(accId)) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(accId.getBytes());
                // Signum 1 makes BigInteger treat the digest as unsigned, and toString(16) drops
                // leading zeros, so the hex id can be shorter than 32 characters.
                return new BigInteger(1, messageDigest.digest()).toString(16);
            } catch (NoSuchAlgorithmException ignore) {
                // Without MD5 the id is the login up to any @, plus 1111; for example, name@host
                // gives name1111.
                accId = accId.contains("@") ? accId.substring(0, accId.indexOf("@")) : accId;
                return accId + "1111";
            }
        }
        // Reached only for an empty or null login.
        return USERID;
    }
}
