/*
 * Lets the user choose a display name and one of eight avatar images, and saves both through
 * AppSettings when the done menu item is picked. onCreate reads the stored avatar index, and
 * setupViews fills the name field, the preview and the avatar grid. Grid taps change only the
 * in-memory avatarIndex, which the done item writes back; leaving through the home item discards
 * changes.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.settings.AppSettings;

public class EditProfileActivity extends BaseAdActivity {
	private AppSettings settings;

	private int avatarIndex;
	protected EditText nameInput;
	protected GridView avatarGrid;
	protected ImageView avatarView;
	private Context appContext;

	/**
	 * Maps a 1-based avatar index to its drawable; any index outside 2 to 8, including 0 or a
	 * negative value, falls back to user1.
	 */
	public static int getAvatarResource(int index) {
		switch (index) {
		case 2:
			return R.drawable.user2;
		case 3:
			return R.drawable.user3;
		case 4:
			return R.drawable.user4;
		case 5:
			return R.drawable.user5;
		case 6:
			return R.drawable.user6;
		case 7:
			return R.drawable.user7;
		case 8:
			return R.drawable.user8;

		default:
			return R.drawable.user1;
		}

	}

	private void setupViews() {

		nameInput.setText(settings.getDefaultProfileName());
		// Places the cursor after the loaded name.
		nameInput.setSelection(nameInput.getText().length());
		avatarView.setImageResource(EditProfileActivity
				.getAvatarResource(settings.getProfileId()));

		avatarGrid.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = (ImageView) LayoutInflater
						.from(appContext).inflate(R.layout.list_item_avatar, parent, false);
						
				// Grid positions start at 0 while avatar indexes start at 1, so position 0 shows
				// user1 and position 7 shows user8.
				imageView.setImageResource(getAvatarResource(position + 1));

				return imageView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				// Fixed at eight to match the drawables that getAvatarResource maps.
				return 8;
			}
		});
		avatarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the preview and avatarIndex change here; nothing is saved until the done
				// item.
				avatarIndex = position + 1;
				avatarView.setImageResource(getAvatarResource(avatarIndex));
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			} 
		}

		appContext = getApplicationContext();
		settings = AppSettings.getInstance(appContext);
		avatarIndex = settings.getProfileId();
		nameInput = findViewById(R.id.about_name);
		avatarGrid = findViewById(R.id.avatar_grid);
		avatarView = findViewById(R.id.avatar_image);
		setupViews();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_done) {
			settings.setProfileId(avatarIndex);
			// The avatar is always saved, but an empty name leaves the stored name unchanged.
			if (!TextUtils.isEmpty(nameInput.getText().toString()))
				settings.setProfileName(nameInput.getText().toString());
			finish();
			return true;
		}else if(id == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
