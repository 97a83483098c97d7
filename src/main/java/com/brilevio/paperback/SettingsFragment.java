/*
 * Shows the settings screen as a list of nine text rows plus one hidden trailing row, and handles
 * taps on them by list position. Each dialog writes its choice to the "settings"
 * SharedPreferences, and most then call onRefresh, which makes the inner SettingsAdapter rebuild
 * every row from those preferences. The adapter also receives billing-state and sign-in callbacks,
 * and its pending flags hold off the import, Plus and sign-in actions until those checks report.
 * Row positions are hard-coded in onItemClick, buildItems, the row-update helpers and getView, so
 * reordering rows means changing all of them together. onStop compares the current user with the
 * one cached in onCreate and reopens the main activity if it changed.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.SnackbarHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.q.Language;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.view.PaperbackTextView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SettingsFragment extends Fragment
		implements ActivityWithActionBar.ActionBarHost, ActivityWithActionBar.Refreshable,
		com.huewu.pla.lib.internal.PLA_AdapterView.OnItemClickListener {
	/**
	 * Created in onCreate and attached to the list in onCreateView; every tap handler reads
	 * billing and account status from it.
	 */
	private SettingsAdapter adapter;
	/**
	 * Set in onCreateView and returned by getCoordinatorView, so it is null before the view
	 * exists.
	 */
	private View rootView;
	/**
	 * User cached when the fragment is created; onStop compares it with the current user to detect
	 * an account change.
	 */
	private String cachedAccount;

	/**
	 * Saves and applies the picked language before asking anything, so Restart keeps it and Cancel
	 * has to write oldLanguage back and apply it again. index is the position picked in
	 * showLanguagePicker and is turned into a code by Language.getCode.
	 */
	private void showLanguageDialog(final String oldLanguage, final int index) {
		Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("LANGUAGE", Language.getCode(index)).apply();
		Paperback.applyLanguage(getActivity());
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.need_restart_message).setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Language changed", Language.getCode(index), 1L);
				// Restart reopens the main activity, keeping the code already saved above.
				Paperback.openMainActivity(getActivity());
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("LANGUAGE", oldLanguage).apply();
				Paperback.applyLanguage(getActivity());
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Item 0 is any connection and item 1 is Wi-Fi only, so selectedItem > 0 is stored as the
	 * wifi-only flag under the notes or photos key.
	 */
	private void showBackupDialog(final boolean isNotes) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		final String[] items = new String[] {
				getActivity().getString(R.string.over_any_connection),
				getActivity().getString(R.string.over_wifi_only)
		};
		builder.setTitle(isNotes ? R.string.back_up_notes : R.string.back_up_photos)
				.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int selectedItem) {
								AnalyticsTracker.trackEvent(getActivity(), "Settings", isNotes ? "Notes back up setting changed" : "Photos back up setting changed", items[selectedItem], 1L);
								SharedPreferences.Editor editor =
										Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(isNotes ? "NOTES_OVER_WIFI_ONLY" : "PHOTOS_OVER_WIFI_ONLY", selectedItem > 0);
								// Restricting notes to Wi-Fi also restricts photos
								if (isNotes && selectedItem > 0) {
									editor = editor.putBoolean("PHOTOS_OVER_WIFI_ONLY", true);
								}
								// The editor is applied before onRefresh, so rebuilt rows and
								// notesOnAnyNetwork see the new values and row 6 turns enabled or
								// greyed accordingly. Choosing any connection for notes leaves the
								// photos flag as it was.
								editor.apply();
								onRefresh();
							}
						}
				);
		builder.create().show();
	}

	/**
	 * Does nothing while the account check is pending. When signed in, it signs out only if the
	 * activity holds an account, then reports false to the adapter directly, which also clears the
	 * current user and re-verifies the promo. Otherwise it starts sign-in, and the result comes
	 * back through the callback the adapter registered.
	 */
	private void toggleSignIn() {
		if (adapter.isAccountChecked()) {
			GoogleSignInAccount signedInAccount =
					((ActivityWithActionBar) getActivity()).getSignedInAccount();
			if (adapter.isSignedIn()) {
				if (signedInAccount != null) {
					((ActivityWithActionBar) getActivity()).signOut();
				}
				adapter.onSignInResult(false);
			} else {
				((ActivityWithActionBar) getActivity()).startSignIn();
			}
		}
	}

	/**
	 * With fewer than 3 folders, import starts at once. With 3 or more, billing must be checked:
	 * state -1 retries verification, 0 shows the purchase dialog, and 1 or 2 fall through to
	 * import. For example, 3 folders and state 0 show the purchase dialog and no import.
	 */
	private void startImport() {
		if (Folder.countFolders(getActivity()) >= 3) {
			if (!adapter.isBillingChecked()) {
				return;
			}
			switch (adapter.getBillingState()) {
				case -1:
					startBillingFlow();
					return;
				case 0:
					BillingManager.showPurchaseDialog(getActivity(), adapter);
					return;
				case 1:
				case 2:
					break;
				default:
					throw new IllegalStateException("No such billing state: " + adapter.getBillingState());
			}
		}
		launchSignIn();
	}

	/**
	 * Re-runs promo verification with the signed-in email, or null when there is no account,
	 * passing the adapter, which implements BillingStateListener.
	 */
	private void startBillingFlow() {
		GoogleSignInAccount signedInAccount =
				((ActivityWithActionBar) getActivity()).getSignedInAccount();
		String accountName = null;
		if (signedInAccount != null) {
			accountName = signedInAccount.getEmail();
		}
		BillingManager.verifyPromo(getActivity(), adapter, true, accountName);
	}

	/**
	 * Item 0 (up) stores false and item 1 (down) stores true; buildItems reads this key with
	 * default true, so an unset preference shows as down.
	 */
	private void showNoteOrderDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		final String[] items = new String[] {
				getActivity().getString(R.string.sort_preferences_up),
				getActivity().getString(R.string.sort_preferences_down),
		};
		builder.setTitle(R.string.pref_new_note_position)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						AnalyticsTracker.trackEvent(getActivity(), "Settings", "New notes will appear on", items[item], 1L);
						Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("NEW_NOTES_ORDER", item > 0).apply();
						onRefresh();
					}
				});
		builder.create().show();
	}

	/**
	 * Only signed-in users get the input dialog; others see a need_sign_in snackbar and sign-in
	 * starts.
	 */
	private void showPromoDialog() {
		if (adapter.isSignedIn()) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			final EditText promoInput = new EditText(getActivity());
			promoInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float scaleD = (float) metrics.density;
			// Padding is 24dp at the sides and 20dp top and bottom, converted to pixels and
			// rounded up; at density 2.625 that is ceil(63.0) = 63 and ceil(52.5) = 53 px.
			int edgePadding = (int) Math.ceil(24.0F * scaleD);
			int verticalPadding = (int) Math.ceil(20.0F * scaleD);
			FrameLayout frameLayout = new FrameLayout(getActivity());
			frameLayout.setPadding(edgePadding, verticalPadding, edgePadding, verticalPadding);
			frameLayout.addView(promoInput);
			builder.setTitle(R.string.enter_promo).setView(frameLayout)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String promoCode = promoInput.getText().toString();
							// An empty code only shows no_such_promo and never reaches
							// BillingManager.
							if (promoCode.isEmpty()) {
								ContentHost host = (ContentHost) getActivity();
								SnackbarHelper.show(host, SnackbarHelper.make(host.getCoordinatorView(), R.string.no_such_promo, 0));
							} else {
								String accountName = null;
								GoogleSignInAccount signedInAccount =
										((ActivityWithActionBar) getActivity()).getSignedInAccount();
								if (signedInAccount != null) {
									accountName = signedInAccount.getEmail();
								}
								// The activity's account is checked again here because the
								// adapter's signed-in flag and the activity's account are held
								// separately.
								if (accountName == null || accountName.isEmpty()) {
									ContentHost host = (ContentHost) getActivity();
									SnackbarHelper.show(host, SnackbarHelper.make(host.getCoordinatorView(), R.string.need_sign_in, 0));
								} else {
									BillingManager.redeemPromoCode(getActivity(), adapter, accountName, promoCode);
								}
							}
							// Reached on every branch, so the dialog closes whatever the outcome.
							dialog.dismiss();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			ContentHost host = (ContentHost) getActivity();
			SnackbarHelper.show(host, SnackbarHelper.make(host.getCoordinatorView(), R.string.need_sign_in, 0));
			((ActivityWithActionBar) getActivity()).startSignIn();
		}
	}

	/**
	 * Does nothing until billing is checked. State -1 re-verifies, 0 offers purchase or promo
	 * entry, and 1 or 2 (already upgraded) make the tap do nothing; any other value throws.
	 */
	private void showPlusDialog() {
		if (adapter.isBillingChecked()) {
			switch (adapter.getBillingState()) {
				case -1:
					startBillingFlow();
					return;
				case 0:
					android.app.AlertDialog.Builder builder =
							new android.app.AlertDialog.Builder(getActivity());
					final String[] items = new String[]{
							getActivity().getString(R.string.purchase),
							getActivity().getString(R.string.enter_promo)
					};
					builder.setTitle(R.string.paperback_plus).setItems(items,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int selectedItem) {
									AnalyticsTracker.trackEvent(getActivity(), "Settings", "Receiving Paperback Plus", selectedItem == 0 ? "PURCHASE" : "PROMO", 1L);
									// Item 0 starts the purchase flow and item 1 opens the promo
									// dialog, matching the order of items above.
									switch (selectedItem) {
										case 0:
											BillingManager.startBillingFlow(getActivity(), adapter);
											return;
										case 1:
											showPromoDialog();
											return;
										default:
											return;
									}
								}
							}
					);
					builder.create().show();
					return;
				case 1:
				case 2:
					break;
				default:
					throw new IllegalStateException("No such billing state: " + adapter.getBillingState());
			}
		}
	}

	/**
	 * Uses the host activity's startActivityForResult with request code 80, so the result goes to
	 * the activity's onActivityResult, not to this fragment.
	 */
	private void launchSignIn() {
		Intent signInIntent = new Intent(getActivity(), LaunchActivity.class);
		signInIntent.putExtra("RETRY", true);
		getActivity().startActivityForResult(signInIntent, 80);
	}

	/**
	 * Builds a message/rfc822 send intent prefilled with the app version, Android release and
	 * codename, device and billing state name, and offers a chooser. If no app can handle it, a
	 * short snackbar says there is no email client.
	 */
	private void sendFeedback() {
		Intent feedbackIntent = new Intent("android.intent.action.SEND");
		feedbackIntent.setType("message/rfc822");
		feedbackIntent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@support.example"});
		feedbackIntent.putExtra("android.intent.extra.SUBJECT", "Paperback Support/Feedback");
		feedbackIntent.putExtra("android.intent.extra.TEXT", "Paperback: " + Paperback.getInstance().getVersionName() + "\nAndroid: " + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAccount: " + BillingManager.billingStateName(adapter.getBillingState()) + "\n\n");
		try {
			startActivity(Intent.createChooser(feedbackIntent,
                    "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			ContentHost host = (ContentHost) getActivity();
			SnackbarHelper.show(host,
					SnackbarHelper.make(host.getCoordinatorView(), R.string.no_email_clients, Snackbar.LENGTH_SHORT));
		}
	}

	private void showLanguagePicker() {
		// Read before the picker opens so the follow-up dialog can restore it on Cancel; "en" is
		// used when nothing is stored.
		final String currentLanguage = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("LANGUAGE", "en");
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		final String[] items = new String[] {
				getActivity().getString(R.string.lang_en),
				getActivity().getString(R.string.lang_es),
				getActivity().getString(R.string.lang_ru),
				getActivity().getString(R.string.lang_uk),
				getActivity().getString(R.string.lang_ja),
		};
		builder.setTitle(R.string.pref_language).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedIndex) {
						showLanguageDialog(currentLanguage, selectedIndex);
					}
				}
		);
		builder.create().show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter already exists from onCreate; the fragment itself becomes the click listener
		// for the list.
		this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		McDragSortListView settingsList = (McDragSortListView) this.rootView.findViewById(R.id.settings_view);
		settingsList.setAdapter(this.adapter);
		settingsList.setOnItemClickListener(this);
		((ActivityWithActionBar) getActivity()).setupActionBar();
		return this.rootView;
	}

	/**
	 * Positions follow the title order in buildItems: 0 note order, 1 language, 2 import, 3 Plus,
	 * 4 account, 5 notes backup, 6 photos backup, 7 feedback. Position 8 (version) and the hidden
	 * trailing row hit default and do nothing. Cases 5 and 6 break out of the switch to share
	 * showBackupDialog.
	 */
	@Override
	public void onItemClick(com.huewu.pla.lib.internal.PLA_AdapterView<?> parent, View view, int position, long id) {
		boolean isNotes;
		switch (position) {
			case 0:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "NOTE_ORDER", 1L);
				showNoteOrderDialog();
				return;
			case 1:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "LANGUAGE", 1L);
				showLanguagePicker();
				return;
			case 2:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "IMPORT", 1L);
				startImport();
				return;
			case 3:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "PAPERBACK_PLUS", 1L);
				showPlusDialog();
				return;
			case 4:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "SIGN_IN/SIGN_OUT", 1L);
				toggleSignIn();
				return;
			case 5:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "NOTES_BACKUP_NETWORK", 1L);
				isNotes = true;
				break;
			case 6:
				// Photo backup network is only editable while notes may sync over any connection
				if (!this.adapter.notesOnAnyNetwork) {
					// A tap on the disabled photos row returns before tracking, so it logs
					// nothing.
					return;
				} else {
					AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "PHOTOS_BACKUP_NETWORK", 1L);
					isNotes = false;
				}
				break;
			case 7:
				AnalyticsTracker.trackEvent(getActivity(), "Settings", "Setting clicked", "FEEDBACK", 1L);
				sendFeedback();
				return;
			default:
				return;
		}
		showBackupDialog(isNotes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter constructor registers itself as the activity's sign-in callback.
		this.adapter = new SettingsAdapter(getActivity());
		this.cachedAccount = Paperback.getCurrentUser();
	}

	/**
	 * XOR of the two emptiness tests is true when the user signed in or out; the second clause
	 * catches a switch between two non-empty accounts. For example, empty then account A gives
	 * true ^ false and reopens; A then B reopens through the equals test; empty then empty does
	 * nothing.
	 */
	@Override
	public void onStop() {
		String account = Paperback.getCurrentUser();
		if (TextUtils.isEmpty(this.cachedAccount) ^ TextUtils.isEmpty(account) || (!TextUtils.isEmpty(this.cachedAccount) && !this.cachedAccount.equals(account))) {
			Paperback.openMainActivity(getActivity());
		}
		super.onStop();
	}

	/**
	 * getCount and getView read the adapter's titles and subtitles lists rather than the
	 * ArrayAdapter's own list, so buildItems does the real rebuild and notifyDataSetChanged
	 * redraws it.
	 */
	@Override
	public void onRefresh() {
		this.adapter.clear();
		this.adapter.buildItems();
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean hasOpenDialog() {
		return false;
	}

	@Override
	public View getCoordinatorView() {
		return this.rootView;
	}

	@Override
	public View getFooterView() {
		return null;
	}

	/**
	 * Holds the row text in two parallel lists indexed by position, and tracks billing and sign-in
	 * status that arrive through callbacks.
	 */
	public class SettingsAdapter extends ArrayAdapter<String>
			implements BillingManager.BillingStateListener,
			ActivityWithActionBar.SignInCallback {
		private SharedPreferences prefs;
		/**
		 * Handled values are -1 (problem checking), 0 (not upgraded), 1 (purchased) and 2 (promo);
		 * it means something only once billingPending is false.
		 */
		private int billingState;
		/**
		 * Both pending flags start true, so spinners and "checking" subtitles show until the first
		 * callback arrives.
		 */
		private boolean billingPending = true;
		private boolean accountPending = true;
		/**
		 * null means the check failed and shows problem_checking, which differs from false (signed
		 * out).
		 */
		private Boolean signedIn;
		private ArrayList<String> titles;
		private ArrayList<String> subtitles;
		/**
		 * Read by onItemClick to enable row 6 and recomputed on each buildItems.
		 */
		private boolean notesOnAnyNetwork = true;
		private Activity activity;

		/**
		 * activity and prefs must be set before buildItems, which reads both.
		 */
		public SettingsAdapter(Activity context) {
			super(context, R.layout.settings_card);
			this.activity = context;
			this.prefs = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
			buildItems();
			((ActivityWithActionBar) context).setSignInCallback(this);
		}

		/**
		 * Puts row 4 back into the checking state, with a spinner, until onSignInResult arrives.
		 */
		@Override
		public void onSignInStarted() {
			this.accountPending = true;
			refreshRows();
		}

		/**
		 * Only row 3's subtitle changes; the null check skips the update if the lists have not
		 * been built yet.
		 */
		@Override
		public void onBillingState(int billingState) {
			this.billingPending = false;
			this.billingState = billingState;
			if (this.subtitles != null) {
				updateBillingRow();
				notifyDataSetChanged();
			}
		}

		/**
		 * Clears the pending flag and refreshes row 4 first, then publishes the email as current
		 * user (null unless signedIn is true) and re-verifies the promo for that account with the
		 * flag false.
		 */
		@Override
		public void onSignInResult(Boolean signedIn) {
			this.accountPending = false;
			this.signedIn = signedIn;
			refreshRows();
			String accountName = null;
			if (signedIn != null && signedIn) {
				accountName = ((ActivityWithActionBar) activity).getSignedInAccount().getEmail();
			}
			Paperback.setCurrentUser(accountName);
			BillingManager.verifyPromo(SettingsFragment.this.getActivity(),
					this,
					false,
					accountName);
		}

		public boolean isAccountChecked() {
			return !this.accountPending;
		}

		public int getBillingState() {
			return this.billingState;
		}

		public boolean isBillingChecked() {
			return !this.billingPending;
		}

		public boolean isSignedIn() {
			return this.signedIn != null && this.signedIn;
		}

		/**
		 * Row 4 has three states: pending, a known signed-in or signed-out result, and null for a
		 * failed check. For example, signedIn true with account A gives the title SIGN OUT and
		 * sign_out_hint formatted with A; signedIn true with a null account falls back to
		 * sign_in_hint.
		 */
		private void updateAccountRow(String account) {
			if (accountPending) {
				subtitles.set(4, activity.getString(R.string.checking_status));
				titles.set(4, activity.getString(R.string.google_account).toUpperCase());
				return;
			}
			if (this.signedIn != null) {
				titles.set(4,
						activity
								.getString(this.signedIn ? R.string.sign_out : R.string.sign_in)
								.toUpperCase());
				if (this.signedIn && account != null) {
					subtitles.set(4, String.format(activity.getString(R.string.sign_out_hint),
							account));
				} else {
					subtitles.set(4, activity.getString(R.string.sign_in_hint));
				}
			} else {
				subtitles.set(4, activity.getString(R.string.problem_checking));
				titles.set(4, activity.getString(R.string.google_account).toUpperCase());
			}
		}

		/**
		 * An email is passed only when the check is done and the activity holds an account;
		 * otherwise null.
		 */
		private void loadAccountRow() {
			GoogleSignInAccount account = ((ActivityWithActionBar) activity).getSignedInAccount();
			updateAccountRow(!accountPending && account != null ?
					((ActivityWithActionBar) activity).getSignedInAccount().getEmail() :
					null);
		}

		/**
		 * Sets only row 3's subtitle. Any state other than -1 to 2 throws here, and that includes
		 * values that arrive through onBillingState.
		 */
		private void updateBillingRow() {
			if (billingPending) {
				subtitles.set(3, activity.getString(R.string.checking_status));
				return;
			}
			switch (billingState) {
				case -1:
					subtitles.set(3, activity.getString(R.string.problem_checking));
					return;
				case 0:
					subtitles.set(3, activity.getString(R.string.tap_to_upgrade));
					return;
				case 1:
					subtitles.set(3, activity.getString(R.string.already_purchased));
					return;
				case 2:
					subtitles.set(3, activity.getString(R.string.already_promo));
					return;
				default:
					throw new IllegalStateException("No such billing state: " + billingState);
			}
		}

		/**
		 * Makes new lists of nine titles and nine subtitles in the fixed row order. Row 4's title
		 * and rows 3 and 4's subtitles start empty and are filled by refreshRows and
		 * updateBillingRow at the end. Preference defaults: note order down, language "en", notes
		 * over any connection, photos over Wi-Fi only.
		 */
		public void buildItems() {
			titles = new ArrayList<>();
			titles.add(activity.getString(R.string.new_notes_order).toUpperCase());
			titles.add(activity.getString(R.string.language).toUpperCase());
			titles.add(activity.getString(R.string.action_import).toUpperCase());
			titles.add(activity.getString(R.string.paperback_plus).toUpperCase());
			titles.add("");
			titles.add(activity.getString(R.string.back_up_notes).toUpperCase());
			titles.add(activity.getString(R.string.back_up_photos).toUpperCase());
			titles.add(activity.getString(R.string.support).toUpperCase());
			titles.add(activity.getString(R.string.version).toUpperCase());
			subtitles = new ArrayList<>();
			subtitles.add(activity.getString(R.string.pref_new_note_position) + " " +
					activity.getString(this.prefs.getBoolean("NEW_NOTES_ORDER", true) ? R.string.sort_preferences_down : R.string.sort_preferences_up).toLowerCase() + ".");
			subtitles.add(activity.getString(Language.getNameResId(this.prefs.getString("LANGUAGE", "en"))));
			subtitles.add(activity.getString(R.string.import_retry_hint));
			subtitles.add("");
			subtitles.add("");
			subtitles.add(this.prefs.getBoolean("NOTES_OVER_WIFI_ONLY", false) ? activity.getString(R.string.over_wifi_only) : activity.getString(R.string.over_any_connection));
			subtitles.add(this.prefs.getBoolean("PHOTOS_OVER_WIFI_ONLY", true) ? activity.getString(R.string.over_wifi_only) : activity.getString(R.string.over_any_connection));
			subtitles.add(activity.getString(R.string.support_hint));
			subtitles.add(Paperback.getInstance().getVersionName());
			// Uses the same default (false) as the subtitle above, so the text and the enabled
			// state agree.
			this.notesOnAnyNetwork = !this.prefs.getBoolean("NOTES_OVER_WIFI_ONLY", false);
			refreshRows();
			updateBillingRow();
		}

		/**
		 * Does nothing before the lists exist.
		 */
		public void refreshRows() {
			if (this.subtitles != null) {
				loadAccountRow();
				notifyDataSetChanged();
			}
		}

		// One extra trailing row, which getView keeps hidden
		@Override
		public int getCount() {
			// With the nine rows from buildItems this returns 10, and position 9 is the hidden
			// row.
			return this.titles.size() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			SettingRowHolder holder;
			// Recycled views carry their holder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new SettingRowHolder();
				view = LayoutInflater.from(activity).inflate(R.layout.settings_card, parent, false);
                holder.title = ((PaperbackTextView) view.findViewById(R.id.setting_title)).applyTypeface(0, Typeface.BOLD);
				holder.text = ((PaperbackTextView) view.findViewById(R.id.setting_text)).applyTypeface(1, Typeface.ITALIC);
				holder.separator = (ImageView) view.findViewById(R.id.settings_card_separator_0);
				holder.frame = view.findViewById(R.id.setting_base_frame);
				holder.progress = (ProgressBar) view.findViewById(R.id.progress_bar);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (SettingRowHolder) view.getTag();
			}
			// For 10 items this is position 9; returning early also keeps titles.get(9), which is
			// out of range, from being called.
			if (position > getCount() - 2) {
				holder.frame.setVisibility(View.GONE);
				return view;
			}
			holder.frame.setVisibility(View.VISIBLE);
			holder.title.setText(titles.get(position));
			holder.text.setText(subtitles.get(position));
			LayerCompat.setSoftwareLayer(holder.separator);
			// The last visible row (position 8) hides its separator.
			holder.separator.setVisibility(position == getCount() - 2 ?
					View.INVISIBLE :
					View.VISIBLE);
			// Row 2 (import) and row 3 (Plus) depend on billing, so they spin while it is pending;
			// row 4 spins while the account check is pending.
			if ((billingPending && (position == 3 || position == 2)) ||
					(position == 4 && accountPending)) {
				holder.progress.setVisibility(View.VISIBLE);
			} else {
				holder.progress.setVisibility(View.GONE);
			}
			// Photo backup row is greyed out while notes are restricted to Wi-Fi
			int color = (position != 6 || !this.prefs.getBoolean("NOTES_OVER_WIFI_ONLY", false)) ?
					android.R.color.black :
					R.color.paperback_timestamp;
			holder.title.setTextColor(SettingsFragment.this.getResources().getColor(color));
			holder.text.setTextColor(SettingsFragment.this.getResources().getColor(color));
			return view;
		}

		/**
		 * Caches the views of one inflated row card so getView can rebind it without looking them
		 * up again.
		 */
		private class SettingRowHolder {
			PaperbackTextView title;
			PaperbackTextView text;
			ImageView separator;
			View frame;
			ProgressBar progress;

			private SettingRowHolder() {
			}
		}
	}
}
