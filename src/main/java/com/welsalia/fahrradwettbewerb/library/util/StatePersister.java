/*
 * Stores the shared State object held by StateHolder in private SharedPreferences as one Base64
 * string of its Java serialization, and loads it back. saveState reads StateHolder, serializes the
 * state and commits it. restoreState decodes and deserializes the stored string and installs the
 * result in StateHolder, or installs a fresh State when nothing is stored. Failures from changed
 * classes, bad Base64 or unexpected stream data reset to a fresh State and at once overwrite the
 * stored copy with it. Any other failure is rethrown as a RuntimeException.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welsalia.fahrradwettbewerb.library.State;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

public class StatePersister {

	private static final Logger logger = Logger.getLogger(StatePersister.class);


	/**
	 * This is the only key written to the preferences file named after the variant app name.
	 */
	public static final String KEY_SERIALIZED_STATE = "serializedState";

	public static synchronized void saveState(Application application, String variantAppName) {
		saveState(application, variantAppName, false);
	}

	public static synchronized void saveState(Application application, String variantAppName, boolean saveEvenIfNoState) {
		logger.i("++++++++ saving state");
		SharedPreferences prefs = application.getSharedPreferences(variantAppName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Because the editor is cleared first, the commit leaves only the serialized state. If
		// serialization fails, the commit still runs and the stored state is erased.
		editor.clear();
		State state = StateHolder.getState();
		if (!saveEvenIfNoState && state != null) {
			String username = state.username;
		}
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// A null state is written as a serialized null reference, so the stored string is
			// still non-empty.
			oos.writeObject(state);

			// NO_PADDING | NO_WRAP must match the flags restoreState decodes with.
			editor.putString(KEY_SERIALIZED_STATE, Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING | Base64.NO_WRAP));

		} catch (IOException e) {
			logger.e("failed to persist the app state!", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {}
			}
		}
		// commit writes synchronously, unlike apply.
		editor.commit();
	}

	public static void restoreState(Application application, String variantAppName) {
		logger.i("restoring state ...");
		try {
			SharedPreferences prefs = application.getSharedPreferences(variantAppName, Context.MODE_PRIVATE);
			String base64EncodedString = prefs.getString(KEY_SERIALIZED_STATE, null);
			if (base64EncodedString != null) {
				byte[] serializedData = Base64.decode(base64EncodedString, Base64.NO_PADDING | Base64.NO_WRAP);
				if (serializedData != null && serializedData.length > 0) {

					ByteArrayInputStream bais = null;
					ObjectInputStream ois = null;
					try {
						bais = new ByteArrayInputStream(serializedData);
						ois = new ObjectInputStream(bais);
						Object deserializedState = ois.readObject();
						StateHolder.setState((State) deserializedState);
						return;
					} catch (IOException e) {
						logger.e("failed to deserialize the app state!", e);
						// The exception is rethrown for the outer handlers below.
						// InvalidClassException and OptionalDataException are IOException subtypes
						// and take the reset path, while other IOExceptions end in the Throwable
						// branch.
						throw e;
					} finally {
						if (ois != null) {
							try {
								ois.close();
							} catch (IOException e) {}
						}
						if (bais != null) {
							try {
								bais.close();
							} catch (IOException e) {}
						}
					}
				} else {
					// This is thrown inside the outer try, so it reaches the Throwable handler and
					// is wrapped again.
					throw new RuntimeException("got no data after base64-decoding saved data");
				}
			} else {
				logger.i("no serialized data found - creating empty state object");
				StateHolder.setState(new State());
			}
		} catch (InvalidClassException e) {
			logger.e("looks like we ran into an outdated serialVersionUID or a structural difference!", e);
			StateHolder.setState(new State());
			// Passing true overwrites the unreadable data with the fresh empty State, so the next
			// restore finds readable data instead of failing the same way.
			saveState(application, variantAppName, true);

		} catch (IllegalArgumentException e) {
			logger.e("looks like we ran into a structural difference!", e);
			StateHolder.setState(new State());
			saveState(application, variantAppName, true);

		} catch (OptionalDataException e) {
			logger.e("optional data exception occured!", e);
			StateHolder.setState(new State());
			saveState(application, variantAppName, true);

		} catch (Throwable e) {
			logger.e("Failed to restore saved state!", e);
			throw new RuntimeException("Failed to restore saved state!", e);
		}
	}


}
