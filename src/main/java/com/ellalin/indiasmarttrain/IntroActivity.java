/*
 * Copies the read-only database bundled in the app's assets into the app's database directory on a
 * background task, then opens MainActivity or shows a toast asking the user to reopen. The copy
 * runs only when the version stored in the default preferences is below
 * Constants.READ_ONLY_DB_VER. Before copying, the file whose name was last recorded is deleted.
 * After a good copy the new name and version are recorded, so later launches skip the copy. This
 * screen finishes in both outcomes.
 */
package com.ellalin.indiasmarttrain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ellalin.indiasmarttrain.common.Constants;
import com.ellalin.indiasmarttrain.common.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IntroActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		new InstallDatabase().execute();
	}


	private class InstallDatabase extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			final String READ_ONLY_DB_PATH =
					getApplicationContext().getDatabasePath(Constants.READ_ONLY_DB_NAME).getPath();

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// A missing version preference reads as 0, so a first install copies whenever the
			// bundled version is above 0.
			if (pref.getInt(Constants.PREF_DB_VER, 0) < Constants.READ_ONLY_DB_VER) {
				// Cuts the path at its last separator to get the database directory, which may not
				// exist yet on a fresh install.
				File outDir = new File(READ_ONLY_DB_PATH.substring(0, READ_ONLY_DB_PATH.lastIndexOf(File.separator)));
				outDir.mkdirs();

				String oldDbName = pref.getString(Constants.PREF_DB_NAME, null);
				if (oldDbName != null) {
					File delFile = new File(getApplicationContext().getDatabasePath(oldDbName).getPath());
					if (delFile.exists()) delFile.delete();
				}

				File outfile = new File(READ_ONLY_DB_PATH);
				// Both streams are closed on the error path too.
				try (InputStream is = getAssets().open(Constants.READ_ONLY_DB_NAME);
					 FileOutputStream fos = new FileOutputStream(outfile)) {
					// The loop reads until read returns -1 and writes only the c bytes each read
					// filled.
					int size = is.available();

					byte[] buffer = new byte[size];
					int c = is.read(buffer);
					while (c != -1) {
						fos.write(buffer, 0, c);
						c = is.read(buffer);
					}

					is.close();
					fos.close();
					// Preferences are written only after both streams close without error, so a
					// failed copy is tried again on the next launch.
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(Constants.PREF_DB_NAME, Constants.READ_ONLY_DB_NAME);
					editor.putInt(Constants.PREF_DB_VER, Constants.READ_ONLY_DB_VER);
					editor.apply();

				} catch (IOException e) {
					e.printStackTrace();
					Debug.HooLog(this.getClass(), "IOException", e);
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			if(aBoolean){
				startActivity(new Intent(IntroActivity.this,MainActivity.class));
			}
			else {
				Toast.makeText(getApplicationContext(),"re open plz",Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
