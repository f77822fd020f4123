/*
 * Wraps an audio-jack key device behind calls that must come in order: loadLib, then init, then
 * moduelStart before device work, and moduelFinish and release at the end. init registers one
 * headset-plug receiver held in a static field, so it is shared by every instance and only the
 * first init registers it. When the jack reports a plug or unplug, the receiver closes and resets
 * the device on unplug and then tells every registered listener. getSerialNo needs a successful
 * init, which checkEnv enforces.
 */
package com.ft.key.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cfca.mobile.keydevice.AudioToken;

import com.ft.debug.D;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;

import ft.mobile.bank.utils.FTOneKeyTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioKeyApi {
	private static boolean LOG_AUDIO_COMM;

	/**
	 * Static, so a second AudioKeyApi reuses the receiver the first one registered, and release on
	 * any instance unregisters it for all.
	 */
	private static BroadcastReceiver receiver;
	private Context mContext;
	private Context mAppContext;
	private List<HeadsetPlugListener> mListeners;
	public static boolean isLibLoaded = false;

	// Set to true once init() succeeds.
	private boolean isInitialized = false;
	private boolean isSessionOpen = false;

	public AudioKeyApi(Context context) {
		mContext = context;
		mAppContext = context.getApplicationContext();
		mListeners = new ArrayList<AudioKeyApi.HeadsetPlugListener>();
		// Turns off the SDK's toasts for every user of that class, not just this instance.
		drarivia.key.audio.sdk.AudioKeyDevice.ENABLE_TOAST = false;
	}

	/**
	 * Guards device calls that need init to have returned 0; release clears the flag again.
	 */
	private void checkEnv() {
		if (!isInitialized) {
			throw new RuntimeException("Api is not initialized.");
		}
	}

	private static void log(String msg) {
		D.d(LOG_AUDIO_COMM, "AudioKeyApi", msg);
	}

	/**
	 * Null and already-added listeners are ignored, so each listener is notified once per event.
	 */
	public void addHeadsetPlugListener(HeadsetPlugListener listener) {
		if (listener != null) {
			if (!mListeners.contains(listener)) {
				log("addHeadsetPlugListener()");
				mListeners.add(listener);
			}
		}
	}

	public void cancel() {
		drarivia.key.audio.sdk.AudioKeyDevice.closeDevice();
	}

	public void deleteHeadsetPlugListener(HeadsetPlugListener listener) {
		log("deleteHeadsetPlugListener()");
		mListeners.remove(listener);
	}

	public String getSerialNo(int slot, int timeout)
			throws AudioKeyExcep {
		checkEnv();
		// The native call fills up to 64 bytes and writes the used length into InitLen[0]; only
		// that many bytes are converted to hex.
		byte[] bCardSerialNo = new byte[64];
		int[] InitLen = new int[1];
		int rv = KeyDeviceWrapper.GetDeviceSerial(slot, bCardSerialNo, InitLen,
				timeout);
		// Any non-zero return code is passed to the caller inside AudioKeyExcep.
		if (rv != 0) {
			throw new AudioKeyExcep(rv);
		}
		
		return FTOneKeyTools.Bytes2HexString(bCardSerialNo, InitLen[0]);
	}

	public int init() throws AudioKeyExcep {
		log("init() -- enter");
		// The receiver is registered even when Initialize fails, but isInitialized only becomes
		// true on a 0 result.
		int rv = KeyDeviceWrapper.Initialize();
		
		// unplug / plug listener
		if (receiver == null) {
			log("init() -- registerReceiver");
			BroadcastReceiver br = new HeadsetPlugBR(this);
			receiver = br;
			// Registered on the application context so the registration does not depend on the
			// lifetime of the Context passed in.
			IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
			mAppContext.registerReceiver(br, filter);
		}
		
		if (rv == 0) {
			isInitialized = true;
		}
		return rv;
	}

	public void loadLib() {
		// isLibLoaded is static, so once any instance loads the library later calls skip loading.
		if (!isLibLoaded) {
			File libPath = mContext.getDir("ftlib", Context.MODE_PRIVATE);
			String fullName = libPath.getAbsolutePath();
			
			try {
				// The test flag picks a bundled library by name; otherwise the .so is loaded from
				// the app's private "ftlib" directory.
				if (AudioToken.TEST_AS_LOCAL_APP) {
					System.loadLibrary("audiopass_api");
				} else {
					System.load(fullName + File.separator + "libAudioKeyApi.so");
				}
				

				isLibLoaded = true;
			} catch (Exception | UnsatisfiedLinkError e) {
				isLibLoaded = false;
				e.printStackTrace();
				System.out.println("libraries file could not found!");
			}
		}
	}

	public void moduelFinish() {
		KeyDeviceWrapper.ModuelFinish();
		isSessionOpen = false;
		drarivia.key.audio.sdk.AudioKeyDevice.closeDevice();
	}

	public void moduelStart() throws AudioKeyExcep {
		KeyDeviceWrapper.ModuelStart();
		drarivia.key.audio.sdk.AudioKeyDevice.openDevice(mAppContext);
		isSessionOpen = true;
	}

	public void release() {
		log("release() - enter");
		BroadcastReceiver br;
		if ((br = receiver) != null) {
			mAppContext.unregisterReceiver(br);
			receiver = null;
		}

		isInitialized = false;
	}

	public void reset() {
		KeyDeviceWrapper.Reset();
	}

	public static interface HeadsetPlugListener {
		public void onPluged();
		public void onUnpluged();
	}

	private static class HeadsetPlugBR extends BroadcastReceiver {
		private AudioKeyApi api;

		public HeadsetPlugBR(AudioKeyApi api) {
			this.api = api;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			log("BroadcastReceiver.onReceive() - enter");
			if (api == null) {
				return;
			}
			
			// Broadcasts without a "state" extra are ignored, as are states other than 0 and 1.
			if (intent.hasExtra("state")) {
				int state = intent.getIntExtra("state", 0);
				if (state == 0) {
					log("BroadcastReceiver.onReceive() - key out");
					// unplug
					api.cancel();
					api.reset();
					
					log("mListeners.size() = " + api.mListeners.size());
					for (HeadsetPlugListener l : api.mListeners) {
						l.onUnpluged();
					}
				} else if (state == 1) {
					log("BroadcastReceiver.onReceive() - key in");
					// plug
					log("mListeners.size() = " + api.mListeners.size());
					for (HeadsetPlugListener l : api.mListeners) {
						l.onPluged();
					}
				}
			}
		}
	}
}
