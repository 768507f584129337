// Stand-in for the native engine (library "pdandroid") under Robolectric: a shadow of PDNativeMethods
// whose natives record every call the Java side makes into the engine (and log it, one line each) and
// answer the parameter queries from stubs/data/standins/engine.properties.
package com.solneren.host;

import android.util.Log;

import com.solneren.android.core.PDNativeMethods;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDNativeMethods.class)
public class ShadowPDNativeMethods {
	/** The engine's parameters; a test may change them before the code under test asks. */
	public static final Properties params = new Properties();
	/** Every call into the engine, in order: the native's name followed by its arguments. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	/**
	 * Clears the record and reloads the parameters from the resource, so any change a test makes
	 * to params lasts only until the next reset.
	 */
	public static void reset() {
		calls.clear();
		params.clear();
		try (InputStream in = ShadowPDNativeMethods.class.getClassLoader().getResourceAsStream("standins/engine.properties")) {
			params.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The calls of one native, oldest first; each entry holds the arguments. */
	public static List<Object[]> calls(String name) {
		List<Object[]> r = new ArrayList<Object[]>();
		synchronized (calls) {
			for (Object[] c : calls) {
				if (c[0].equals(name)) {
					r.add(Arrays.copyOfRange(c, 1, c.length));
				}
			}
		}
		return r;
	}

	/** The arguments of the newest call of one native, or null when it was not called. */
	public static Object[] last(String name) {
		List<Object[]> r = calls(name);
		return r.isEmpty() ? null : r.get(r.size() - 1);
	}

	private static void record(String name, Object... args) {
		Object[] c = new Object[args.length + 1];
		c[0] = name;
		System.arraycopy(args, 0, c, 1, args.length);
		calls.add(c);
		Log.i("Engine", name + Arrays.toString(args));
	}

	/**
	 * A missing or empty parameter gives 0. Any other value is trimmed and must parse as an int,
	 * or parseInt throws NumberFormatException.
	 */
	private static int intParam(String key) {
		String v = params.getProperty(key);
		return (v == null || v.isEmpty()) ? 0 : Integer.parseInt(v.trim());
	}

	/**
	 * Each void native only records its name and arguments and keeps no other state, so no call
	 * here changes what a later query returns.
	 */
	@Implementation protected void nativeInit() { record("nativeInit"); }
	@Implementation protected void nativeReInit() { record("nativeReInit"); }
	@Implementation protected void nativeRender() { record("nativeRender"); }
	@Implementation protected void nativeResize(int w, int h) { record("nativeResize", w, h); }
	@Implementation protected void JNISetPointer(int id, int mode, float x, float y) { record("JNISetPointer", id, mode, x, y); }
	@Implementation protected void JNIkeyboardHeight(int h) { record("JNIkeyboardHeight", h); }
	@Implementation protected void JNIInputEvent(int code, float x, float y) { record("JNIInputEvent", code, x, y); }
	@Implementation protected void keyboardReturn() { record("keyboardReturn"); }
	@Implementation protected void keyboardResult(String s) { record("keyboardResult", s); }
	@Implementation protected void JNISaveFileName(String name) { record("JNISaveFileName", name); }
	@Implementation protected void JNIStoreImageData(byte[] data, int w, int h) { record("JNIStoreImageData", data, w, h); }
	@Implementation protected void JNISaveDirs(int version, String s1, String s2, String s3) { record("JNISaveDirs", version, s1, s2, s3); }
	@Implementation protected void JNIFileOpenAssetCallback(FileDescriptor fd, int offset, int size) { record("JNIFileOpenAssetCallback", fd, offset, size); }
	@Implementation protected void nativeOnStart() { record("nativeOnStart"); }
	@Implementation protected void nativeOnStop() { record("nativeOnStop"); }
	@Implementation protected void nativeOnRestart() { record("nativeOnRestart"); }
	@Implementation protected void nativeOnCreate() { record("nativeOnCreate"); }
	@Implementation protected void nativeOnDestroy(int initPressed) { record("nativeOnDestroy", initPressed); }
	@Implementation protected void nativeOnResume() { record("nativeOnResume"); }
	@Implementation protected void nativeOnPause() { record("nativeOnPause"); }
	@Implementation protected void JNIConfigurationChanged(int mcc, int mnc, int orientation) { record("JNIConfigurationChanged", mcc, mnc, orientation); }
	@Implementation protected void SetPushID(String id) { record("SetPushID", id); }
	@Implementation protected void JNIPressBackButton() { record("JNIPressBackButton"); }
	@Implementation protected void WebViewZoomTrigger(int mode, int scale) { record("WebViewZoomTrigger", mode, scale); }
	@Implementation protected void ANDSetMTouched() { record("ANDSetMTouched"); }
	@Implementation protected void messageBoxResult(int result) { record("messageBoxResult", result); }
	@Implementation protected void ChatLoggedIn() { record("ChatLoggedIn"); }
	@Implementation protected void ChatNotLoggedIn() { record("ChatNotLoggedIn"); }
	@Implementation protected void ChatReceivedMessage(String room, String msg, String uid, int time) { record("ChatReceivedMessage", room, msg, uid, time); }
	@Implementation protected void ChatJoinedRoom(String room) { record("ChatJoinedRoom", room); }
	@Implementation protected void ChatReceivedAllowedUserList(String room, int count, String list) { record("ChatReceivedAllowedUserList", room, count, list); }

	/**
	 * A key absent from params gives null here, not an empty string.
	 */
	@Implementation
	protected String getPARAMString(String key) {
		record("getPARAMString", key);
		return params.getProperty(key);
	}

	@Implementation
	protected int getPARAMInt(String key) {
		record("getPARAMInt", key);
		return intParam(key);
	}

	@Implementation
	protected int USEOGL2() {
		record("USEOGL2");
		return intParam("USEOGL2");
	}

	@Implementation
	protected int getKeyboardExitOnReturn() {
		record("getKeyboardExitOnReturn");
		return intParam("KEYBOARD_EXIT_ON_RETURN");
	}

	@Implementation
	protected int getPARAMLONGPAUSE() {
		record("getPARAMLONGPAUSE");
		return intParam("LONGPAUSE");
	}

	@Implementation
	protected String getIabPublicKey() {
		record("getIabPublicKey");
		return params.getProperty("IAB_PUBLIC_KEY");
	}

	@Implementation
	protected String getIabTestPurchased() {
		record("getIabTestPurchased");
		return params.getProperty("IAB_TEST_PURCHASED");
	}
}
