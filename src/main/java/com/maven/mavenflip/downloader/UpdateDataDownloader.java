/*
 * Refreshes the app's catalog from a web service in the background. It downloads publication XML,
 * saves each response to a private file, parses it, and writes publications, issues, banners,
 * categories and app-wide settings into the repository, with the main writes inside a transaction.
 * doInBackground chooses one of three paths: with a Publish argument it fetches only that
 * publication's issues for App.year; without one, a resource string selects either the
 * year-filtered flow or the general flow. Both no-argument flows then load categories, mark owned
 * billing purchases as bought, refresh permissions for logged-in users and clear the
 * loadingPublishs and loadingIssues flags on the MavenFlipApp instance, which also holds the
 * shared year, lastcd, openFromPush and theme state. Only the general flow posts a sticky
 * EventUpdatedCompleted at the end.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.billingclient.api.Purchase;
import com.devsmart.android.IOUtils;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.PublishIssue;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.BillingUtil;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes zero or one Publish and always returns null with no progress updates, so results show only
 * through repository writes, fields on the App object and, in the general flow, an EventBus event.
 */
public class UpdateDataDownloader extends AsyncTask<Publish, Void, Void> {

	Context context;
	/**
	 * Repository used for the transactional writes; DownloadCategories reassigns it to the
	 * read-only repository.
	 */
	Repository datasource;
	MavenFlipApp App;

	/**
	 * The given context is cast directly to MavenFlipApp here and in several methods below, so the
	 * caller must pass the application object itself, not an activity.
	 */
	public UpdateDataDownloader(Context context) {
		super();
		this.context = context;
		App = (MavenFlipApp) context.getApplicationContext();
		datasource = ((MavenFlipApp) context).getDatasourceWrite();
	}

	@Override
	protected Void doInBackground(Publish... params) {
		// No argument means a full refresh. An empty filtro_ano_inicial resource selects the
		// general flow, and any other value selects the year-filtered flow, which adds App.year to
		// its request.
		if (params.length == 0) {
			if (context.getResources().getString(R.string.filtro_ano_inicial)
					.equals(""))
				doInBackground();
			else
				doInBackgroundByYear();
		} else {
			// Only the first Publish is used; any further arguments are ignored.
			doInBackgroundIssues(params[0]);
		}
		return null;
	}

	/**
	 * Fetches one publication's issues for App.year, caches the response as issue-<cd>.xml, and
	 * replaces that publication's stored issues. Every exception is logged and swallowed, so
	 * callers cannot tell success from failure except through the repository.
	 */
	private void doInBackgroundIssues(Publish pub) {
		try {
			// With cd 12 the request becomes <base>?cd=12&ano=<App.year>, plus an optional encoded
			// username.
			String urlString = context.getResources().getString(
					R.string.urlWebservicePublish)
					+ "?cd=" + pub.getCd() + "&ano=" + App.year;
			if ("true".equals(context.getResources().getString(
					R.string.send_username_to_service))) {
				String username = App.getDatasourcereadonly().getConfig(
						"USER");
				if (username != null && !username.isEmpty()) {
					// Encoding keeps spaces and ampersands from breaking the query; for example "a
					// b&c" becomes a+b%26c.
					urlString += "&username=" + URLEncoder.encode(username, "UTF-8");
				}
			}
			URL url = new URL(urlString);
			URLConnection conexao = url.openConnection();
			conexao.setReadTimeout(context.getResources().getInteger(
					R.integer.readtimeout));
			conexao.setConnectTimeout(context.getResources().getInteger(
					R.integer.conntimeout));
			conexao.connect();

			InputStream input = new BufferedInputStream(conexao.getInputStream());
			OutputStream output = context.openFileOutput("issue-"
					+ pub.getCd() + ".xml", Context.MODE_PRIVATE);

			// Copies the body in 51200-byte chunks while counting bytes, so an empty response can
			// be told apart from a real issue list.
			byte data[] = new byte[51200];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			// Zero bytes means the service returned nothing for this year, so the stored issues
			// stay unchanged and the auto-download calls are skipped.
			if (total > 0) {
				FileInputStream xml = context.openFileInput("issue-"
						+ pub.getCd() + ".xml");
				IssuesXmlParser parser = new IssuesXmlParser();
				ArrayList<Issue> issues = parser.parseXml(xml);
				// Issues are stored under the publication's database id, not its cd.
				datasource.updateIssueFromXMLissues(pub.getDbId(), issues);
				// Auto downloads are deleted and queued again only after a non-empty list has been
				// stored.
				App.deleteAutoDownloads();
				App.autoDownloadIssues();

			} else
				Log.d("maven", "Publicacao " + pub.getCd()
						+ " nao possui edicoes para o ano " + App.year);
		} catch (Exception e) {
			Log.e("maven", "erro ao atualizar ", e);
			e.printStackTrace();
		} finally {
			// This runs in finally, so the flag is reset after success, after an empty response
			// and after any exception.
			App.loadingIssues = false;
		}
	}

	/**
	 * Year-filtered full refresh. It saves the publish response as publish.xml, parses
	 * publications together with their issues, banners and theme, and stores everything in one
	 * transaction. A failure before parsing leaves publishs null, and the method then only clears
	 * the loading flags and returns.
	 */
	private void doInBackgroundByYear() {
		ArrayList<PublishIssue> publishs = null;
		URL url;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			String urlString = null;
			// The URL is chosen in order: a non-empty ep resource wins, then cd, then the year
			// alone. For example, ep X with App.lastcd "7" gives ?ep=X&ano=<year>&cd=7.
			if (!context.getResources().getString(R.string.ep).equals("")) {
				urlString = context.getResources().getString(
						R.string.urlWebservicePublish)
						+ "?ep="
						+ context.getResources().getString(R.string.ep)
						+ "&ano=" + App.year;
				String lastcd = App.lastcd;
				if (lastcd != null && !lastcd.isEmpty()) {
					urlString += "&cd=" + lastcd;
				}
			} else if (!context.getResources().getString(R.string.cd)
					.equals("")) {
				urlString = context.getResources().getString(
						R.string.urlWebservicePublish)
						+ "?cd="
						+ context.getResources().getString(R.string.cd)
						+ "&ano="
						+ App.year;

			} else {
				urlString = context.getResources().getString(
						R.string.urlWebservicePublish)
						+ "?ano="
						+ App.year;
			}
			if ("true".equals(context.getResources().getString(
					R.string.enable_test_mode)))
				urlString += "&test=yes";
			if ("true".equals(context.getResources().getString(
					R.string.send_username_to_service))) {
				String username = App.getDatasourcereadonly().getConfig(
						"USER");
				if (username != null && !username.isEmpty()) {
					urlString += "&username=" + URLEncoder.encode(username, "UTF-8");

				}
			}
			url = new URL(urlString);
			Log.i("URLFLIP by year", url.toString());
			// The inner finally closes the output, input and connection even when the copy fails;
			// the exception still reaches the outer catch, which skips parsing.
			try {
				connection = (HttpURLConnection) url.openConnection();
				if (connection != null) {
					connection.setReadTimeout(context.getResources().getInteger(
							R.integer.readtimeout));
					connection.setConnectTimeout(context.getResources().getInteger(
							R.integer.conntimeout));
					connection.connect();

					// input stream to read file - with 8k buffer
					input = new BufferedInputStream(connection.getInputStream());
					// Output stream to write file

					connection.getContentLength();
					output = context.openFileOutput("publish.xml",
							Context.MODE_PRIVATE);
					byte data[] = new byte[51200];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
				}
			} finally {
				if (output != null) {
					output.flush();
					output.close();
				}
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			FileInputStream xml = context.openFileInput("publish.xml");

			PublishsXmlParser parser = new PublishsXmlParser(context);
			publishs = parser.parseXml(xml);
			ArrayList<Banner> banners = parser.getBanners();
			// The theme is set on App before its zip is fetched. DownloadZipTheme catches its own
			// I/O errors, so a failed theme download does not stop the database update.
			App.mavenTheme = parser.getTheme();
			if (App.mavenTheme != null) {
				App.mavenTheme.saveTheme(context.getApplicationContext());
				DownloadZipTheme(parser.getTheme());
			}
			// All writes below run between beginTran and endTrans. endTrans is in finally so the
			// transaction is always closed, and an exception thrown here is only logged.
			try {
				datasource.beginTran();
				// App-wide settings come only from the first publication. An empty list leaves the
				// stored config, the App flags and device registration untouched.
				if (publishs.size() > 0) {
					datasource.setConfig(
							"installURL",
							publishs.get(0).getInstallUrl());
					datasource.setConfig("postIt",
							publishs.get(0).getPostItUrl());
					datasource.setConfig("pushURL",
							publishs.get(0).getPushUrl());
					datasource.setConfig("registerUrl",
							publishs.get(0).getRegisterUrl());
					datasource.setConfig("cadastroUrl",
							publishs.get(0).getCadastroUrl());
					datasource.setConfig(
							"permissionUrl",
							publishs.get(0).getPermissionUrl());
					// An empty permission URL leaves App.isPermission as it was; it is not cleared
					// here.
					if(!publishs.get(0).getPermissionUrl().equals("")){
						App.isPermission = true;
					}
					datasource.setConfig("forgetUrl",
							publishs.get(0).getForgetUrl());
					datasource.setConfig(
							"urlForgetUsername",
							publishs.get(0).getUrlForgetUsername());
					datasource.setConfig(
							"allowRegister",
							publishs.get(0).getAllowRegister() ? "true"
									: "false");
					datasource.setConfig("allowForget",
							publishs.get(0).getAllowForget() ? "true"
									: "false");
					datasource.setConfig("contactUrl",
							publishs.get(0).getContactUrl());
					App.allowRegister = publishs.get(0)
							.getAllowRegister();
					App.allowForget = publishs.get(0).getAllowForget();
					App.contactUrl = publishs.get(0).getContactUrl();
					// Registration steps: with no MAVEN_ID the app registers itself. With a
					// MAVEN_ID but no TOKEN_ID it sends the stored REG_ID to the backend if there
					// is one. An existing token is only logged.
					if (datasource.getConfig("MAVEN_ID")
							.isEmpty()) {
						((MavenFlipApp) context).registerInMavenFlip();
					} else {
						String tokenId = datasource
								.getConfig("TOKEN_ID");
						if (tokenId == null || tokenId.length() == 0) {
							if (!datasource.getConfig(
									"REG_ID").isEmpty()) {
								String regId = datasource
										.getConfig("REG_ID");
								((MavenFlipApp) context)
										.sendRegistrationIdToBackend(regId);
							} else {
								Log.d("Maven",
										"Nao consegui pegar o REG_ID do MyC2DM");
							}
						} else {
							Log.d("Maven", "Token ID = " + tokenId);
						}
					}
				}
				// Each parsed publication goes through updatePublish; the returned object's
				// getDbId keys its issues, and it replaces the parsed entry in the list.
				for (int i = 0; i < publishs.size(); i++) {
					PublishIssue p = datasource.updatePublish(publishs.get(i));
					datasource.updateIssueFromXMLissues(p.getDbId(),
							p.getEditions());
					publishs.set(i, p);
				}

				// App banners are cleared and rebuilt from the feed on every run. Each one is
				// tagged with place App before it is stored, and Zip banners have their archive
				// downloaded right away, inside the transaction.
				datasource.deleteAllAppBanners();
				for (Banner banner : banners) {
					banner.setPlace("App");
					Banner storedBanner = datasource.createBanner(banner);
					if (storedBanner.getType().equals("Zip")) {
						DownloadZipBanner(storedBanner);
					}
				}
			} catch (Exception e) {
				Log.d("UpdateDataDownloader", e.getMessage());
			} finally {

				datasource.endTrans();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// publishs is still null when building the URL, downloading or parsing failed. Categories,
		// the purchase sync and permissions are then skipped, but both loading flags are still
		// cleared.
		if (publishs == null) {
			((MavenFlipApp) context).loadingPublishs = false;
			((MavenFlipApp) context).loadingIssues = false;
			return;
		}
		DownloadCategories();
		App.loadingPublishs = false;
		App.registerInstallMavenId();
		App.loadingIssues = false;
		// For each owned purchase, only its first SKU is looked up. A matching issue is marked
		// bought and saved; purchases with no matching issue are skipped. The billing client is
		// disconnected once the list has been processed.
		final BillingUtil billingUtil = new BillingUtil(context);
		billingUtil.getProductsOwned(new BillingUtil.OnQueryPurchaseListener() {

			@Override
			public void getPurchaseProducts(
					List<? extends Purchase> listPurchase) {
				for (int i = 0; i < listPurchase.size(); i++) {
					String sku = listPurchase.get(i).getSkus().get(0);
					Issue issue = ((MavenFlipApp) context)
							.getDatasourcereadonly().getIssueBySku(sku);
					if (issue != null) {
						issue.setBuy(1);
						((MavenFlipApp) context).getDatasourcereadonly()
								.updateIssuePricePlayBySku(issue);
					}
				}
				billingUtil.disconnect();

			}

			@Override
			public void hasSubscription(boolean hasSubs) {
			}
		});
		// Permissions are refreshed only for a logged-in user.
		if(App.isLogin){
			App.DownloadPermission(context);
		}
	}


	/**
	 * General refresh. Unlike the year flow, it sends a timestamp and can ask the server to purge
	 * its page cache after a push. It stores only the publications inside the transaction and
	 * fetches their issues afterwards. It ends by letting the current activity handle a pending
	 * push, syncing purchases and posting the completion event.
	 */
	private void doInBackground() {

		ArrayList<PublishIssue> publishs = null;
		// Holds the stored LASTIMESTAMP, or 0 when there is none. The per-publication issue
		// requests further down reuse it.
		long timestamp = 0;
		// Read before the flag is cleared below, so the issue requests are sent as a push's too.
		boolean fromPush = "yes".equals(App.openFromPush);
		try {
			try {
				String lastTime = App.getDatasourcereadonly().getConfig(
						"LASTIMESTAMP");
				if (lastTime != null && !lastTime.isEmpty()) {
					// A non-numeric stored value throws here, and the outer catch abandons the
					// whole download, leaving publishs null.
					timestamp = Long.parseLong(lastTime);
				}

				URL url;
				String urlString = null;

				Log.d("maven", "url publish "
						+ context.getResources().getString(
								R.string.urlWebservicePublish));
				// An empty publish URL resource skips the download and only registers the app, so
				// publishs stays null and the method returns after clearing the flags.
				if (!context.getResources()
						.getString(R.string.urlWebservicePublish).isEmpty()) {
					if (!context.getResources().getString(R.string.ep)
							.equals("")) {
						urlString = context.getResources().getString(
								R.string.urlWebservicePublish)
								+ "?ep="
								+ context.getResources().getString(R.string.ep);
						String lastcd = App.lastcd;
						if (lastcd != null && !lastcd.isEmpty()) {
							urlString += "&cd=" + lastcd;
						}
					} else if (!context.getResources().getString(R.string.cd)
							.equals("")) {
						urlString = context.getResources().getString(
								R.string.urlWebservicePublish)
								+ "?cd="
								+ context.getResources().getString(R.string.cd);
					} else {
						urlString = context.getResources().getString(
								R.string.urlWebservicePublish)
								+ "?service=banca";
					}
					if ("true".equals(context.getResources().getString(
							R.string.enable_test_mode)))
						urlString += "&test=yes";
					if ("true".equals(context.getResources().getString(
							R.string.send_username_to_service))) {
						String username = App.getDatasourcereadonly()
								.getConfig("USER");
						if (username != null && !username.isEmpty()) {
							urlString += "&username=" + URLEncoder.encode(username, "UTF-8");

						}
					}
					// After a push, a fresh timestamp is always sent and stored. Otherwise it is
					// renewed only when the stored one is more than 600000 ms old. For example,
					// stored 1000000 with now 1400000 is a gap of 400000, so 1000000 is sent
					// again; at now 1700000 the gap is 700000 and a new value is stored.
					if ("yes".equals(App.openFromPush)) {
						timestamp = System.currentTimeMillis();
						urlString += "&timestamp=" + timestamp;
						App.getDatasourceWrite().setConfig("LASTIMESTAMP",
								String.valueOf(timestamp));
					} else {
						if (System.currentTimeMillis() - timestamp > 600000L) {
							timestamp = System.currentTimeMillis();
							urlString += "&timestamp=" + timestamp;
							App.getDatasourceWrite().setConfig("LASTIMESTAMP",
									String.valueOf(timestamp));
						} else {
							urlString += "&timestamp=" + timestamp;
						}
					}
					url = new URL(urlString);
					Log.i("URLFLIP", url.toString());
					URLConnection conexao = url.openConnection();

					// Both branches set the same timeouts, disable caches and add the same
					// headers. The cast only matches the scheme, and the Purge-Page-Flip header is
					// sent only when the app was opened from a push.
					if (urlString.startsWith("https")) {
						HttpsURLConnection conexaos = (HttpsURLConnection) conexao;
						conexaos.setReadTimeout(context.getResources()
								.getInteger(R.integer.readtimeout));
						conexaos.setUseCaches(false);
						conexaos.setConnectTimeout(context.getResources()
								.getInteger(R.integer.conntimeout));
						conexaos.setRequestProperty("Connection", "keep-alive");
						if ("yes".equals(App.openFromPush)) {
							conexaos.setRequestProperty("Purge-Page-Flip", "1");
						}
						conexaos.connect();
						conexaos.getContentLength();
					} else {
						HttpURLConnection conexaos = (HttpURLConnection) conexao;
						conexaos.setReadTimeout(context.getResources()
								.getInteger(R.integer.readtimeout));
						conexaos.setUseCaches(false);
						conexaos.setConnectTimeout(context.getResources()
								.getInteger(R.integer.conntimeout));
						conexaos.setRequestProperty("Connection", "keep-alive");
						if ("yes".equals(App.openFromPush)) {
							conexaos.setRequestProperty("Purge-Page-Flip", "1");
						}
						conexaos.connect();
						conexaos.getContentLength();
					}
					// input stream to read file - with 8k buffer
					InputStream input = new BufferedInputStream(
							conexao.getInputStream());
					// Output stream to write file

					OutputStream output = context.openFileOutput("publish.xml",
							Context.MODE_PRIVATE);
					byte data[] = new byte[51200];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();

					input.close();

					FileInputStream xml = context.openFileInput("publish.xml");
					PublishsXmlParser parser = new PublishsXmlParser(context);
					publishs = parser.parseXml(xml);
					Log.d("maven", "DEBUG ACHEI " + publishs.size());
					ArrayList<Banner> banners = parser.getBanners();
					// a failure while applying the theme does not stop the update
					try {
						App.mavenTheme = parser.getTheme();
						if (App.mavenTheme != null) {
							App.mavenTheme.saveTheme(context.getApplicationContext());
							DownloadZipTheme(parser.getTheme());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// This transaction has no catch. A write failure runs endTrans and then
					// reaches the outer catch, but publishs is already assigned, so the
					// per-publication issue step below still runs.
					try {
						datasource.beginTran();
						// Uses the same first-publication settings and registration steps as the
						// year flow.
						if (publishs.size() > 0) {
							datasource.setConfig("installURL",
									publishs.get(0).getInstallUrl());
							datasource.setConfig("postIt",
									publishs.get(0).getPostItUrl());
							datasource.setConfig("pushURL",
									publishs.get(0).getPushUrl());
							datasource.setConfig("registerUrl",
									publishs.get(0).getRegisterUrl());
							datasource.setConfig("cadastroUrl",
									publishs.get(0).getCadastroUrl());
							datasource.setConfig(
									"permissionUrl",
									publishs.get(0).getPermissionUrl());
							if(!publishs.get(0).getPermissionUrl().equals("")){
								App.isPermission = true;
							}
							datasource.setConfig("forgetUrl",
									publishs.get(0).getForgetUrl());
							datasource.setConfig(
									"urlForgetUsername",
									publishs.get(0).getUrlForgetUsername());
							datasource.setConfig(
									"allowRegister",
									publishs.get(0).getAllowRegister() ? "true"
											: "false");
							datasource.setConfig("allowForget",
									publishs.get(0).getAllowForget() ? "true"
											: "false");
							datasource.setConfig("contactUrl",
									publishs.get(0).getContactUrl());
							App.allowRegister = publishs.get(0)
									.getAllowRegister();
							App.allowForget = publishs.get(0).getAllowForget();
							App.contactUrl = publishs.get(0).getContactUrl();
							if (datasource.getConfig("MAVEN_ID")
									.isEmpty()) {
								((MavenFlipApp) context).registerInMavenFlip();
							} else {
								String tokenId = datasource
										.getConfig("TOKEN_ID");
								if (tokenId == null || tokenId.length() == 0) {
									if (!datasource.getConfig(
											"REG_ID").isEmpty()) {
										String regId = datasource
												.getConfig("REG_ID");
										((MavenFlipApp) context)
												.sendRegistrationIdToBackend(regId);
									} else {
										Log.d("Maven",
												"Nao consegui pegar o REG_ID do MyC2DM");
									}
								} else {
									Log.d("Maven", "Token ID = " + tokenId);
								}
							}
						}
						// Only publications are stored here; their issues are fetched afterwards,
						// outside the transaction.
						for (int i = 0; i < publishs.size(); i++) {
							Log.d("maven d", "DEBUG PUBLISH " + i);
							PublishIssue p = datasource.updatePublish(publishs.get(i));
							publishs.set(i, p);
						}
						datasource.deleteAllAppBanners();
						for (Banner banner : banners) {
							banner.setPlace("App");
							Banner storedBanner = datasource.createBanner(banner);
							if (storedBanner.getType().equals("Zip")) {
								DownloadZipBanner(storedBanner);
							}
						}
					} finally {
						datasource.endTrans();
					}

				} else {
					datasource.getConfig("MAVEN_ID");
					((MavenFlipApp) context).registerInMavenFlip();
				}

			} catch (Exception e) {
				try {
					Log.e("maven error", "erro ao baixar", e);
					e.printStackTrace(System.out);
				} catch (Exception e2) {
					Log.e("Downloader maven", e2.getLocalizedMessage(), e2);
					e2.printStackTrace(System.out);
				}
			}
		} finally {
			// Runs whether or not the download succeeded, so a push is handled by at most one
			// refresh.
			App.openFromPush = "";
		}

		// Reached when the URL resource was empty or when anything up to parsing failed.
		if (publishs == null) {
			Log.d("maven debug", "Publish e nulo!");
			((MavenFlipApp) context).loadingPublishs = false;
			((MavenFlipApp) context).loadingIssues = false;
			return;
		}

		DownloadCategories();
		((MavenFlipApp) context).loadingPublishs = false;
		((MavenFlipApp) context).registerInstallMavenId();
		if (publishs != null) {
			// With several publications, each one gets its own ?cd= request and issue-<cd>.xml
			// file. A failure for one is printed, and the loop moves on to the next.
			if (publishs.size() > 1) {
				for (Publish pub : publishs) {
					try {
						String urlString = context.getResources().getString(
								R.string.urlWebservicePublish)
								+ "?cd=" + pub.getCd();
						if ("true"
								.equals(context
										.getResources()
										.getString(R.string.enable_test_mode)))
							urlString += "&test=yes";
						if ("true"
								.equals(context
										.getResources()
										.getString(
												R.string.send_username_to_service))) {
							String username = App
									.getDatasourcereadonly().getConfig(
											"USER");
							if (username != null && !username.isEmpty()) {
								urlString += "&username=" + URLEncoder.encode(username, "UTF-8");
							}
						}
						// After a push, each publication request gets a new current timestamp,
						// which is also stored as LASTIMESTAMP; otherwise the value chosen earlier
						// is sent.
						if (fromPush) {
							timestamp = System.currentTimeMillis();
							urlString += "&timestamp=" + timestamp;

							App.getDatasourceWrite().setConfig(
									"LASTIMESTAMP",
									String.valueOf(timestamp));
						}
						urlString += "&timestamp=" + timestamp;
						URL url = new URL(urlString);
						URLConnection conexao = url.openConnection();
						conexao.setReadTimeout(context.getResources()
								.getInteger(R.integer.readtimeout));
						conexao.setUseCaches(false);
						conexao.setConnectTimeout(context.getResources()
								.getInteger(R.integer.conntimeout));
						conexao.setRequestProperty("Connection",
								"Keep-Alive");
						if (fromPush) {
							conexao.setRequestProperty("Purge-Page-Flip",
									"1");
						}
						conexao.connect();
						InputStream input = new BufferedInputStream(
								conexao.getInputStream());
						conexao.getContentLength();
						OutputStream output = context.openFileOutput("issue-"
								+ pub.getCd() + ".xml", Context.MODE_PRIVATE);
						// The finally closes both streams even when the copy throws, before the
						// exception is caught per publication.
						try {
							byte data[] = new byte[51200];
							int count;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}
							output.flush();
						} finally {
							output.close();
							input.close();
						}
						FileInputStream xml = context.openFileInput("issue-"
								+ pub.getCd() + ".xml");
						IssuesXmlParser parser = new IssuesXmlParser();
						ArrayList<Issue> issues = parser.parseXml(xml);
						datasource.updateIssueFromXMLissues(pub.getDbId(),
								issues);
						// Called after each publication's issues are stored, so auto downloads are
						// rebuilt once per publication.
						App.deleteAutoDownloads();
						App.autoDownloadIssues();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// With a single publication there is no second request: publish.xml is copied to
				// issue-<cd>.xml and parsed again as an issue list. An empty list throws at get(0)
				// and is only logged.
				FileInputStream input = null;
				try {
					Publish pub = publishs.get(0);
					File original = new File(context.getFilesDir(),
							"publish.xml");
					File destino = new File(context.getFilesDir(),
							"issue-" + pub.getCd() + ".xml");
					IOUtils.copyFile(original, destino);
					Log.d("maven",
							"Abrindo xml " + destino.getAbsolutePath()
									+ " existe " + destino.exists());
					if (destino.exists()) {
						input = context.openFileInput("issue-"
								+ pub.getCd() + ".xml");

						IssuesXmlParser parser = new IssuesXmlParser();
						ArrayList<Issue> issues = parser.parseXml(input);
						datasource.updateIssueFromXMLissues(pub.getDbId(),
								issues);
						App.deleteAutoDownloads();
						App.autoDownloadIssues();
					}
				} catch (Exception e) {
					Log.e("maven", e.getMessage(), e);
				} finally {
					try {
						input.close();
					} catch (Exception e) {
					}
				}
			}
			try {
				// Runs in both branches. The current activity, if there is one, is cast to
				// MavenFlipBaseActivity and asked to handle the push; any exception, including a
				// failed cast, is only logged.
				MavenFlipBaseActivity activity = (MavenFlipBaseActivity) App.getCurrentActivity();
				if(activity != null)
					activity.tratarOpenPush();
			} catch (Exception e) {
				Log.e("maven", e.getMessage(), e);
			}
		}
		((MavenFlipApp) context).loadingIssues = false;
		// Uses the same purchase sync as the year flow: each owned SKU's issue is marked bought
		// and the client is disconnected.
		final BillingUtil billingUtil = new BillingUtil(context);
		billingUtil.getProductsOwned(new BillingUtil.OnQueryPurchaseListener() {

			@Override
			public void getPurchaseProducts(
					List<? extends Purchase> listPurchase) {
				for (int i = 0; i < listPurchase.size(); i++) {
					String sku = listPurchase.get(i).getSkus().get(0);
					Issue issue = ((MavenFlipApp) context)
							.getDatasourcereadonly().getIssueBySku(sku);
					if (issue != null) {
						issue.setBuy(1);
						((MavenFlipApp) context).getDatasourcereadonly()
								.updateIssuePricePlayBySku(issue);
					}
				}
				billingUtil.disconnect();

			}

			@Override
			public void hasSubscription(boolean hasSubs) {
			}
		});
		if(App.isLogin){
			App.DownloadPermission(context);
		}
		// Posted as sticky, so a subscriber that registers later still receives it. Only this flow
		// posts it, and only when publishs was non-null.
		EventBus.getDefault().postSticky(new EventUpdatedCompleted());

	}

	/**
	 * Downloads a Zip banner's archive and extracts it next to itself. I/O and URL errors are
	 * printed rather than rethrown, so the banner loop in the caller's transaction keeps going.
	 */
	private void DownloadZipBanner(Banner banner) {
		URL url = null;
		try {

			if (banner.getType().equals("Zip")) {
				url = new URL(banner.getSrc());
			}
			URLConnection conection = url.openConnection();
			conection.setReadTimeout(context.getResources().getInteger(
					R.integer.readtimeout));
			conection.setConnectTimeout(context.getResources().getInteger(
					R.integer.conntimeout));
			conection.connect();
			InputStream input = new BufferedInputStream(conection.getInputStream());

			conection.getContentLength();

			// For dbId 5 the archive is written to <filesDir>/Zip/5/5 and extracted into
			// <filesDir>/Zip/5/.
			String path = context.getFilesDir() + "/Zip/" + banner.getDbId()
					+ "/";
			File dir = new File(path);
			dir.mkdirs();
			String zipPath = path + banner.getDbId();

			OutputStream output = new BufferedOutputStream(
					new FileOutputStream(zipPath, true));

			byte data[] = new byte[65536];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();

			File f = new File(context.getFilesDir()
					+ "/Zip/" + banner.getDbId() + "/" + banner.getDbId());

			f.mkdirs();

			// Descompacta na pasta

			new Decompress(zipPath, context.getFilesDir()
					+ "/Zip/" + banner.getDbId() + "/").unzip();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the category XML, saves it as category.xml, and replaces all stored categories when
	 * parsing returns a list. An empty URL resource makes this a no-op, a null parse result keeps
	 * the existing categories, and errors are printed.
	 */
	private void DownloadCategories() {
		try {
			String urlCat = context.getResources().getString(
					R.string.urlWebserviceCategory);
			if (urlCat == null || urlCat.isEmpty())
				return;
			URL url = new URL(urlCat);
			URLConnection conexao = url.openConnection();
			conexao.setReadTimeout(context.getResources().getInteger(
					R.integer.readtimeout));
			conexao.setConnectTimeout(context.getResources().getInteger(
					R.integer.conntimeout));
			conexao.connect();
			InputStream input = new BufferedInputStream(conexao.getInputStream());

			conexao.getContentLength();
			OutputStream output = context.openFileOutput("category.xml",
					Context.MODE_PRIVATE);

			byte data[] = new byte[51200];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);

			}

			output.flush();
			output.close();
			input.close();
			FileInputStream xml = context.openFileInput("category.xml");
			CategoriesXmlParser parser = new CategoriesXmlParser();
			ArrayList<Category> cat = parser.parseXml(xml);
			if (cat != null) {
				datasource = ((MavenFlipApp) context)
						.getDatasourcereadonly();
				datasource.deleteAllCategories();
				// Categories are inserted in the order the parser returned them, after the old
				// ones were deleted.
				for (int i = 0; i < cat.size(); i++) {
					datasource.createCategory(cat.get(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Downloads the theme archive, empties the Theme folder, extracts the archive there and asks
	 * App to reload the theme images. An invalid theme URL returns before any file is touched.
	 */
	private void DownloadZipTheme(Theme Theme) {
		try {

			URL url = null;
			if (URLUtil.isValidUrl(Theme.getUrlTheme())) {
				url = new URL(Theme.getUrlTheme());
			}else{
				return;
			}
			URLConnection conection = url.openConnection();
			conection.setReadTimeout(context.getResources().getInteger(
					R.integer.readtimeout));
			conection.setConnectTimeout(context.getResources().getInteger(
					R.integer.conntimeout));
			conection.connect();
			InputStream input = new BufferedInputStream(conection.getInputStream());

			conection.getContentLength();

			String path = context.getFilesDir() + "/";
			String zipPath = path + "theme";
			File theme = new File(zipPath);
			// The old archive is deleted first because the stream below opens in append mode;
			// otherwise the new bytes would be added after the old ones.
			theme.delete();
			OutputStream output = new BufferedOutputStream(
					new FileOutputStream(zipPath, true));

			byte data[] = new byte[65536];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			// Clears the direct children of Theme/ before unzipping; File.delete does not remove
			// subdirectories that still contain files.
			path = context.getFilesDir() + "/" + "Theme" + "/";
			File dir = new File(path);
			dir.mkdirs();
			for (File arquivo : dir.listFiles()) {
				arquivo.delete();
			}

			new Decompress(zipPath, context.getFilesDir()
					+ "/Theme/").unzip();
			// Reached only when the download and extraction finished without an I/O error.
			App.loadThemeImages();

		} catch (MalformedURLException e) {
			Log.e("THEME", "Error on loading: " +Theme.getUrlTheme() );
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
