/*
 * Sends tracking events to a fixed HTTPS endpoint as one GET request each, on a pooled background
 * thread. The shared singleton must receive an Activity and an app id through Initialize before
 * any track call. Each call validates type and name, then builds a query string. The query holds
 * the caller's parameters plus device data, a per-install random hash kept in SharedPreferences
 * and, for install or visit events, an attribution id read from the Facebook app's content
 * provider. The returned Future yields the full request URL on success, or null when validation,
 * URL building or the network request fails.
 */
package com.solneren.android.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Nanigans {

    /**
     * Static and set by Initialize; every later event sends it as fb_app_id.
     */
    private static String FB_APP_ID = "";
    private static final double CLIENT_VERSION = 1.0;
    /**
     * Cached pool: each track call gets a reused or new thread, so concurrent requests are not
     * limited in number.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Eagerly created singleton; Instance() always returns this object, so every Initialize call
     * overwrites the same Activity and app id.
     */
    private static Nanigans sTracker = new Nanigans();

    private Activity mActivity = null;

    public static Nanigans Instance() { return sTracker; }

    /**
     * Must run before any track call: trackNanigansEvent dereferences mActivity at submit time, so
     * a null Activity throws NullPointerException on the caller's thread.
     */
    public void Initialize(String facebookID, Activity activity) {
        mActivity = activity;
        FB_APP_ID = facebookID;
    }

    /**
     * Wraps one value in a parameter named "value"; for example, value "4.99" ends up in the query
     * as value=4.99.
     */
    public Future<String> trackNanigansEventValue(String uid, String type, String name, String value) {
        return trackNanigansEvent(uid, type, name, new NanigansEventParameter("value", value));
    }

    /**
     * All work, including validation of type and name, runs inside the callable. Bad input
     * therefore yields a Future that resolves to null rather than an exception here.
     */
    public Future<String> trackNanigansEvent(String uid, String type, String name, NanigansEventParameter... eventParameter) {

        // Local class that reads uid, type, name and eventParameter from the enclosing call, and
        // mActivity and FB_APP_ID from the class when it runs.
        class RequestCallable implements Callable<String> {

            private final Context context;

            RequestCallable(Context context) {
                this.context = context;
            }

            public String call() throws Exception {

                String androidId = null;
                String imeiId = null;
                String timezone = null;

                try {
                    // On any failure the id stays null and nan_aid is left out of the query.
                    androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The device id is read only while READ_PHONE_STATE is granted; otherwise, or
                    // on any exception, nan_did is left out.
                    if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED ) {
                        imeiId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    }
                } catch (Exception e) {
                    // eat exception
                }

                try {
                    TimeZone tz = Calendar.getInstance().getTimeZone();
                    // Short standard-time name (daylight flag false), such as "PST", sent as
                    // nan_tz.
                    timezone = tz.getDisplayName(false, TimeZone.SHORT);
                } catch (Exception e) {
                    // eat exception
                }

                // use persistent hash like variable
                SharedPreferences prefs = this.context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);

                String nanHash;
                // Locking on the class keeps two concurrent first events from each generating and
                // storing a different hash. commit() writes synchronously, so the value is stored
                // before the lock is released.
                synchronized (Nanigans.class) {
                    nanHash = prefs.getString("nan_hash", null);
                    if (nanHash == null) {
                        // 32 hex characters: a random UUID with its four dashes removed.
                        nanHash = UUID.randomUUID().toString().replaceAll("-","");
                        Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("nan_hash", nanHash);
                        prefsEditor.commit();
                    }
                }

                // Checked after the hash is created, so even a rejected event leaves a stored hash
                // behind.
                if (type == null || type.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: type required");
                    return null;
                } else if (name == null || name.trim().length() == 0) {
                    System.out.println("TRACK EVENT ERROR: name required");
                    return null;
                }

                String attribution = null;

                // get attribution id
                if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
                    try {
                        Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
                        // Uses the mActivity field as it is when the task runs, not the context
                        // captured at submit time.
                        Cursor c = mActivity.getApplicationContext().getContentResolver().query(uri, new String[] { "aid" }, null, null, null);
                        // Only the first row's "aid" column is read; a null or empty cursor just
                        // logs, and the parameter is left out.
                        if (c != null && c.moveToFirst()) {
                            attribution = c.getString(c.getColumnIndex("aid"));
                            if (attribution == null || attribution.trim().length() == 0) {
                                System.out.println("TRACK EVENT : attribution is null/empty?!");
                            }
                        } else {
                            System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
                        }
                        if (c != null) {
                            c.close();
                        }
                    } catch (Exception e) {
                        System.out.println("Error getting FB attribution id!");
                        e.printStackTrace();
                    }
                }

                // setup parameters
                List<NanigansEventParameter> parameters = new ArrayList<NanigansEventParameter>((eventParameter == null ? 0 : eventParameter.length) + 6);
                boolean uniqueTracker = false;

                // copy optional parameters
                if (eventParameter != null) {
                    for (NanigansEventParameter currParam : eventParameter) {
                        // Entries with a null name or value are dropped. The first one named
                        // "unique" stops a random unique id from being generated.
                        if (currParam != null && currParam.name != null && currParam.value != null) {
                            parameters.add(currParam);
                            if (!uniqueTracker) {
                                uniqueTracker = currParam.name.equals("unique");
                            }
                        }
                    }
                }

                if (!uniqueTracker) {
                    // A fresh random id per event, in the same dashless 32-hex-character form as
                    // the hash.
                    parameters.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-","")));
                }

                if (androidId != null) {
                    parameters.add(new NanigansEventParameter("nan_aid", androidId));
                }

                if (imeiId != null) {
                    parameters.add(new NanigansEventParameter("nan_did", imeiId));
                }

                if (timezone != null) {
                    parameters.add(new NanigansEventParameter("nan_tz", timezone));
                }

                // The fixed keys come after the caller's parameters, and this list order becomes
                // the query order. A caller key such as "type" would therefore appear twice.
                parameters.add(new NanigansEventParameter("nan_os", Integer.toString(android.os.Build.VERSION.SDK_INT)));
                parameters.add(new NanigansEventParameter("nan_dt", "and"));

                parameters.add(new NanigansEventParameter("type", type));
                parameters.add(new NanigansEventParameter("fb_app_id", FB_APP_ID));

                if (attribution != null) {
                    parameters.add(new NanigansEventParameter("fb_attr_id", attribution));
                }

                if (uid != null) {
                    parameters.add(new NanigansEventParameter("user_id", uid));
                }

                parameters.add(new NanigansEventParameter("name", name));
                parameters.add(new NanigansEventParameter("nan_hash", nanHash));
                parameters.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

                InputStream inStream = null;
                ByteArrayOutputStream outStream = null;

                try {

                    StringBuilder urlString = null;
                    for (NanigansEventParameter param : parameters) {

                        // Repeats the null filter so the loop also holds for the built-in entries.
                        if (param == null || param.name == null || param.value == null) {
                            continue;
                        }

                        // add separator
                        if (urlString == null) {
                            // The first surviving parameter opens the query with "?" and later
                            // ones add "&". type, name and the other fixed entries always survive,
                            // so urlString is never null when the URL is opened.
                            urlString = new StringBuilder("https://api.nanigans.com/mobile.php?");
                        } else {
                            urlString.append("&");
                        }

                        // One value gives name=value. Several give indexed keys: ("ids", "a", "b")
                        // becomes ids[0]=a&ids[1]=b. Only values pass through URLEncoder; names
                        // are appended as given.
                        if (param.value.length == 1) {
                            // simple parameter
                            urlString.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
                        } else {
                            // array parameter
                            for (int i = 0; i < param.value.length; ++i) {
                                // add array item separator
                                if (i != 0) {
                                    urlString.append("&");
                                }
                                urlString.append(param.name).append("[").append(i).append("]=").append(URLEncoder.encode(param.value[i], "UTF-8"));
                            }
                        }
                    }

                    // The response body is read in full only to be logged; the caller receives the
                    // request URL, not the body.
                    inStream = new URL(urlString.toString()).openStream();
                    outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, read);
                    }
                    System.out.println("TRACK EVENT REQUEST " + urlString.toString() + ",RESPONSE: " + outStream.toString("UTF-8"));
                    return urlString.toString();
                } catch (Exception e) {
                    // Any failure in encoding, connecting or reading ends at the final return
                    // null.
                    e.printStackTrace();
                } finally {

                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Exception e2) {
                            // ignore
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Exception e2) {
                            // ignore
                        }
                    }
                }

                return null;
            }
        }

        // The application context is taken from mActivity here, on the calling thread, at submit
        // time.
        return executorService.submit(new RequestCallable(mActivity.getApplicationContext()));
    }

    /**
     * Inner (non-static) class, so outside code needs an instance to construct it, for example
     * Nanigans.Instance().new NanigansEventParameter("k", "v").
     */
    public class NanigansEventParameter {

        private final String name;
        /**
         * Varargs array; its length selects the simple or the indexed query form.
         */
        private final String[] value;

        public NanigansEventParameter(String name, String... value) {
            this.name = name;
            this.value = value;
        }
    }
}
