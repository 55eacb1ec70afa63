/*
 * Shows links to the brand's Facebook, Instagram and Twitter pages and opens one when its click
 * handler runs. Each handler starts two activities: a plain ACTION_VIEW of the link from
 * openBrowser, and an intent from a static helper that asks the PackageManager whether the
 * network's app is installed. If it is not, the helper falls back to the web URL. After both
 * launches the handler logs a follow_activity analytics event that names the network. Any
 * exception is printed and swallowed, so a failed launch also skips that event.
 */
package com.beldeza.smartshine.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;

public class FollowActivity extends AppCompatActivity {

  private static final String TAG = "FollowActivity";

  /**
   * These three profile URLs are passed both to openBrowser and to the intent helpers.
   */
  String linkFacebook = "https://www.facebook.com/examplebrand";
  String linkTwitter = "https://twitter.com/examplebrand";
  String linkInstagram = "https://www.instagram.com/examplebrand";
  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.toolbar_tv_title)
  TextView tvTitle;
  @BindView(R.id.activity_follow_tv_fb)
  TextView tv_fb;
  @BindView(R.id.activity_follow_tv_insta)
  TextView tv_insta;
  @BindView(R.id.activity_follow_tv_twitter)
  TextView tv_twitter;
  @BindView(R.id.activity_follow_fb_info)
  TextView tv_fb_info;
  @BindView(R.id.activity_follow_insta_info)
  TextView tv_insta_info;
  @BindView(R.id.activity_follow_twitter_info)
  TextView tv_twitter_info;
  @BindView(R.id.activity_follow_iv_fb)
  ImageView iv_fb;
  @BindView(R.id.activity_follow_iv_insta)
  ImageView iv_insta;
  @BindView(R.id.activity_follow_iv_twitter)
  ImageView iv_twitter;
  @BindView(R.id.activity_follow_relative_fb)
  RelativeLayout relative_fb;
  @BindView(R.id.activity_follow_relative_insta)
  RelativeLayout relative_insta;
  @BindView(R.id.activity_follow_relative_twitter)
  RelativeLayout relative_twitter;
  /**
   * Each handler replaces this bundle with a new one before logging, so nothing carries over
   * between clicks.
   */
  private Bundle bundle;
  private FirebaseAnalytics analytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_follow);
    ButterKnife.bind(this);
    // analytics must be set before any handler runs; the handlers use it without a null check.
    analytics = FirebaseAnalytics.getInstance(this);
    initViews();
  }

  void initViews() {
    setSupportActionBar(toolbar);
    // getSupportActionBar returns the toolbar set on the line above, so this order is required.
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayUseLogoEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
    tvTitle.setText(getResources().getString(R.string.action_follow));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FollowActivity.this.finish();
      }
    });
  }

  public void fb_follow(View v) {
    try {
      // The browser is opened first and the helper's intent second. If either startActivity
      // throws, the analytics lines below are skipped.
      openBrowser(linkFacebook);
      startActivity(newFacebookIntent(getPackageManager(), linkFacebook));
      bundle = new Bundle();
      bundle.putString("follow_link", "facebook");
      analytics.logEvent("follow_activity", bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void insta_follow(View v) {
    try {
      // Here the order is reversed: the helper's intent starts first, then the browser view.
      startActivity(newIsntagramIntent(getPackageManager(), linkInstagram));
      openBrowser(linkInstagram);
      bundle = new Bundle();
      bundle.putString("follow_link", "instagram");
      analytics.logEvent("follow_activity", bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void twitter_follow(View v) {
    try {
      openBrowser(linkTwitter);
      startActivity(newTwitterIntent(getPackageManager(), linkTwitter));
      bundle = new Bundle();
      bundle.putString("follow_link", "twitter");
      analytics.logEvent("follow_activity", bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openBrowser(String link) {
    Log.i(TAG, "link : " + link);
    if (!link.startsWith("http://") && !link.startsWith("https://"))
      link = "http://" + link;
    Log.i(TAG, "link : " + link);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(link));
    // startActivity throws ActivityNotFoundException when nothing can handle the URI, and the
    // calling handler's catch swallows it.
    startActivity(i);
  }

  public static Intent newFacebookIntent(PackageManager pm, String url) {
    Uri uri;
    try {
      // getPackageInfo throws NameNotFoundException when the package is absent, which sends
      // control to the plain-URL fallback.
      pm.getPackageInfo("com.facebook.katana", 0);
      // The web URL is passed whole as the href query of an fb scheme URI without encoding, so the
      // installed app opens that page.
      uri = Uri.parse("fb://facewebmodal/f?href=" + url);
    } catch (PackageManager.NameNotFoundException e) {
      uri = Uri.parse(url);
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  public static Intent newIsntagramIntent(PackageManager pm, String url) {
    Uri uri;
    try {
      pm.getPackageInfo("com.instagram.android", 0);
      // When the package is found, the url argument is ignored and a fixed profile address is used
      // instead.
      uri = Uri.parse("https://www.instagram.com/examplebrand");
    } catch (PackageManager.NameNotFoundException e) {
      uri = Uri.parse(url);
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  public static Intent newTwitterIntent(PackageManager pm, String url) {
    Uri uri;
    try {
      // Follows the same probe-and-fallback shape as the Instagram helper, and url is used only
      // when the lookup throws.
      pm.getPackageInfo("com.twitter.android.PostActivity", 0);
      uri = Uri.parse("https://twitter.com/examplebrand");
    } catch (PackageManager.NameNotFoundException e) {
      uri = Uri.parse(url);
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }
}
