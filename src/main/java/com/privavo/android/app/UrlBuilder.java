/*
 * Builds request URL strings for server endpoints from a base URL, a device id and an optional
 * session id. Most methods start from getBaseSessionUrl, so the session id must be set through
 * SetSessionId before it can appear in their URLs. The register methods use baseUrl directly. Path
 * segments are appended straight after baseUrl, so it needs a trailing slash. Most values are
 * inserted as given; only the Facebook fields, the registration token and hash, and the payment
 * data are encoded.
 */
package com.privavo.android.app;

import android.net.Uri;

import com.privavo.android.app.facebook.FacebookUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder
{
    private static final String UTF_8 = "UTF-8";
    private final String baseUrl;
    private final String deviceId;
    /**
     * An empty string means there is no session. SetSessionId maps null to empty, so this field is
     * never null.
     */
    private String sessionId = "";

    public UrlBuilder(String baseUrl, String deviceId)
    {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
    }

    public String getBaseSessionUrl()
    {
        // Example: base "base/" with session "abc" gives "base/abc/"; with no session it gives
        // "base/".
        return sessionId.equals("") ? baseUrl : String.format("%s%s/", baseUrl, sessionId);
    }

    public void SetSessionId(String sessionId)
    {
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    public String GetSessionId()
    {
        return sessionId;
    }

    public String getBaseRegisterAppleUrl()
    {
        return String.format("%sregister_apple?deviceid=%s", baseUrl, deviceId);
    }

    private String getSeparator(String url)
    {
        // Picks "&" once the URL already has a query. For example, "x?a=1" gives
        // "x?a=1&deviceid=D", while "x" gives "x?deviceid=D".
        return url.contains("?") ? "&" : "?";
    }

    public String getRegisterCompleteUrl(String url)
    {
        return String.format("%s%sdeviceid=%s", url, getSeparator(url), deviceId);
    }

    public String getProfileUrl()
    {
        return String.format("%sprofile", getBaseSessionUrl());
    }

    public String getLocationUrl(double latitude, double longitude)
    {
        String gps = "nogps=error";

        // A zero in either coordinate counts as missing, so the server is sent nogps=error instead
        // of a position.
        if (latitude != 0 && longitude != 0)
            gps = "lat=" + latitude + "&lng=" + longitude;

        return String.format("%sgetlocation?%s", getBaseSessionUrl(), gps);
    }

    public String getSentMessageUrl(String extras)
    {
        return String.format("%smessages?p=0&msend=%s", getBaseSessionUrl(), extras);
    }

    public String getUploadReplyUrl(String msgReplyId, String sendTo)
    {
        return String.format("%sexternalupload?picmessage=1&amp;msgreply=%s&amp;sendTo=%s", getBaseSessionUrl(), msgReplyId, sendTo);
    }

    public String getUploadNormalUrl(int galleryId)
    {
        // Uses "?" because this path has no query yet. A gallery id of zero or below omits the
        // parameter.
        String gallery = galleryId > 0 ? "?gid=" + galleryId : "";
        return String.format("%sexternalupload%s", getBaseSessionUrl(), gallery);
    }

    public String getUploadProfileUrl(int galleryId)
    {
        // Uses "&" because profile=true already opened the query.
        String gallery = galleryId > 0 ? "&gid=" + galleryId : "";
        return String.format("%sexternalupload?profile=true%s", getBaseSessionUrl(), gallery);
    }

    public String GetHashKeyUrl()
    {
        return String.format("%sapi.ashx?action=get-hash", getBaseSessionUrl());
    }

    /**
     * Built on baseUrl without the session segment. Field values are URL encoded.
     */
    public String getFacebookRegisterUrl(FacebookUser facebookUser)
    {
        return String.format("%sregister_apple?facebookregister=1&fbId=%s&fbUsername=%s&fbGender=%s&fbCity=%s&fbBirthday=%s&fbEmail=%s&fbEmailVerified=%s&deviceid=%s",
                baseUrl,
                Uri.encode(facebookUser.getId()),
                Uri.encode(facebookUser.getUserName()),
                Uri.encode(facebookUser.getGender()),
                Uri.encode(facebookUser.getCity()),
                Uri.encode(facebookUser.getBirthday()),
                Uri.encode(facebookUser.getEmail()),
                Uri.encode(facebookUser.getIsEmailVerified()),
                deviceId);
    }

    public String getGiftUrl()
    {
        return String.format("%sgifts/0/0", getBaseSessionUrl());
    }

    public String getGuestbookUrl()
    {
        return String.format("%sguestbook_edit", getBaseSessionUrl());
    }

    public String getInvitationUrl()
    {
        return String.format("%sinvitations_outstanding", getBaseSessionUrl());
    }

    public String getMessageUrl(int userId, int messageId)
    {
        // The messagep parameter is left empty.
        return String.format("%smessages?pb=1&uid=%d&mid=%d&messagep=", getBaseSessionUrl(),
                userId,
                messageId);
    }

    public String getPicCommentUrl(int userId, int messageId)
    {
        // The message id comes before the user id in the path.
        return String.format("%sphoto_detail/%d/%d/0", getBaseSessionUrl(),
                messageId,
                userId);
    }

    public String getWinkUrl(int userId, int messageId, int levelId)
    {
        String args = "?new=0";
        // All three ids must be positive; if any one is not, the URL falls back to "?new=0".
        if (userId > 0 && messageId > 0 && levelId > 0)
        {
            args = "?pb=1&uid=" + userId + "&l=" + levelId + "&mid=" + messageId;
        }

        return String.format("%swinks%s", getBaseSessionUrl(), args);
    }

    public String getProfileUrl(String userName, int userId)
    {
        return String.format("%sprofile/%s/%d", getBaseSessionUrl(),
                userName,
                userId);
    }

    public String getExternalConnectUrl(String regId, String appVersion, String language, String osName, int osVersion, String store)
    {
        // The device id fills both iphoneid and hashediphoneid, and osVersion is printed as a
        // number through %s. appMarket is added only for a non-null, non-empty store. None of
        // these values are encoded.
        return String.format("%sexternaliconnect?itoken=%s&iphoneid=%s&hashediphoneid=%s"
                        + "&appVersion=%s&locale=%s&os=%s&osversion=%s%s",
                getBaseSessionUrl(),
                regId,
                deviceId,
                deviceId,
                appVersion,
                language,
                osName,
                osVersion,
                store != null && store.length() != 0 ? "&appMarket=" + store : "");
    }

    public String getGcmRegisterUrl(String regId, String hash)
    {
        try
        {
            // UTF-8 is a charset every Java platform must support. If encoding did throw, the
            // error is logged and the unencoded values are used.
            regId = URLEncoder.encode(regId, UTF_8);
            hash = URLEncoder.encode(hash, UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.Error("FAL_URL", e);
        }

        return String.format("%sexternaliconnect?a=register-itoken&itoken=%s&hash=%s", getBaseSessionUrl(),
                regId,
                hash);
    }

    public String getGcmUnregisterUrl(String hash)
    {
        try
        {
            // If encoding throws, the hash goes into the URL unencoded after logging.
            hash = URLEncoder.encode(hash, UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.Error("FAL_URL", e);
        }

        return String.format("%sexternaliconnect?a=unregister-itoken&hash=%s", getBaseSessionUrl(),
                hash);
    }

    public String getPaymentResultUrl(String orderId, String responseCode, String token, String signature, String data)
    {
        try
        {
            // Only data is encoded. The other values are inserted as given, and providerId is
            // fixed at 4.
            data = URLEncoder.encode(data, UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.Error("FAL_URL", e);
        }

        return String.format("%smy_fp?result=%s&providerId=4&token=%s&oid=%s&signature=%s&data=%s", getBaseSessionUrl(),
                responseCode,
                token,
                orderId,
                signature,
                data);
    }

    public String getGooglePlayBillingUrl(String url)
    {
        // Appends ppid=4 with "?" or "&", depending on whether the URL already has a query.
        return String.format("%s%sppid=4", url, getSeparator(url));
    }

    public String GetHomeUrl()
    {
        return String.format("%shome", getBaseSessionUrl());
    }
}
