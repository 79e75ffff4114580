/*
 * Decides whether a request URL is blocked by matching it against path patterns and four host
 * sets. The sets are a bundled affiliate list, a built-in list merged with an asset hosts file, a
 * hosts file in the public Downloads directory, and a user set. One instance is built lazily, and
 * its constructor fills each static set only while it is empty. Both hosts files are parsed on the
 * app executor, so shouldBlock may see partly loaded sets just after construction. refresh
 * re-reads the enabled setting and reloads the Downloads file when its modification time changes.
 */
package com.valnoria.ui.adblock;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.valnoria.BrowserApp;
import com.valnoria.constants.AppConstants;
import com.valnoria.settings.AppSettings;
import com.valnoria.util.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AdBlocker {
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly constructed instance.
	 */
	private static volatile AdBlocker INSTANCE;

	/**
	 * Synchronized because readHosts fills it on an executor thread while shouldBlock may read it
	 * on another.
	 */
	private static final Set<String> downloadedHosts = Collections.synchronizedSet(new HashSet<String>());

	private static final Set<String> assetHosts = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * A plain set is enough here: it is filled on the constructing thread before the instance is
	 * published.
	 */
	private final static Set<String> affiliateHosts = new HashSet<>();
	private final static Set<String> userHosts = new HashSet<>();

	/**
	 * A fixed locale, so hosts lowercase the same whatever the device's language.
	 */
	private final static Locale locale = Locale.ROOT;

	// Known ad path patterns that ad hosts don't block but should be blocked
	private final static String[] adPathPatterns = {
		"/ad.gif",
		"/images_ad/",
		"/images/ad_",
		"/js/ads/",
		"/ad_js/",
		"/ads.js",
		"Public/js/duileft.js",
		"Public/js/duiright.js",
		"Public/js/floatleft.js",
		"Public/js/floatright.js",
		"myjs/alljs.js",
		"myjs/tongji.js",
		"myjs/playting.js",
		"myjs/playqian.js",
		"/images/uaredirect.js",
		"susu76.com/js/indextop.js",
		"susu76.com/js/layout.js",
		"susu76.com/js/app.js",
	};

	// Path substrings that should NOT be blocked (false-positive prevention)
	private final static String[] allowPatterns = {
		"iqiyi.com/ad/",
		"adblock",
	};

	/**
	 * The constructor creates this file empty if it is missing.
	 */
	private File hostsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"hosts.txt");
	/**
	 * Modification time seen at the last load; refresh compares it to detect edits.
	 */
	private long hostsFileModified;
	private final AppSettings settings;
	/**
	 * Cached copy of the ad-block setting; it changes only in the constructor and in refresh.
	 */
	private boolean enabled;

	/**
	 * The context is used only by the first call; later calls return the same instance whatever
	 * context they pass.
	 */
	public static AdBlocker getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (AdBlocker.class) {
				if (INSTANCE == null) {
					INSTANCE = new AdBlocker(context);
				}
			}
		}
		return INSTANCE;
	}

	private AdBlocker(Context context) {
		// If creating the file fails, for example without storage permission, hostsFileModified
		// stays 0, so refresh reloads once the file appears with a real timestamp.
		if (hostsFile.exists()) {
			hostsFileModified = hostsFile.lastModified();
		} else {
			try {
				if (hostsFile.createNewFile()) {
					hostsFileModified = hostsFile.lastModified();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		settings = AppSettings.getInstance(context);
		enabled = settings.isAdBlockPlus();


		// The sets are static, so these checks keep a set from being loaded twice.
		if (affiliateHosts.isEmpty()) {
			loadAffiliateHosts();
		}

		if (assetHosts.isEmpty()) {
			loadDefaultHosts(context);
		}

		if (downloadedHosts.isEmpty()) {
			loadDownloadedHosts();
		}
	}

	/**
	 * Example: the user edits Downloads/hosts.txt after startup, its lastModified no longer equals
	 * the stored value, and the set is cleared and re-read.
	 */
	public void refresh() {
		enabled = settings.isAdBlockPlus();
		if (hostsFile != null
			&& hostsFile.exists()
			&& hostsFileModified != hostsFile.lastModified()) {
			hostsFileModified = hostsFile.lastModified();
			loadDownloadedHosts();
		}
	}

	/**
	 * Load bundled known affiliate/ad hosts
	 */
	private void loadAffiliateHosts() {
		String[] affiliates = new String[] {
			"p.yiqifa.com",
			"union.click.jd.com",
			"yiqifa.com",
			"tajs.qq.com",
			"pingtcss.qq.com",
			"bzclk.baidu.com",
			"a.union.mi.com",
			"redirect.simba.taobao.com",
			"static.360buyimg.com",
			"img30.360buyimg.com",
			"ecmb.bdimg.com",
			"re.m.taobao.com",
			"mclick.simba.taobao.com",
			"y3.ifengimg.com",
			"ai.m.taobao.com",
			"s.click.taobao.com",
			"down.360safe.com",
			"dd.myapp.com",
			"a.gdown.baidu.com",
			"m.shouji.360tpcdn.com",
			"pp.myapp.com",
			"game.weixin.qq.com",
			"as.baidu.com",
			"appsearchcdn.baidu.com",
			"image.uc.cn",
			"bcscdn.baidu.com",
		};
		Collections.addAll(affiliateHosts, affiliates);
	}

	private void loadAdHosts() {
		String[] adblockHosts = {
			"ads.exosrv.com",
			"readserver.net",
			"1000dy.com",
			"51jumintong.com",
			"zymro.com",
			"cnzz.com",
			"pos.baidu.com",
			"ubmcmm.baidustatic.com",
			"eclick.baidu.com",
			"njs.hcm94alliance.com",
			"polkoa.com",
			"s.456juhd.com",
			"cpro.baidustatic.com",
			"js.chinaheh.com",
			"oki.xcyjzs.net",
			"www.hbtlwl.com",
			"js.goodemc.com",
			"ima.xcyjzs.net",
			"s.sscefsol.com",
			"c.dokrmob.com",
			"tu.bolimubei.com",
			"cg.bigbos.top",
			"imgcdn.xixiwan.net",
			"ms.liuliguo.com",
			"tu.miliqiji.com",
			"njs.reliancevalve.com",
			"abc.goodemc.com",
			"qd.maskbaby.com.cn",
			"s4.0594003.com",
			"vip.koukou7.com",
			"koukou7.com",
			"m1bgt01.nokia333.com",
			"s2.0594003.com",
			"www.google-analytics.com",
			"img.aahtek.com",
			"googleads.g.doubleclick.net",
			"cm.g.doubleclick.net",
			"pagead2.googlesyndication.com",
			"rwq.youle55.com",
			"img.twcczhu.com",
			"static.googleadsserving.cn",
			"kwflvcdn.000dn.com",
			"c.f1zd.com",
			"slb.sushouge.com",
			"a.xhnlf.com",
			"img.shentus.com",
			"www.51vipedu.com",
			"s1.keytui.com",
		};
		// Built-in hosts share assetHosts with the asset file, so both are checked together.
		Collections.addAll(assetHosts, adblockHosts);
	}

	/**
	 * Fetch hosts from the built-in list and the asset
	 */
	private void loadDefaultHosts(Context context) {
		// Load the default ad hosts
		loadAdHosts();

		// Load asset based hosts
		loadAssetHosts(context);
	}

	/**
	 * Load hosts from disk
	 */
	private void loadDownloadedHosts() {
		try {
			// Clearing first drops hosts removed from the file. Because reading is asynchronous,
			// the set is briefly empty or partial, and it stays empty if the file cannot be
			// opened.
			downloadedHosts.clear();
			if (hostsFile == null) {
				hostsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"hosts.txt");
			}
			// readHosts owns and closes the reader.
			readHosts(new InputStreamReader(new FileInputStream(hostsFile), "UTF-8"), downloadedHosts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load hosts from asset
	 */
	private void loadAssetHosts(final Context context) {
		try {
			AssetManager am = context.getAssets();
			InputStream in = am.open("hosts.txt");
			// readHosts owns and closes the asset stream.
			readHosts(new InputStreamReader(in, AppConstants.UTF8_CHARSET), assetHosts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once: parsing runs on the app executor, and the set fills in the background.
	 * Hosts are stored as written, not lowercased.
	 */
	private void readHosts(final InputStreamReader is, final Set<String> hostsList) {
		BrowserApp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(is);
					String line;
					while ((line = br.readLine()) != null) {
						// ignore empty lines and comments
						if (!line.isEmpty() && !line.startsWith("#")){
							// Replace 127.0.0.1 etc just in case something slipped...
							line = line.replace("127.0.0.1", "");
							line = line.replace("0.0.0.0", "");
							line = line.replace("::1", "");
							// Tabs are deleted rather than turned into spaces, so a host after a
							// tab survives once the address before it is removed.
							line = line.replace("\t", "");
							// Replace hosts comments
							int idx = line.indexOf("#");
							if (idx >= 0) {
								line = line.substring(0, idx);
							}
							String host = line.trim();
							// An entry left empty after stripping, or naming localhost itself, is
							// skipped.
							if (host.isEmpty() || host.equals("localhost")) {
								continue;
							}

							// Split space separated hosts
							while (host.contains(" ")) {
								int index = host.indexOf(" ");
								String split = host.substring(0, index);
								hostsList.add(split.trim());
								host = host.substring(index, host.length()).trim();
							}
							hostsList.add(host.trim());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing the buffered reader also closes the wrapped reader, so the second
					// close is only a fallback.
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						if (is != null)  {
							is.close();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		});
	}

	public boolean shouldBlock(final String urlString) {
		if (enabled && urlString != null) {
			// Locale.ROOT lowercasing keeps host matching independent of the device language.
			final String domain = UrlUtils.getDomain(urlString).toLowerCase(locale);
			final String hostName = UrlUtils.getHost(urlString).toLowerCase(locale);

			// Strip the scheme for pattern and host matching
			String pathPart = urlString;
			if (urlString.contains("://")) {
				int idx = urlString.indexOf("://");
				// Everything after "://" is kept, including path and query; a URL without a scheme
				// is used as-is.
				pathPart = urlString.substring(idx + 3);
			}

			// Check allow list first - don't block these even if host matches
			for (String allowed : allowPatterns) {
				// Substring match on the scheme-less URL, case-sensitive.
				if (pathPart.contains(allowed)) {
					return false;
				}
			}

			// Block if path contains known ad patterns
			for (String adPath : adPathPatterns) {
				// These patterns can also match within the host part, as with the entries that
				// include a domain.
				if (pathPart.contains(adPath)) {
					return true;
				}
			}

			if (affiliateHosts.contains(domain)) {
				return true;
			} else if (affiliateHosts.contains(hostName)) {
				return true;
			}
			else if (affiliateHosts.contains(pathPart.toLowerCase(locale))) {
				return true;
			}
			else if (affiliateHosts.contains(pathPart)) {
				return true;
			}
			else if (assetHosts.contains(domain)) {
				return true;
			}
			else if (assetHosts.contains(hostName)) {
				return true;
			}
			else if (assetHosts.contains(pathPart.toLowerCase(locale))) {
				return true;
			}
			else if (assetHosts.contains(pathPart)) {
				return true;
			}
			else if (downloadedHosts.contains(domain)) {
				return true;
			}
			else if (downloadedHosts.contains(hostName)) {
				return true;
			}
			else if (downloadedHosts.contains(pathPart.toLowerCase(locale))) {
				return true;
			}
			else if (downloadedHosts.contains(pathPart)) {
				return true;
			}
			else if (userHosts.contains(domain)) {
				return true;
			}
			else if (userHosts.contains(hostName)) {
				return true;
			}
			else if (userHosts.contains(pathPart.toLowerCase(locale))) {
				return true;
			}
			else if (userHosts.contains(pathPart)) {
				return true;
			}
		}
		// Reached when disabled, given null, or when nothing matched.
		return false;
	}
}
