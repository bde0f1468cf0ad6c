/*
 * Shows one app's detail page and drives a single download or launch button for it. loadApp shows
 * a loading state and asks X8DataModel for the detail. onResult posts the reply back to the view,
 * and showAppDetail fills the header, announcements, labels, channel chips, screenshots and
 * description, then looks up the locally known app by package. bindAppModel and bindTaskModel keep
 * the shared appDataModel and taskModel fields, and their watch and listener registrations, in
 * step, and each of them ends in updateDownloadButton. The X8DataModel callbacks rebind whichever
 * model matches, onClick picks an action in the same branch order the button label uses, and
 * onDestroy drops the registrations.
 */
package com.elnenex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elnenex.R;
import com.elnenex.app.Analytics;
import com.elnenex.model.Announcement;
import com.elnenex.model.AppDataListener;
import com.elnenex.model.AppDetail;
import com.elnenex.model.AppDetailListener;
import com.elnenex.model.AppTaskListener;
import com.elnenex.model.ItemBrief;
import com.elnenex.model.X8DataModel;
import com.elnenex.util.AppUtils;
import com.elnenex.widget.DownloadProgressButton;
import com.elnenex.widget.FlowLayout;
import com.elnenex.widget.OnIndexSelectedListener;
import com.elnenex.widget.SectionHeaderView;
import com.elnenex.widget.SimpleEmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppDetailActivity extends AppCompatActivity implements View.OnClickListener,
		AppDetailListener, AppDataListener, AppTaskListener, OnIndexSelectedListener {
	/**
	 * Falls back to "Other" when absent, and is only sent as the from_source parameter of the
	 * download-click analytics event.
	 */
	private String fromSource;
	/**
	 * Id whose detail is loaded. onIndexSelected changes it when another channel is chosen, and
	 * the retry button reloads it.
	 */
	private int appId;
	private Toolbar toolbar;
	private ViewGroup rootView;
	ViewGroup contentView;
	SimpleEmptyView emptyView;
	ImageView appIconView;
	TextView appNameView;
	TextView appSizeView;
	TextView appVersionView;
	TextView appTagsView;
	private SectionHeaderView tipsHeader;
	LinearLayout announcementsLayout;
	FlowLayout tipsTagsLayout;
	private SectionHeaderView channelHeader;
	FlowLayout channelTagsLayout;
	private SectionHeaderView introHeader;
	RecyclerView screenshotsView;
	TextView descView;
	private DownloadProgressButton downloadButton;
	/**
	 * Last detail shown. onIndexSelected reads its channels array, so its indexes match the chip
	 * order built in showAppDetail.
	 */
	AppDetail appDetail;

	/**
	 * Local app state found by package, or null. Changed through bindAppModel.
	 */
	private X8DataModel.AppDataModel appDataModel;
	/**
	 * Current task. bindTaskModel handles its listener and watch registration, though onClick also
	 * copies appDataModel.task here before choosing an action.
	 */
	private X8DataModel.AppTaskModel taskModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_app_detail);

		this.rootView = findViewById(R.id.root);
		this.contentView = findViewById(R.id.content);
		this.emptyView = findViewById(R.id.empty);

		this.toolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		View header = findViewById(R.id.header);
		this.appIconView = header.findViewById(R.id.app_icon);
		this.appNameView = header.findViewById(R.id.app_name);
		this.appSizeView = header.findViewById(R.id.app_size);
		this.appVersionView = header.findViewById(R.id.app_version);
		this.appTagsView = header.findViewById(R.id.app_tags);

		View tips = findViewById(R.id.tips);
		this.tipsHeader = tips.findViewById(R.id.header);
		this.announcementsLayout = tips.findViewById(R.id.announcements);
		this.tipsTagsLayout = tips.findViewById(R.id.tags);

		View channel = findViewById(R.id.channel);
		this.channelHeader = channel.findViewById(R.id.header);
		this.channelTagsLayout = channel.findViewById(R.id.tags);

		View intro = findViewById(R.id.intro);
		this.introHeader = intro.findViewById(R.id.header);
		this.screenshotsView = intro.findViewById(R.id.imgs);
		// Puts a 4 dp gap between screenshots in the horizontal strip set up below.
		screenshotsView.addItemDecoration(new SpacingItemDecoration(
				this, (int)AppUtils.dpToPx(this, 4.0F)));
		LinearLayoutManager layoutMgr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
				false);
		screenshotsView.setLayoutManager(layoutMgr);
		this.descView = intro.findViewById(R.id.desc);

		this.downloadButton = findViewById(R.id.download);
		// Starts as a plain download button; updateDownloadButton sets the real label once a model
		// binds.
		this.downloadButton.reset();
		this.downloadButton.setCurrentText(getString(R.string.download));
		this.downloadButton.setOnClickListener(this);

		tipsHeader.setTitleRes(R.string.warmth_tips);
		channelHeader.setTitleRes(R.string.channel_list);
		introHeader.setTitleRes(R.string.game_intro);

		Intent intent = getIntent();
		String title = intent.getStringExtra("app_name");
		// A missing extra leaves the id at 0, and that 0 is still passed to fetchAppDetail.
		this.appId = intent.getIntExtra("app_id", 0);
		this.setTitle(title);
		fromSource = intent.getStringExtra("from_source");
		// A null or empty extra both become "Other".
		if (TextUtils.isEmpty(fromSource)) {
			fromSource = "Other";
		}

		// The content stays hidden behind the loading view until onResult replies.
		loadApp(appId);
	}

	@Override
	public void setTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The toolbar's up arrow finishes the activity; every other item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// The branches below follow the same order as updateDownloadButton, so the action matches
		// the label shown. Keep the two in step.
		if (v == this.downloadButton) {
			if (this.appDataModel != null) {
				// Takes the app's current task directly, without the registration steps
				// bindTaskModel performs.
				this.taskModel = this.appDataModel.task;
			}
			// task type 1 is handled as a download, type 2 as an injection
			if (this.appDataModel != null && this.appDataModel.isX8Version) {
				this.openApp();
			} else if (this.appDataModel != null && this.appDataModel.installed && this.appDataModel.filterStatus < 0) {
				this.openApp();
			} else if (this.appDataModel != null && this.appDataModel.installed) {
				// Installed app: an injection task takes its status action. Otherwise
				// openInstallFlow(2) runs, sending the task id if a task is bound, else the
				// package.
				if (this.taskModel != null && this.taskModel.type == 2) {
					this.resolveTaskAction();
				} else {
					this.openInstallFlow(2);
				}
			} else if (this.appDataModel != null) {
				if (this.taskModel != null) {
					if (this.taskModel.type == 1) {
						this.handleTaskAction();
					} else {
						this.resolveTaskAction();
					}
				} else if (this.appDataModel != null) {
					X8DataModel.getInstance(this).startDownload(this.appDataModel);
				} else if (this.taskModel != null) {
					X8DataModel.getInstance(this).enqueueDownload(this.taskModel);
				}
			} else if (this.taskModel != null) {
				if (this.taskModel.type == 1) {
					this.handleTaskAction();
				} else {
					this.resolveTaskAction();
				}
			} else {
				Log.e("AppDetailActivity", "WTF");
			}
			// Sent on every button click, whichever branch ran.
			Analytics.getInstance().trackEventWithParam(Analytics.appDetailDownloadButtonClickEvent,
					"from_source", fromSource);
		} else {
			// The only other view using this listener is the empty view's retry button, passed in
			// showLoadFailed, so this reloads the current id.
			this.loadApp(this.appId);
		}
	}

	/**
	 * Hides the content and shows the failure message with a retry button.
	 */
	void showLoadFailed() {
		this.contentView.setVisibility(View.GONE);
		this.emptyView.setVisibility(View.VISIBLE);
		this.emptyView.showMessage(R.string.empty_msg_detail, true, R.string.empty_btn_detail, this);
	}

	/**
	 * Each call clears the announcement rows before adding new ones and sets the texts, chip lists
	 * and adapter anew, so switching channels redraws the page.
	 */
	void showAppDetail(AppDetail detail) {
		this.appDetail = detail;
		this.contentView.setVisibility(View.VISIBLE);
		this.emptyView.setVisibility(View.GONE);
		// An empty name keeps the title taken from the intent.
		if (!TextUtils.isEmpty(detail.appName)) {
			this.setTitle(detail.appName);
		}
		// Glide is skipped once the activity is dead, and when there is no icon URL.
		if (!AppUtils.isActivityDead(this) && detail.iconUrl != null) {
			Glide.with(this).load(detail.iconUrl).into(this.appIconView);
		}
		this.appNameView.setText(detail.appName);
		this.appSizeView.setText(getString(R.string.app_size, AppUtils.formatSize(detail.size)));
		this.appVersionView.setText(getString(R.string.app_version, detail.version));
		String[] tags = detail.tags;
		// Non-empty tags are each followed by a space: ["RPG", "", "Online"] gives "RPG Online ".
		StringBuilder tagsText = new StringBuilder();
		if (tags != null) {
			for (String tag : tags) {
				if (!TextUtils.isEmpty(tag)) {
					tagsText.append(tag).append(" ");
				}
			}
		}
		this.appTagsView.setText(tagsText.toString());
		this.announcementsLayout.removeAllViews();
		if (!AppUtils.isListEmpty(detail.announcements)) {
			this.announcementsLayout.setVisibility(View.VISIBLE);
			for (Announcement announcement : (List<Announcement>) detail.announcements) {
				RelativeLayout row = new RelativeLayout(this);
				TextView textView = new TextView(this);
				// The text is placed LEFT_OF id 102, the arrow added below, which exists only when
				// the announcement has a URL.
				textView.setId(101);
				textView.setTextSize(12.0F);
				textView.setTextColor(getResources().getColor(R.color.dark_gray));
				textView.setSingleLine();
				textView.setText(announcement.text);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.LEFT_OF, 102);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				row.addView(textView, textParams);
				// Only announcements with a URL get the arrow and a click listener.
				if (!TextUtils.isEmpty(announcement.url)) {
					ImageView arrowView = new ImageView(this);
					arrowView.setId(102);
					arrowView.setImageResource(R.drawable.ic_right_arrow);
					int arrowSize = (int) AppUtils.dpToPx(this, 16.0F);
					RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(arrowSize, arrowSize);
					arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
					arrowParams.rightMargin = (int) AppUtils.dpToPx(this, 10.0F);
					arrowParams.leftMargin = (int) AppUtils.dpToPx(this, 10.0F);
					row.addView(arrowView, arrowParams);
					row.setOnClickListener(new AnnouncementClickListener(this, announcement));
				}
				// Each announcement adds a 24 dp row and then a 1 px divider with a 10 dp right
				// margin.
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(this, 24.0F));
				this.announcementsLayout.addView(row, rowParams);
				View divider = new View(this);
				divider.setBackgroundResource(R.color.gray);
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);
				dividerParams.rightMargin = (int) AppUtils.dpToPx(this, 10.0F);
				this.announcementsLayout.addView(divider, dividerParams);
			}
		} else {
			this.announcementsLayout.setVisibility(View.GONE);
		}
		List<String> labels;
		if (detail.labels != null) {
			labels = new ArrayList<>(Arrays.asList(detail.labels));
		} else {
			labels = new ArrayList<>();
		}
		// The support status label goes first and is selected. filterStatus -1 with labels ["A",
		// "B"] gives [support_status_0, A, B] with index 0 highlighted. -2 maps like -1, and 0 or
		// any unlisted value gives support_status_1.
		switch (detail.filterStatus) {
			case -2:
			case -1:
				labels.add(0, getString(R.string.support_status_0));
				break;
			case 0:
				labels.add(0, getString(R.string.support_status_1));
				break;
			case 1:
				labels.add(0, getString(R.string.support_status_2));
				break;
			default:
				labels.add(0, getString(R.string.support_status_1));
				break;
		}
		this.tipsTagsLayout.setItems(labels, 1, null);
		this.tipsTagsLayout.setSelectedIndex(0);
		List<String> channelNames = new ArrayList<>();
		int selectedIndex;
		// selectedIndex ends at the last channel whose id equals currentChannel's. It is -1 when
		// there is no match, no current channel or no channels.
		if (detail.channels != null) {
			selectedIndex = -1;
			for (int index = 0; index < detail.channels.length; index++) {
				ItemBrief channel = detail.channels[index];
				channelNames.add(channel.name);
				if (detail.currentChannel != null && channel.id == detail.currentChannel.id) {
					selectedIndex = index;
				}
			}
		} else {
			selectedIndex = -1;
		}
		// This activity is the chip listener, so a tap lands in onIndexSelected. With -1 no chip
		// is preselected.
		this.channelTagsLayout.setItems(channelNames, 1, this);
		if (selectedIndex != -1) {
			this.channelTagsLayout.setSelectedIndex(selectedIndex);
		}
		this.screenshotsView.setAdapter(new ScreenshotAdapter(this, detail.screenshots));
		this.descView.setText(detail.description);
		// Links the page to the locally known app for this package, which sets up the button.
		// bindAppModel also accepts null.
		this.bindAppModel(X8DataModel.getInstance(this).findAppByPackage(detail.packageName));
	}

	@Override
	public final void onResult(int error, AppDetail detail) {
		// A null detail means failure. Either way, View.post queues the work on the UI thread
		// rather than running it inside this callback.
		if (detail == null) {
			this.rootView.post(new DetailRefreshTask(this, error));
		} else {
			this.rootView.post(new DetailUpdateTask(this, detail));
		}
	}

	/**
	 * Rebinds the local app model. The package watch is shared with the task model, so clearing
	 * the app keeps the old watch while a task is bound; another model replaces it. Models are
	 * compared by reference: a new instance for the same package requests the watch again.
	 */
	private void bindAppModel(X8DataModel.AppDataModel m) {
		if (this.appDataModel != m) {
			if (this.appDataModel != null && (this.taskModel == null || m != null)) {
				X8DataModel.getInstance(this).cancelAppWatch(this.appDataModel.packageName, this);
			}
			if (m != null) {
				X8DataModel.getInstance(this).requestAppWatch(m.packageName, this);
			}
		}
		// appDataModel is set before bindTaskModel, which reads it to decide whether the old
		// task's package watch is cancelled.
		this.appDataModel = m;
		if (m != null) {
			this.bindTaskModel(m.task);
		} else {
			// With no app, the bound task is kept and only the button is refreshed.
			this.updateDownloadButton();
		}
	}

	/**
	 * Swaps the task. The old task's inject listener is always dropped, but its package watch only
	 * when no app model is bound, and the new task gets both. The same instance skips
	 * registration, while the button is redrawn on every call.
	 */
	private void bindTaskModel(X8DataModel.AppTaskModel m) {
		if (this.taskModel != m) {
			if (this.taskModel != null) {
				X8DataModel.getInstance(this).unregisterInjectListener(this.taskModel.taskId, this);
				if (this.appDataModel == null) {
					X8DataModel.getInstance(this).cancelAppWatch(this.taskModel.appPkg, this);
				}
			}
			if (m != null) {
				X8DataModel.getInstance(this).registerInjectListener(m.taskId, this);
				X8DataModel.getInstance(this).requestAppWatch(m.appPkg, this);
			}
		}
		this.taskModel = m;
		this.updateDownloadButton();
	}

	/**
	 * Maps task status to button text and state. 1, 2, 7 and 8 show progress (state 1). 3 and 4
	 * show progress with resume or retry text (state 2), and 9 matches 4. 0, 5, 6 and 10 show
	 * plain text in state 0. Any other status leaves the button unchanged.
	 */
	private void updateButtonForTask(X8DataModel.AppTaskModel task) {
		switch (task.status) {
			case 0:
				// Reads taskModel's type, which is the same object as task since every caller
				// passes taskModel.
				if (this.taskModel.type == 1) {
					this.downloadButton.setCurrentText(getString(R.string.download));
					this.downloadButton.setState(0);
				} else {
					this.downloadButton.setCurrentText(getString(R.string.load_plugin));
					this.downloadButton.setState(0);
				}
				break;
			case 1:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setState(1);
				break;
			case 2:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setState(1);
				break;
			case 3:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setCurrentText(getString(R.string.resume));
				this.downloadButton.setState(2);
				break;
			case 4:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setCurrentText(getString(R.string.please_retry));
				this.downloadButton.setState(2);
				break;
			case 5:
				this.downloadButton.setCurrentText(getString(R.string.install));
				this.downloadButton.setState(0);
				break;
			case 6:
				this.downloadButton.setCurrentText(getString(R.string.pending));
				this.downloadButton.setState(0);
				break;
			case 7:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setState(1);
				break;
			case 8:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setState(1);
				break;
			case 9:
				this.downloadButton.setProgressText("", task.progress);
				this.downloadButton.setCurrentText(getString(R.string.please_retry));
				this.downloadButton.setState(2);
				break;
			case 10:
				this.downloadButton.setCurrentText(getString(R.string.install2));
				this.downloadButton.setState(0);
		}
	}

	/**
	 * Enabled unless the app's server info disables download; the label then follows the same
	 * branch order as onClick.
	 */
	private void updateDownloadButton() {
		if (this.appDataModel != null && this.appDataModel.serverInfo != null
				&& this.appDataModel.serverInfo.downloadDisabled) {
			this.downloadButton.setEnabled(false);
		} else {
			this.downloadButton.setEnabled(true);
		}
		if (this.appDataModel != null && this.appDataModel.isX8Version) {
			this.downloadButton.setCurrentText(getString(R.string.start_app));
			this.downloadButton.setState(0);
		} else if (this.appDataModel != null && this.appDataModel.installed && this.appDataModel.filterStatus < 0) {
			this.downloadButton.setCurrentText(getString(R.string.start_app));
			this.downloadButton.setState(0);
		} else if (this.appDataModel != null && this.appDataModel.installed) {
			// Installed app: only an injection task shows its status; otherwise the plugin-load
			// text.
			if (this.taskModel != null && this.taskModel.type == 2) {
				this.updateButtonForTask(this.taskModel);
			} else {
				this.downloadButton.setCurrentText(getString(R.string.load_plugin));
				this.downloadButton.setState(0);
			}
		} else if (this.appDataModel != null) {
			if (this.taskModel != null) {
				this.updateButtonForTask(this.taskModel);
			} else {
				this.downloadButton.setCurrentText(getString(R.string.download));
				this.downloadButton.setState(0);
			}
		} else if (this.taskModel != null) {
			this.updateButtonForTask(this.taskModel);
		} else {
			this.downloadButton.setCurrentText("WTF");
			this.downloadButton.setState(0);
		}
	}

	/**
	 * Download task click by status: 0 and 3 enqueue, 1 and 2 stop, 4 removes the task and
	 * enqueues the same model again, and 5 opens the install flow with action 3. Other statuses do
	 * nothing.
	 */
	private void handleTaskAction() {
		switch (this.taskModel.status) {
			case 0:
				X8DataModel.getInstance(this).enqueueDownload(this.taskModel);
				break;
			case 1:
			case 2:
				X8DataModel.getInstance(this).stopDownload(this.taskModel);
				break;
			case 3:
				X8DataModel.getInstance(this).enqueueDownload(this.taskModel);
				break;
			case 4:
				X8DataModel.getInstance(this).removeTask(this.taskModel);
				X8DataModel.getInstance(this).enqueueDownload(this.taskModel);
				break;
			case 5:
				this.openInstallFlow(3);
				break;
		}
	}

	/**
	 * The task id is sent in preference to the package. With no task, appDataModel must be
	 * non-null, which each caller's branch ensures.
	 */
	private void openInstallFlow(int action) {
		Intent intent = new Intent(this, InstallOrInjectFlowActivity.class);
		if (this.taskModel != null) {
			intent.putExtra("task_id", this.taskModel.taskId);
		} else {
			intent.putExtra("app_pkg", this.appDataModel.packageName);
		}
		intent.putExtra("action", action);
		this.startActivity(intent);
	}

	/**
	 * Clicks on an injection task: status 0 opens action 2, 6 to 8 only show a tip, 9 opens action 2
	 * (the inject resets the failed task), 10 opens action 1. Statuses 1 to 5 do nothing here.
	 */
	private void resolveTaskAction() {
		switch (this.taskModel.status) {
			case 0:
				this.openInstallFlow(2);
				break;
			case 6:
			case 7:
			case 8:
				Toast.makeText(this, R.string.inject_control_tip,
						Toast.LENGTH_SHORT).show();
				break;
			case 9:
				this.openInstallFlow(2);
				break;
			case 10:
				this.openInstallFlow(1);
				break;
		}
	}

	/**
	 * Launches the app's package, else the task's package; with neither bound it does nothing.
	 */
	private void openApp() {
		if (this.appDataModel != null) {
			AppUtils.launchApp(this, this.appDataModel.packageName);
		} else if (taskModel != null) {
			AppUtils.launchApp(this, this.taskModel.appPkg);
		}
	}

	/**
	 * A task belongs to this page if its id matches the bound task or its package matches the
	 * bound app.
	 */
	private boolean matchesTask(X8DataModel.AppTaskModel task) {
		return (this.taskModel != null && this.taskModel.taskId == task.taskId) || (this.appDataModel != null &&
				this.appDataModel.packageName.equals(task.appPkg));
	}

	/**
	 * An app belongs to this page if its package matches the bound app's or the bound task's
	 * package.
	 */
	private boolean matchesApp(X8DataModel.AppDataModel m) {
		return (this.appDataModel != null && this.appDataModel.packageName.equals(m.packageName)) || (this.taskModel != null
				&& this.taskModel.appPkg.equals(m.packageName));
	}

	@Override
	public final void onTaskAdded(X8DataModel.AppTaskModel task) {
		if (matchesTask(task)) {
			this.bindTaskModel(task);
		}
	}

	@Override
	public final void onTaskUpdated(X8DataModel.AppTaskModel task) {
		if (matchesTask(task)) {
			this.bindTaskModel(task);
		}
	}

	@Override
	public final void onTaskRemoved(X8DataModel.AppTaskModel task) {
		// A matching removed task unbinds, dropping its inject listener and refreshing the button.
		if (matchesTask(task)) {
			this.bindTaskModel(null);
		}
	}

	@Override
	public final void onAppAdded(X8DataModel.AppDataModel m) {
		if (matchesApp(m)) {
			this.bindAppModel(m);
		}
	}

	@Override
	public final void onAppChanged(X8DataModel.AppDataModel m) {
		if (matchesApp(m)) {
			this.bindAppModel(m);
		}
	}

	@Override
	public final void onAppRemoved(X8DataModel.AppDataModel m) {
		if (matchesApp(m)) {
			this.bindAppModel(m);
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the watch for the app's package, or for the task's when no app is bound, and
		// removes the task's inject listener. A taskId of 0 is taken as no task.
		String pkg = null;
		int taskId = 0;
		if (this.appDataModel != null) {
			pkg = this.appDataModel.packageName;
		}
		if (this.taskModel != null) {
			taskId = this.taskModel.taskId;
			if (pkg == null)
				pkg = this.taskModel.appPkg;
		}
		if (pkg != null) {
			X8DataModel.getInstance(this).cancelAppWatch(pkg, this);
		}
		if (taskId != 0) {
			X8DataModel.getInstance(this).unregisterInjectListener(taskId, this);
		}
		super.onDestroy();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	@Override
	public final void onIndexSelected(int index) {
		ItemBrief channel = null;
		if (appDetail != null && appDetail.channels != null && appDetail.channels.length > index) {
			channel = appDetail.channels[index];
		}
		if (channel != null) {
			if (this.appId != channel.id) {
				this.appId = channel.id;
				loadApp(this.appId);
			}
		} else {
			Log.e("AppDetailActivity", "[onItemClick] no channel for index " + index);
		}
	}

	/**
	 * Shows the loading state and requests the detail with this activity as the callback, so the
	 * reply arrives in onResult.
	 */
	private void loadApp(int appId) {
		this.emptyView.setVisibility(View.VISIBLE);
		this.contentView.setVisibility(View.GONE);
		this.emptyView.showLoading();
		X8DataModel.getInstance(this).fetchAppDetail(appId, this);
	}
}
