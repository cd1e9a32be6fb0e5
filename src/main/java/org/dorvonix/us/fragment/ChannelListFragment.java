/*
 * Shows the playlist's channels as an expandable list of groups, loads the playlist over HTTP and,
 * when an EPG address is set, adds each channel's current programme. onAfterViews takes one of
 * three paths: a one-time question about the TV interface, the first-run settings, or the normal
 * path that builds the playlist service, starts a refresh and sets up the click listeners. refresh
 * downloads the playlist, splits it into lines and parses them into mGroups, which backs the
 * adapter, then fetches now-playing JSON and merges it in. Each EPG reply schedules refresh(true)
 * one minute later, so updates repeat in a chain that onStop cancels and onResume restarts.
 */
package org.dorvonix.us.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.idunnololz.widgets.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.dorvonix.us.IncorrectPlaylistFormatException;
import org.dorvonix.us.OTTPApp;
import org.dorvonix.us.OTTPApp_;
import org.dorvonix.us.OTTPPrefs_;
import org.dorvonix.us.R;
import org.dorvonix.us.activity.MainActivity;
import org.dorvonix.us.activity.StartActivity_;
import org.dorvonix.us.adapter.ChannelListAdapter;
import org.dorvonix.us.listener.ChannelSelectorCallback;
import org.dorvonix.us.listener.CustomActionbarCallback;
import org.dorvonix.us.model.Channel;
import org.dorvonix.us.model.ChannelGroup;
import org.dorvonix.us.service.OTTPService;
import org.dorvonix.us.service.converter.StringConverter;
import org.dorvonix.us.utils.Utils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EFragment(R.layout.fr_list)
public class ChannelListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private ExpandableListView.OnGroupClickListener mOnGroupClickListener;
	private ExpandableListView.OnChildClickListener mOnChildClickListener;


	/**
	 * Holds the one pending delayed refresh; each EPG reply shuts down the old executor and future
	 * and creates new ones, so only one task is queued at a time.
	 */
	private ScheduledExecutorService mScheduledExecutorService;
	private ScheduledFuture<?> mScheduledFuture;
	
	/**
	 * Row last highlighted on tablets; updateSelectedView gives it the light background again when
	 * another row is picked.
	 */
	private View mSelectedView;
	/**
	 * Part of the playlist URL after the host and its slash, passed to getPlaylist, while the
	 * endpoint gets scheme plus host.
	 */
	private String mPath;

	/**
	 * Rebuilt from the current playlist preference on every refresh that is not scheduled, so an
	 * edited URL takes effect on the next pull-to-refresh.
	 */
	private OTTPService mService;
	private OTTPService mServiceEPG;

	@ViewById(R.id.lv_channels)
	protected AnimatedExpandableListView mChannelsListView;

	/**
	 * Saved in onStop and applied only when an EPG reply finds the list without an adapter.
	 */
	@InstanceState
	protected Parcelable mState;

	/**
	 * First visible row, stored in onPause and on each channel click, and restored together with
	 * mState.
	 */
	@InstanceState
	protected int mScrollY;

	@Pref
	protected OTTPPrefs_ mPrefs;

	@ViewById(R.id.swipe_container)
	protected SwipeRefreshLayout mSwipeLayout;

	private ChannelListAdapter mChannelsAdapter;
	/**
	 * Passed to the adapter when it is created; later refreshes empty and refill its groups'
	 * channels in place and then call notifyDataSetChanged instead of creating a new adapter.
	 */
	private List<ChannelGroup> mGroups;
	
	/**
	 * When false, onAfterViews first calls clearGroups(false) to build the playlist service; it is
	 * set true once the listeners are in place.
	 */
	private boolean mIsCleared = false;

	/**
	 * tvg id of the last opened channel; the EPG merge marks channels with this id as selected
	 * again after a refill.
	 */
	private String mSelectedChannelId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance skips the clearGroups call in onAfterViews.
		if (savedInstanceState != null) {
			mIsCleared = true;
		} else {
			mIsCleared = false;
		}
	}

	@AfterViews
	protected void onAfterViews() {
		if (getActivity() instanceof CustomActionbarCallback) {
            ((CustomActionbarCallback) getActivity()).setButtonsVisibility(false, true);
		}

		OTTPApp.getTracker().send(MapBuilder.createAppView().set("&cd", "Channels").build());

		// Keeps this instance, with its groups, services and executor, when the activity is
		// recreated.
		setRetainInstance(true);

		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// The question is asked only once: isAsked is stored as soon as the dialog is shown,
		// whatever the answer turns out to be.
		if (OTTPApp.get().isTv() && !mPrefs.isAsked().get()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.warning)
					.setMessage(R.string.use_tv_ui_question)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPrefs.isTv().put(true);

							dialog.dismiss();

							// Finishes and relaunches the start activity so the stored TV choice
							// is read on the next start.
							getActivity().finish();

							Intent intent = new Intent(getActivity(), StartActivity_.class);
							startActivity(intent);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPrefs.isTv().put(false);

							dialog.dismiss();

							if (getActivity() instanceof CustomActionbarCallback) {
	                            ((CustomActionbarCallback) getActivity()).showSettingsDialog();
							}
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			mPrefs.isAsked().put(true);
		} else if (mPrefs.firstRun().get()) {
			if (!getResources().getBoolean(R.bool.isTablet)) {
				Fragment fr = new SettingsFragment_();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.container, fr, "mf_tag");
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			} else {
				if (getActivity() instanceof CustomActionbarCallback) {
                    ((CustomActionbarCallback) getActivity()).showSettingsDialog();
				}
			}
		} else {
			if (!mIsCleared) {
				clearGroups(false);
			}

			// Called with false, so the spinner is shown and the service is built again from the
			// current URL even if clearGroups just built it.
			refresh(false);

			mChannelsListView.setGroupIndicator(null);
			mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
				
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

					boolean result = false;

					// Returns true only after the bounds check passes, which consumes the click so
					// the list's own expand does not run; the animated expand or collapse below
					// replaces it.
					if (mGroups != null && groupPosition < mGroups.size() && mGroups.get(groupPosition) != null) {	
						mGroups.get(groupPosition).setRotating(true);

						// The arrow is the second child of the row's first child; it turns to 90
						// degrees when opening and back to 0 when closing, over 300 ms.
						View iv = ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(1);
						if (mChannelsListView.isGroupExpanded(groupPosition)) {
							ObjectAnimator anim1 = ObjectAnimator.ofFloat(iv, "rotation", 0);
							anim1.setDuration(300);
							anim1.start();

							mChannelsListView.collapseGroupWithAnimation(groupPosition);
						} else {
							ObjectAnimator anim1 = ObjectAnimator.ofFloat(iv, "rotation", 90);
							anim1.setDuration(300);
							anim1.start();

							mChannelsListView.expandGroupWithAnimation(groupPosition);
						}
						result = true;
					}

					return result;
				}
			};

			mChannelsListView.setOnGroupClickListener(mOnGroupClickListener);
			mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The child is opened only if both indices point to a non-null group and
					// channel.
					if (v != null && mGroups != null && mGroups.size() >= groupPosition
							&& mGroups.get(groupPosition) != null && mGroups.get(groupPosition).getChannels() != null
							&& mGroups.get(groupPosition).getChannels().size() >= childPosition
							&& mGroups.get(groupPosition).getChannels().get(childPosition) != null) {
						mScrollY = mChannelsListView.getFirstVisiblePosition();

                        if (getActivity() instanceof ChannelSelectorCallback) {
							if (getResources().getBoolean(R.bool.isTablet)) {
								// On tablets every channel's selected flag is cleared before
								// opening, and the tapped row is highlighted after the open call.
								for (int i = 0; i < mGroups.size(); i++) {
									for (Channel ch : mGroups.get(i).getChannels()) {
										ch.setSelected(false);
									}
								}
							}
                            ((ChannelSelectorCallback) getActivity()).open(mChannelsAdapter.getChild(groupPosition, childPosition));

                            if (getResources().getBoolean(R.bool.isTablet)) {
                                updateSelectedView(v);

                                mSelectedView = v;
                            }

                            mSelectedChannelId = mChannelsAdapter.getChild(groupPosition, childPosition).getTvgId();
                        }
					}
					
					// Returning false leaves the list's default child-click handling in place.
					return false;
				}
			};
			mIsCleared = true;
			mChannelsListView.setOnChildClickListener(mOnChildClickListener);
		}
	}

	/**
	 * Dropping mGroups makes the next successful load create a new group list and adapter instead
	 * of refilling the old ones. When no domain can be read from the URL, a toast is shown and
	 * mService and mPath keep their previous values.
	 */
	public void clearGroups(boolean refresh) {
		if (mGroups != null) {
			mGroups = null;
		}
		
		final String domain = OTTPApp.getDomainName(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()));
		if ( domain != null) {
			mPath = OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).substring(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).indexOf(domain) + domain.length() + 1);
			
			RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(Uri.parse(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get())).getScheme() + "://" + domain)
			.setConverter(new StringConverter())
			.build();
			mService = restAdapter.create(OTTPService.class);
			
			if (refresh) {
				refresh(false);
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.url_incorrect) + " " + mPrefs.playlistUrl().get(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A restart happens only if some EPG reply had scheduled a refresh; onStop shut that
		// executor down, so a new three-thread pool runs refresh(true) at once.
		if (mScheduledFuture != null) {
			mScheduledFuture.cancel(true);
			if (mScheduledExecutorService != null) {
				mScheduledExecutorService.shutdown();
				mScheduledExecutorService = Executors.newScheduledThreadPool(3);
				// and schedule it again
				mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
					@Override
					public void run() {
						refresh(true);                                                       
					}
				}, 0, TimeUnit.MINUTES);
			}
		}
	}

	@Override
	public void onPause() {
		// Saved before the list can lose its position, so a later restore can scroll back to it.
		mScrollY = mChannelsListView.getFirstVisiblePosition();

		super.onPause();
	}

	@Override
	public void onRefresh() {
		refresh(false);
	}

	/**
	 * isScheduled true means a background repeat: no spinner, and the existing service is reused.
	 * false means a user or initial load: the spinner is shown and the service is rebuilt.
	 */
	private void refresh(boolean isScheduled) {
		// When offline, nothing is requested and a pull-to-refresh's spinner is stopped.
		if (OTTPApp_.get().isOnline()) {
			if (!isScheduled) {
				mSwipeLayout.setRefreshing(true);
			}
			
			if (mService == null || !isScheduled) {
				final String domain = OTTPApp.getDomainName(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()));
			
				if ( domain != null) {
					mPath = OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).substring(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get()).indexOf(domain) + domain.length() + 1);
					
					RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(Uri.parse(OTTPApp.normalizedUrl(mPrefs.playlistUrl().get())).getScheme() + "://" + domain)
					.setConverter(new StringConverter())
					.build();
					mService = restAdapter.create(OTTPService.class);
				} else {
					Toast.makeText(getActivity(), getString(R.string.url_incorrect) + " " + mPrefs.playlistUrl().get(), Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			mService.getPlaylist(mPath, new Callback<String>() {

				@Override
				public void failure(RetrofitError error) {
					mSwipeLayout.setRefreshing(false);
				}

				@Override
				public void success(final String playlist, Response response) {
					// A null body only stops the spinner and leaves the list as it is.
					if (playlist == null) {
						mSwipeLayout.setRefreshing(false);
					} else {
						// A blank playlist leaves the groups alone and shows a dialog whose
						// positive button opens a web page.
						if (playlist.trim().length() == 0) {
							AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.advertising)
							.setMessage(getString(R.string.try_ottclub))
							.setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
									
									String url = "https://www.iptv-provider.example/go/id/3";
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
									
								}
							})
							.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
								}
							});
							
							adb.create().show();
							mSwipeLayout.setRefreshing(false);
						} else {
							// Lines end with a line feed, with or without a carriage return.
							String[] lines = playlist.split("\r?\n");
							
							// The first load parses into a new list and creates the adapter. Fewer
							// than two lines are not parsed, so the list starts empty.
							if (mGroups == null) {
								mGroups = new ArrayList<ChannelGroup>();

								if (lines != null && lines.length > 1) {
									try {
										Utils.parsePlaylist(lines, mPrefs, mGroups);
									} catch (IncorrectPlaylistFormatException ex) {
										mSwipeLayout.setRefreshing(false);

										if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).showIncorrectPlaylistFormatAlert();
										}
										return;
									}
								}

								mChannelsAdapter = new ChannelListAdapter(getActivity(), mGroups, mPrefs.urlLogo().get());
								mChannelsListView.setAdapter(mChannelsAdapter);
							} else {
								// Later loads keep the group objects and empty only their channel
								// lists, so groups the new playlist no longer lists stay on screen
								// with no channels.
								for (ChannelGroup cg : mGroups) {
									cg.getChannels().clear();
								}

								if (lines != null && lines.length > 1) {
									try {
										Utils.parsePlaylist(lines, mPrefs, mGroups);
									} catch (IncorrectPlaylistFormatException ex) {
										mSwipeLayout.setRefreshing(false);

										if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).showIncorrectPlaylistFormatAlert();
										}
										return;
									}
								}
							}

							// Without an EPG address the refilled list is shown at once and no
							// repeat refresh is scheduled.
							String path = mPrefs.urlEpg().get();
							if (path == null || path.trim().length() == 0) {
								mSwipeLayout.setRefreshing(false);
								mChannelsAdapter.notifyDataSetChanged();
							} else {
								RestAdapter restAdapter = new RestAdapter.Builder()
								.setEndpoint(path)
								.setConverter(new StringConverter())
								.build();

								mServiceEPG = restAdapter.create(OTTPService.class);

								mServiceEPG.getChannelNow(new Callback<String>() {

									@Override
									public void failure(RetrofitError error) {
										// An EPG failure still shows the refilled channels but
										// schedules no repeat, so the chain stops until the next
										// manual refresh.
										mSwipeLayout.setRefreshing(false);
										mChannelsAdapter.notifyDataSetChanged();
									}

									@Override
									public void success(String channelNow, Response response) {
										try {
											// Each top-level value is a channel object; those with
											// a category are matched to the first group whose
											// title equals category.name, and within it to the
											// first channel whose tvg name equals channel_name.
											// That channel gets name, time, time_to and descr, and
											// the scan stops there. For example
											// {"k":{"category":{"name":"News"},"channel_name":"A",...}}
											// fills channel A of group News.
											JSONObject jo = new JSONObject(channelNow);

											JSONObject ch;
											Iterator<String> keys = jo.keys();

											while (keys.hasNext()) {
												String key = keys.next();
												ch = jo.getJSONObject(key);

												if (ch.has("category")) {
													String categoryName = ch.getJSONObject("category").getString("name");

													int index = -1;

													if (mGroups == null) {
														mGroups = new ArrayList<ChannelGroup>();
													}

													for (int g = 0; g < mGroups.size(); g++) {
														if (mGroups.get(g).getTitle().equals(categoryName)) {
															index = g;
															break;
														}
													}

													if (index >= 0) {
														for (int i = 0; i < mGroups.get(index).getChannels().size(); i++) {
															// Only channels scanned up to the name match are
															// checked against the stored selection id.
															if (mGroups.get(index).getChannels().get(i).getTvgId().equals(mSelectedChannelId)) {
																mGroups.get(index).getChannels().get(i).setSelected(true);
															}
															if (mGroups.get(index).getChannels().get(i).getTvgName().equals(ch.getString("channel_name"))) {
																mGroups.get(index).getChannels().get(i).setProgramName(ch.getString("name"));
																mGroups.get(index).getChannels().get(i).setTimeFrom(ch.getLong("time"));
																mGroups.get(index).getChannels().get(i).setTimeTo(ch.getLong("time_to"));
																mGroups.get(index).getChannels().get(i).setDescription(ch.getString("descr"));
																break;
															}
														}
													}
												}
											}

											// The list can lack an adapter here, and only then are
											// the saved list state and scroll position restored.
											if (mChannelsListView.getAdapter() == null) {
												mChannelsListView.setAdapter(mChannelsAdapter);
												if (mState != null) {
													mChannelsListView.onRestoreInstanceState(mState);
													mChannelsListView.setSelection(mScrollY);
												}
											} else {
												mChannelsAdapter.notifyDataSetChanged();
											}
										} catch (Exception jex) {
											jex.printStackTrace();
											// The channels were refilled above, so the list still
											// has to show them.
											mChannelsAdapter.notifyDataSetChanged();
										}

										// The old future and executor are dropped before the new
										// one-minute task is queued, so replies never stack up
										// several pending refreshes.
										if (mScheduledFuture != null) {
											mScheduledFuture.cancel(true);
										}
										if (mScheduledExecutorService != null) {
											mScheduledExecutorService.shutdown();
											mScheduledExecutorService = null;
										}

										// schedule again
										mScheduledExecutorService = Executors.newScheduledThreadPool(3);

										mScheduledFuture = mScheduledExecutorService.schedule(new Runnable() {
											@Override
											public void run() {
												refresh(true);                                                       
											}
										}, 1, TimeUnit.MINUTES);
										// A reply that comes after onStop stops the chain again;
										// onResume restarts it.
										if (!isResumed()) {
											mScheduledFuture.cancel(true);
											mScheduledExecutorService.shutdown();
										}

										mSwipeLayout.setRefreshing(false);
									}
								});
							}
						}
					}
				}
			});
		} else if (!isScheduled) {
			mSwipeLayout.setRefreshing(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The references are kept and not set to null, so onResume sees a non-null future and
		// restarts the chain.
		if (mScheduledFuture != null) {
			mScheduledFuture.cancel(true);
		}
		if (mScheduledExecutorService != null) {
			mScheduledExecutorService.shutdown();
		}		

		// Stored in the instance-state field and restored by the next EPG reply that has to set
		// the adapter.
		mState = mChannelsListView.onSaveInstanceState();
	}

	/**
	 * Returns the previously highlighted row to the light background and darkens the row's vg_root
	 * in v; the caller then stores v as mSelectedView.
	 */
	public void updateSelectedView(View v) {
		if (mSelectedView != null) {
			ViewGroup root = (ViewGroup) mSelectedView.findViewById(R.id.vg_root);

			if (root != null) {
				root.setBackgroundResource(R.color.light_bg);
			}
		}

		ViewGroup root = (ViewGroup) v.findViewById(R.id.vg_root);
		if (root != null) {
			root.setBackgroundResource(R.color.dark_bg);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only tablets pass the new configuration on, and the cast requires the host to be
		// MainActivity.
		if (getResources().getBoolean(R.bool.isTablet)) {
            ((MainActivity) getActivity()).listFragmentRotated(newConfig);
		}
	}
}
