/*
 * Drives Facebook sign-up through Home. With a user set on Request, the register_facebook link
 * should load the register page with that user's details in its query, and a later
 * registration-finished link should upload the user's picture to the site. The https handler
 * installed by servePicture answers only that one picture address and fails every other https
 * request. Further tests check that nobody signed in leaves the page alone, and that a second Home
 * can still sign in after a first one is destroyed.
 */
package com.privavo.android.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.Request;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FacebookTest extends AppTest {

    /**
     * Bytes the https handler returns; static because URL accepts a handler factory only once per
     * JVM, and that one factory keeps reading this field.
     */
    private static byte[] picture;

    @Test
    public void facebookSignUpFillsTheRegisterPageAndUploadsTheProfilePhoto() throws Exception {
        SiteServer site = site();
        servePicture();
        Request.setSignedInUser(user());
        Home home = startHome();
        // The device id is whatever follows deviceid= in the app's base register URL, so the
        // expected query can end with the id of this run.
        String deviceId = app().GetUrlBuilder().getBaseRegisterAppleUrl().split("deviceid=")[1];

        assertTrue(follow(home, "http://m.privavo.com/register_facebook"));
        waitFor(() -> loadedUrl(home).contains("facebookregister=1"));
        // Values arrive percent-encoded: spaces as %20, the birthday's slashes as %2F, plus as %2B
        // and @ as %40. The city is only the part of the location name before the comma, and
        // fbEmailVerified comes from the verified property.
        assertEquals("http://m.privavo.com/register_apple?facebookregister=1&fbId=42&fbUsername=Anna%20Lee&fbGender=female"
                + "&fbCity=Bad%20Ems&fbBirthday=01%2F02%2F1990&fbEmail=anna%2Bfb%40example.com&fbEmailVerified=true&deviceid="
                + deviceId, loadedUrl(home));

        // Counting uploads first lets the test find its own entry, since the site server is shared
        // across tests.
        int before = site.uploads().size();
        follow(home, "http://m.privavo.com/S-fb/home?facebookregistrationfinished=firsttime&gid=7");

        waitFor(() -> site.uploads().size() > before);
        SiteServer.Upload upload = site.uploads().get(before);
        assertEquals("true", upload.query.get("profile"));
        assertEquals("7", upload.query.get("gid"));
        // The 200x200 source picture is expected back 640 high, so the app scales it up before
        // sending.
        assertEquals(640, BitmapFactory.decodeByteArray(upload.bytes, 0, upload.bytes.length).getHeight());
    }

    @Test
    public void withNobodySignedInTheRegisterPageStays() throws Exception {
        Request.setSignedInUser(null);
        Home home = startHome();
        String shown = loadedUrl(home);

        assertTrue(follow(home, "http://m.privavo.com/register_facebook"));
        // follow still returns true here; one idle pass lets any posted work run before the URL is
        // compared.
        waitFor(() -> true);

        assertEquals(shown, loadedUrl(home));
    }

    @Test
    public void aNewHomeSignsInAfterTheFirstIsGone() throws Exception {
        Request.setSignedInUser(user());
        // The first Home goes through setup and destroy before the Home under test is built.
        Robolectric.buildActivity(Home.class).setup().destroy();
        Home home = startHome();

        assertTrue(follow(home, "http://m.privavo.com/register_facebook"));
        waitFor(() -> loadedUrl(home).contains("facebookregister=1"));
    }

    /** Facebook's picture service, reached over https: it answers the user's picture only. */
    private static void servePicture() {
        // The picture bytes are rebuilt on every call, but the handler is installed only once,
        // while picture is still null.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (picture == null) {
            // Returning null for other protocols leaves http to the JDK's built-in handler, so the
            // app's calls to the site server still work.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.toString().equals("https://graph.facebook.com/42/picture?type=large")) {
                        throw new IOException("not served here: " + url);
                    }
                    // connect does nothing, and both getInputStream and getContent hand back a
                    // fresh stream over the same bytes.
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(picture);
                        }

                        @Override
                        public Object getContent() {
                            return getInputStream();
                        }
                    };
                }
            });
        }
        picture = out.toByteArray();
    }

    private static GraphUser user() {
        // Properties missing from this map read as null through getProperty.
        Map<String, Object> properties = Map.of("gender", "female", "email", "anna+fb@example.com", "verified", true);
        return new GraphUser() {
            public String getId() {
                return "42";
            }

            public String getName() {
                return "Anna Lee";
            }

            public String getBirthday() {
                return "01/02/1990";
            }

            public GraphPlace getLocation() {
                return name -> "name".equals(name) ? "Bad Ems, Germany" : null;
            }

            public Object getProperty(String name) {
                return properties.get(name);
            }
        };
    }
}
