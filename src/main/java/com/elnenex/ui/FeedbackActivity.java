/*
 * Collects a feedback report and sends it through the server API. The report holds a type, a
 * description, an optional email and optional app info from the launching intent. The type grid
 * highlights the tapped cell and stores its position. Submit checks type, then description, then
 * email format, showing a toast for the first failure. A global layout listener scrolls the form
 * to the description while the soft keyboard is open and back to the top otherwise.
 */
package com.elnenex.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenex.R;
import com.elnenex.app.AppConfig;
import com.elnenex.model.DeviceInfo;
import com.elnenex.model.FeedbackInfo;
import com.elnenex.model.ServerApi;
import com.elnenex.model.X8DataModel;
import com.elnenex.util.AppUtils;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener {
	private Toolbar toolbar;
	private ScrollView scrollView;
	private TextView appInfoView;
	GridView typesGrid;
	private EditText descInput;
	private EditText emailInput;
	private TextView qqView;
	private Button submitButton;
	/**
	 * Optional app from the "app_info" extra. When it is null the app line is hidden and the
	 * feedback carries no app fields.
	 */
	private PackageInfo packageInfo;

	/**
	 * Grid position of the chosen type, -1 until a cell is tapped.
	 */
	int selectedType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adjust-resize shrinks the visible frame when the keyboard opens, which onGlobalLayout
		// measures. The keyboard starts hidden.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.setContentView(R.layout.activity_feedback);

		this.toolbar = findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.scrollView = findViewById(R.id.content);
		this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		this.appInfoView = findViewById(R.id.app_2_feedback);

		this.typesGrid = findViewById(R.id.types);
		typesGrid.setOnItemClickListener(this);

		this.descInput = findViewById(R.id.desc);

		this.emailInput = findViewById(R.id.email);
		this.emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		this.qqView = findViewById(R.id.qq);
		this.qqView.setOnClickListener(this);

		// The group link is shown only for the QQ account type.
		if (AppConfig.getInstance().snAccountType != AppConfig.SN_ACCOUNT_TYPE.QQ) {
			this.qqView.setVisibility(View.GONE);
		}

		this.submitButton = findViewById(R.id.submit);
		this.submitButton.setOnClickListener(this);

		Intent intent = this.getIntent();

		this.packageInfo = intent.getParcelableExtra("app_info");
		if (this.packageInfo == null) {
			this.appInfoView.setVisibility(View.GONE);
		} else {
			String appInfo = getString(R.string.feedback_app_tip);
			appInfo += this.packageInfo.applicationInfo.loadLabel(getPackageManager());
			appInfo += " ";
			appInfo += this.packageInfo.versionName;
			this.appInfoView.setText(appInfo);
		}

		this.typesGrid.setAdapter(new FeedbackGridAdapter(this));

		this.qqView.setText(getString(R.string.player_qq_group_tip, getString(R.string.player_qq_group)));
		this.setTitle(R.string.menu_feedback);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.getSupportActionBar().setTitle(title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Restyles the visible cells: the tapped one blue, the rest gray. The loop covers as many
		// children as typeStringIds has entries and stops at the first missing child.
		this.selectedType = position;
		Resources res = getResources();
		for (int i = 0; i < typeStringIds.length; ++i) {
			TextView tv = (TextView)this.typesGrid.getChildAt(i);
			if (tv == null) {
				break;
			}
			if (tv == view) {
				tv.setTextColor(res.getColor(R.color.blue));
				tv.setBackgroundResource(R.drawable.rect_blue);
			} else {
				tv.setTextColor(res.getColor(R.color.dark_gray));
				tv.setBackgroundResource(R.drawable.rect_gray);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this.qqView) {
			AppUtils.openQqQrCode(this);
		} else if (v == this.submitButton) {
			// typeNo is the position plus one, so 0 means no type is chosen and the first cell
			// sends 1.
			int typeNo = this.selectedType + 1;
			String desc =this.descInput.getText().toString().trim();
			String email = this.emailInput.getText().toString().trim();
			if (typeNo == 0) {
				Toast.makeText(this, R.string.feedback_no_type_tip,
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(desc)) {
				Toast.makeText(this, R.string.feedback_no_desc_tip,
						Toast.LENGTH_SHORT).show();
			} else if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
				Toast.makeText(this, R.string.feedback_bad_email_tip,
						Toast.LENGTH_SHORT).show();
			} else {
				ServerApi api = X8DataModel.getInstance(this).getServerApi();
				DeviceInfo devInfo = AppUtils.getDeviceInfo(this);
				FeedbackInfo info = new FeedbackInfo();
				info.type = typeNo;
				info.email = email;
				if (this.packageInfo != null) {
					info.appName = this.packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					info.packageName = this.packageInfo.packageName;
					info.versionName = this.packageInfo.versionName;
				}
				info.content = desc;
				// The server's reply goes to FeedbackResultListener, built with this activity.
				api.sendFeedback(devInfo, info, new FeedbackResultListener(this));
			}
		}
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		this.scrollView.getWindowVisibleDisplayFrame(r);
		// Keyboard height is the root height minus the visible bottom. With a 1920 px root and a
		// bottom of 1100, that gives 820, over 100, so the form scrolls to the description's top.
		int screenHeight = this.scrollView.getRootView().getHeight();
		int keypadHeight = screenHeight - r.bottom;
		if (keypadHeight > 100) { // keyboard is popped up.
			int y = this.descInput.getTop();
			this.scrollView.scrollTo(0, y);
		} else {
			this.scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * Six type labels; their count bounds the restyling loop in onItemClick.
	 */
	int[] typeStringIds = {
			R.string.feedback_crash,
			R.string.feedback_install,
			R.string.feedback_update,
			R.string.feedback_acc,
			R.string.feedback_suggest,
			R.string.feedback_other,
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the layout listener added in onCreate.
		this.scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
}
