/*
 * Hosts the three calculator pages in one container and switches between them with three tab
 * layouts. Each page is an Itemframe made on its first selection and given AC plus the matching
 * fragment tag. After that it is only hidden or shown, so typed values stay while another tab is
 * in front. The first back press shows an exit hint for three seconds and is consumed; a second
 * press while the hint shows goes to the default handling.
 */
package com.example.oldmanphone;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class JisuanmainActivity extends FragmentActivity {
	private RelativeLayout moneylay;
	private RelativeLayout pricelay;
	private RelativeLayout numberlay;
	private FragmentManager fragmentManager;
	/**
	 * Stay null until their tab is first chosen or a restored page is found; hideFragments and
	 * setTabSelection test for null.
	 */
	private Itemframe moneyframe, priceframe, numberframe;

	private TextView exittishitext;
	/**
	 * Layout params of the three tabs, read once; the casts need each tab's parent to be a
	 * LinearLayout.
	 */
	private LinearLayout.LayoutParams params1, params2, params3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jisuanmain);
		exittishitext = (TextView) findViewById(R.id.exittishi);
		exittishitext.setVisibility(View.GONE);
		moneylay = (RelativeLayout) findViewById(R.id.xuexi_layout);
		pricelay = (RelativeLayout) findViewById(R.id.detection_layout);
		numberlay = (RelativeLayout) findViewById(R.id.news_layout);
		initViews();
	}

	/**
	 * 进行初始化操作
	 */
	private void initViews() {

		params1 = (LinearLayout.LayoutParams) moneylay.getLayoutParams();
		params2 = (LinearLayout.LayoutParams) pricelay.getLayoutParams();
		params3 = (LinearLayout.LayoutParams) numberlay.getLayoutParams();
		fragmentManager = getSupportFragmentManager();
		// Pages restored with a recreated screen are taken up again, so none is added twice.
		moneyframe = (Itemframe) fragmentManager.findFragmentByTag("money");
		priceframe = (Itemframe) fragmentManager.findFragmentByTag("price");
		numberframe = (Itemframe) fragmentManager.findFragmentByTag("number");
		moneylay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelection(0, 0);
			}
		});
		pricelay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelection(1, 0);
			}
		});
		numberlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelection(2, 0);
			}
		});

		// 第一次启动时选中第0个tab
		setTabSelection(0, 0);
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示总价，1表示单价，2表示重/数量。
	 */
	private void setTabSelection(int index, int direction) {
		// 每次选中之前先清除掉上次的选中状态
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Every tab is reset to grey with a bottom margin of 2; only the chosen one then gets
		// white and a bottom margin of 0.
		clearSelection();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		switch (index) {
		case 0:
			moneylay.setBackgroundResource(R.color.white);
			params1.setMargins(0, 0, 2, 0);
			moneylay.setLayoutParams(params1);

			if (moneyframe == null) {
				// 如果moneyframe为空，则创建一个并添加到界面上
				moneyframe = new Itemframe();
				// AC is set before add so the page's onCreateView builds the right labels; the
				// same string is the tag later found by findFragmentByTag.
				moneyframe.AC = "money";
				transaction.add(R.id.content, moneyframe, moneyframe.AC);
			} else {
				// 如果moneyframe不为空，则直接将它显示出来
				transaction.show(moneyframe);
			}
			break;
		case 1:
			pricelay.setBackgroundResource(R.color.white);

			params2.setMargins(0, 0, 2, 0);
			pricelay.setLayoutParams(params2);
			if (priceframe == null) {
				// 如果priceframe为空，则创建一个并添加到界面上
				priceframe = new Itemframe();
				priceframe.AC = "price";
				transaction.add(R.id.content, priceframe, priceframe.AC);
			} else {
				// 如果priceframe不为空，则直接将它显示出来
				transaction.show(priceframe);
			}
			break;
		case 2:
			numberlay.setBackgroundResource(R.color.white);
			params3.setMargins(0, 0, 2, 0);
			numberlay.setLayoutParams(params3);
			if (numberframe == null) {
				// 如果numberframe为空，则创建一个并添加到界面上
				numberframe = new Itemframe();
				numberframe.AC = "number";
				transaction.add(R.id.content, numberframe, numberframe.AC);
			} else {
				// 如果numberframe不为空，则直接将它显示出来
				transaction.show(numberframe);
			}
			break;
		}
		// Hiding the other pages and showing or adding the chosen one take effect together in this
		// single transaction.
		transaction.commit();
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		moneylay.setBackgroundResource(R.color.F1F1F1);
		pricelay.setBackgroundResource(R.color.F1F1F1);
		numberlay.setBackgroundResource(R.color.F1F1F1);
		params1.setMargins(0, 0, 2, 2);
		moneylay.setLayoutParams(params1);
		params2.setMargins(0, 0, 2, 2);
		pricelay.setLayoutParams(params2);
		params3.setMargins(0, 0, 2, 2);
		numberlay.setLayoutParams(params3);
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (moneyframe != null) {
			transaction.hide(moneyframe);
		}
		if (priceframe != null) {
			transaction.hide(priceframe);
		}
		if (numberframe != null) {
			transaction.hide(numberframe);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The search key is consumed and does nothing.
		case KeyEvent.KEYCODE_SEARCH:
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back while the hint is hidden shows it for 3000 ms and is consumed; while it is
			// shown, the press falls through to the default back handling.
			if (exittishitext.getVisibility() == View.GONE) {
				exittishitext.setVisibility(View.VISIBLE);
				final Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						exittishitext.setVisibility(View.GONE);
						h.removeCallbacks(this);
					}
				}, 3000);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

}
