/*
 * Shows a list of effect categories built from resource arrays. Tapping a category does one of
 * three things: it stops effects on the targeted bulbs, opens the featured-effects screen, or
 * opens the effects player for that category. The target comes from the host activity's intent,
 * either one bulb address (ItemType 1234) or a group's address list and id (4321). The same extras
 * are passed on to the next screen. While the view exists, the fragment stays bound to the audio
 * service, binding in onCreateView and unbinding in onDestroy.
 */
package com.beldeza.smartshine.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.AdvanceActivity;
import com.beldeza.smartshine.activities.EffectsPlayer;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.background.AudioService;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.util.Util;

import java.util.ArrayList;

public class EffectsFragment extends Fragment
{
	private static final String TAG = "EffectsFragment";
	private ArrayList<EffectType> mListEffects;
	/**
	 * Action of the broadcast that stop() sends each time effects are stopped.
	 */
	public final static String Broadcast_STOP_AUDIO = "com.beldeza.snartshine.audioservice.StopAudio";
	boolean themeSelected = false;
	private EffectsAdapter mEffectsAdapter;
	/**
	 * Subtitles are matched to categories by index, so the subtitle array needs at least as many
	 * entries as the category array. Otherwise getView fails on the extra rows.
	 */
	private ArrayList<String> subtitle = new ArrayList<>();

	private String address;
	private int itemType;
	private BeldezaBulbDevice bulbDevice;
	/**
	 * Stays -1 unless the intent names a group that carries a GroupID.
	 */
	private long groupId = -1;
	private ArrayList<String> listAddress;
	private FirebaseAnalytics analytics;
	private Bundle bundle;

	public EffectsFragment()
	{
		mListEffects = new ArrayList<EffectType>();
	}

	@BindView(R.id.fragment_effects_list_view)
	protected ListView lv_effects;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		View contentView = inflater.inflate(R.layout.fragment_effects, container, false);
		// This must run before initViews, which uses lv_effects.
		ButterKnife.bind(this, contentView);

		analytics = FirebaseAnalytics.getInstance(getActivity());

		initParameters();
		initViews();
		// The connection stores the service and sets serviceBound once it connects; onDestroy
		// undoes this bind.
		getActivity().bindService(new Intent(getActivity(), AudioService.class), audioserviceConnection, Context.BIND_AUTO_CREATE);

		return contentView;
	}

	void initParameters()
	{
		// 1234: a single bulb by address, 4321: a group of bulbs
		itemType = getActivity().getIntent().getIntExtra("ItemType", 1234);
		// Any other ItemType leaves both address and listAddress null. Every branch below that
		// tests the type then does nothing.
		if (itemType == 1234) {
			address = getActivity().getIntent().getStringExtra("Address");
		} else if (itemType == 4321) {
			listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");
			groupId = getActivity().getIntent().getLongExtra("GroupID", -1);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	void initViews()
	{

		// The adapter shares mListEffects rather than copying it. The list must be filled first,
		// and click positions then index the same list.
		prepareThemes();
		this.mEffectsAdapter = new EffectsAdapter(getActivity(), mListEffects);
		lv_effects.setAdapter(mEffectsAdapter);
		lv_effects.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Any failure in handling a tap, including a null address list in a group, is only
				// printed and the tap is dropped.
				try
				{
					themeSelected = true;
					EffectType effect = mListEffects.get(position);
					String name = effect.getName();
					playerIntent(name);

					bundle = new Bundle();
					bundle.putString("Effect_Pack", name);
					// Logs the chosen category name under the event name "Effects_tab".
					analytics.logEvent("Effects_tab", bundle);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	void playerIntent(String ThemeSelected)
	{
		// Names are compared as exact strings, so these literals must match entries of the
		// effect_category array.
		if (ThemeSelected.equals("Stop Effects")) {
			try {
				if (itemType == 1234) {
					// Only bulbs present in BeldezaApp.mapConnectedBulbs are stopped. Unknown or
					// disconnected addresses are skipped silently.
					bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
					if (null != bulbDevice) {
						// Click handlers already run on the UI thread, so runOnUiThread runs this
						// runnable at once, not later.
						getActivity().runOnUiThread(new SetEffectRunnable(bulbDevice));
					}
				} else if (itemType == 4321) {
					Log.i(TAG, "No of devices in group: " + listAddress.size());
					for (String deviceAddress : listAddress) {
						BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(deviceAddress);
						if (null != device) {
							Log.i(TAG, "Change state for: " + device.getDeviceMacAddress());
							// Each connected bulb gets its own runnable, and each runnable calls
							// stop(). For a group of three connected bulbs, the stop broadcast is
							// sent three times.
							getActivity().runOnUiThread(new SetEffectRunnable(device));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ThemeSelected.equals("Featured Effects")) {
			Intent advanceIntent = new Intent(getActivity(), AdvanceActivity.class);
			advanceIntent.putExtra("Advance Setting", AdvanceActivity.FEATURED_EFFECTS);
			advanceIntent.putExtra("DefaultActivity", 0);
			if (itemType == 1234) {
				advanceIntent.putExtra("ItemType", 1234);
				advanceIntent.putExtra("Address", address);
			} else if (itemType == 4321) {
				advanceIntent.putExtra("ItemType", 4321);
				advanceIntent.putExtra("GroupID", groupId);
				advanceIntent.putStringArrayListExtra("Addresses", listAddress);
			}
			startActivity(advanceIntent);
		} else {
			// Any other category name is passed as "Effect Type" to the player screen.
			Intent intent = new Intent(getActivity(), EffectsPlayer.class);
			intent.putExtra("Effect Type", ThemeSelected);
			if (itemType == 1234) {
				intent.putExtra("ItemType", 1234);
				intent.putExtra("Address", address);
			} else if (itemType == 4321) {
				intent.putExtra("ItemType", 4321);
				intent.putExtra("GroupID", groupId);
				intent.putStringArrayListExtra("Addresses", listAddress);
			}
			startActivity(intent);
		}
	}


	/**
	 * Builds the category list and the subtitle list from resource arrays. Both lists are cleared
	 * first so repeated calls do not add duplicates.
	 */
	void prepareThemes()
	{
		mListEffects.clear();
		subtitle.clear();
		TypedArray imgIDs = getResources().obtainTypedArray(R.array.effect_lv_category);
		String[] strThemeNames = getResources().getStringArray(R.array.effect_category);

		for (int i = 0; i < strThemeNames.length; i++)
		{
			// The icon and name share index i. If the icon array is shorter, getResourceId returns
			// the default 0 for the extra entries.
			EffectType effect = new EffectType(imgIDs.getResourceId(i, 0), strThemeNames[i]);
			mListEffects.add(effect);
		}
		imgIDs.recycle();

		String[] sub = this.getResources().getStringArray(R.array.category_sub_titles);
		Log.i(TAG, "sub length " +  sub.length);
		for(int q=0;q<sub.length;q++)
		{
			subtitle.add(sub[q]);
		}

		Log.d(TAG, "No of themes: " + mListEffects.size() + " subtitles :" + subtitle.size());
	}


	/**
	 * Asks the audio side to stop through a broadcast and clears the app-wide current effect name.
	 */
	void stop()
	{
		Intent intent = new Intent(Broadcast_STOP_AUDIO);
		getActivity().sendBroadcast(intent);
		BeldezaApp.EffectName = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unbindService(audioserviceConnection);
	}

	/**
	 * One list entry: the drawable used as the row background and the category name that also
	 * selects the action on tap.
	 */
	public class EffectType
	{
		private int mIconId;
		private String mName;


		public EffectType(int mIconId, String mName)
		{
			super();
			this.mIconId = mIconId;
			this.mName = mName;
		}

		public int getIconId()
		{
			return mIconId;
		}

		public void setIconId(int iconId)
		{
			this.mIconId = iconId;
		}

		public String getName()
		{
			return mName;
		}

		public void setName(String name)
		{
			this.mName = name;
		}
	}

	/**
	 * Fills the list rows from the shared category list and the fragment's subtitle list, reusing
	 * row views through a ViewHolder kept in each view's tag.
	 */
	class EffectsAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<EffectType> listEffects;
		private LayoutInflater inflater;
		private Typeface face;

		public EffectsAdapter(Context context, ArrayList<EffectType> listEffects)
		{
			super();
			this.context = context;
			this.listEffects = listEffects;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return listEffects.size();
		}

		@Override
		public EffectType getItem(int position)
		{
			return listEffects.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0, so callers must use the position, as the click handler does.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{

			// A new view and holder are created only when no recycled view is passed in. Reused
			// views already carry their holder in the tag.
			if (view == null)
			{
				view = inflater.inflate(R.layout.effect_main_list, parent, false);
				ViewHolder viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}

			EffectType effect = getItem(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.relativeLayout.setBackgroundResource(effect.getIconId());

			holder.tvName.setText(effect.getName());
			holder.tv_sub.setText(String.valueOf(subtitle.get(position)));
			// Every branch sets a typeface, so a recycled row never keeps the font of the category
			// it showed before. Each call loads the font from assets again.
			if(effect.getName().equals("Let's Romance"))
			{
				face = Typeface.createFromAsset(getActivity().getAssets(), "font/barber_street.ttf");
				holder.tvName.setTypeface(face);
			}
			else if (effect.getName().equals("Sleep Better"))
			{
				face = Typeface.createFromAsset(getActivity().getAssets(), "font/dacasa.ttf");
				holder.tvName.setTypeface(face);
			}
			else if (effect.getName().equals("Let's Party"))
			{
				face = Typeface.createFromAsset(getActivity().getAssets(), "font/noise_machine.ttf");
				holder.tvName.setTypeface(face);
			}
			else if (effect.getName().equals("Kids Party"))
			{
				face = Typeface.createFromAsset(getActivity().getAssets(), "font/awesome.otf");
				holder.tvName.setTypeface(face);
			}
			else
			{
				face = Typeface.createFromAsset(getActivity().getAssets(), "font/longreach.otf");
				holder.tvName.setTypeface(face);
			}
			// The type icon shows only for "Strobe Effect". It is hidden again in every other case
			// because rows are recycled.
			if(effect.getName().equals("Strobe Effect"))
			{
				holder.ivType.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ivType.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * Holds one row's views, bound by the generated binding class for this holder.
		 */
		class ViewHolder
		{
			@BindView(R.id.listview_scene_relative)
			RelativeLayout relativeLayout;
			@BindView(R.id.listview_iv_type)
			ImageView ivType;
			@BindView(R.id.listview_scene_name)
			TextView tvName;
			@BindView(R.id.listview_scene_sub)
			TextView tv_sub;

			public ViewHolder(View view)
			{
				ButterKnife.bind(this, view);
			}
		}
	}

	/**
	 * Both fields are written only by the service connection below.
	 */
	boolean serviceBound = false;
	private AudioService player;

	private ServiceConnection audioserviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes AudioService returns its LocalBinder when bound. Any other binder makes this
			// cast throw.
			AudioService.LocalBinder iBinder = (AudioService.LocalBinder) service;
			player = iBinder.getService();
			serviceBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Turns off a running effect on one bulb by sending the "No Effects" data. It then calls
	 * stop() whether or not an effect was running.
	 */
	class SetEffectRunnable implements Runnable
	{
		BeldezaBulbDevice device;

		SetEffectRunnable(BeldezaBulbDevice device)
		{
			this.device = device;
		}

		@Override
		public void run() {
			Log.i(TAG, "isEffectRunning: " + device.isEffectRunning());
			if (device.isEffectRunning()) {
				byte[] data = Util.getEffectsData("No Effects");
				device.setEffect(data,"No Effects");
			}
			stop();
		}
	}

}
