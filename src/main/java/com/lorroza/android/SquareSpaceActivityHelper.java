/*
 * Static helpers shared by the app's activities cover four areas: setting up the custom action
 * bar, building the account picker dialog, opening a post editor, and writing diagnostic logs.
 * setupActionBar resets the bar, and the setupActionBar*Button methods then post their changes
 * through a Handler. Error reports become stack-trace text through buildExMessage and traceLog,
 * which queue them to one background LogThread. That thread appends queued messages to a
 * date-named file in the app's files directory about every two seconds. sendDebugLogEmail later
 * renames that file, copies it to external storage and attaches the copy to an email.
 */
package com.lorroza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorroza.android.data.Blog;
import com.lorroza.android.data.DatabaseHelper;
import com.lorroza.android.data.Post;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SquareSpaceActivityHelper {
	/**
	 * Created lazily by the first traceLog call while the class lock is held, and never replaced,
	 * so every queued message goes to the file chosen when the thread started.
	 */
	private static LogThread logThread;
	public static final int ICO_BAR_POST = 0;
	public static final int ICO_BAR_MANAGE = 1;
	public static final int ICO_BAR_STATS = 4;
	public static final String BIG_DATE_FORMAT = "EEEE, MMMMM d - hh:mm aaa";

	/**
	 * Resets the bar before screen-specific buttons are enabled: it sets the logo, chooses the
	 * title and hides the four optional buttons. The title falls back from site title to site name
	 * to site id, and this happens only when switchListener is non-null and more than one account
	 * is stored. Example: two accounts and an activeUser with no title but the name "Blog A" give
	 * the title "Blog A". Every other case uses singleAccountTitle.
	 */
	public static void setupActionBar(Activity activity,
			final DatabaseHelper databaseHelper, final WebAccount activeUser,
			Integer screenLogo, final Runnable switchListener,
			String singleAccountTitle) {

		ImageView homeButton = (ImageView) activity
				.findViewById(R.id.actionHome);
		if (homeButton != null) {

			if (screenLogo != null) {
				homeButton.setImageResource(screenLogo);
				homeButton.setVisibility(View.VISIBLE);
			} else {
				homeButton.setVisibility(View.GONE);
			}
		}

		if (switchListener != null) {
			if (databaseHelper.countAccounts() > 1) {

				View.OnClickListener onClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						switchListener.run();
					}
				};

				// There is no null check on the next two views, so a layout used with a
				// switchListener and several accounts must contain both R.id.mainTitle and
				// R.id.actionSwitch.
				TextView mainTitle = (TextView) activity
						.findViewById(R.id.mainTitle);
				mainTitle.setOnClickListener(onClickListener);

				View switchButton = activity.findViewById(R.id.actionSwitch);
				switchButton.setVisibility(View.VISIBLE);
				switchButton.setOnClickListener(onClickListener);

				if (activeUser != null) {
					if (activeUser.getSiteTitle() != null) {
						setActionBarTitle(activity, activeUser.getSiteTitle());
					} else {
						if (activeUser.getSiteName() != null) {
							setActionBarTitle(activity,
									activeUser.getSiteName());
						} else {
							setActionBarTitle(activity,
									activeUser.getSiteId());
						}
					}
				} else {
					setActionBarTitle(activity, singleAccountTitle);
				}
			} else {
				setActionBarTitle(activity, singleAccountTitle);
			}
		} else {
			setActionBarTitle(activity, singleAccountTitle);
		}

		// Each optional button may be missing from a layout, so a null lookup is skipped. Screens
		// turn the buttons back on afterwards through the setupActionBar*Button helpers.
		View button = activity.findViewById(R.id.actionAdd);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		button = activity.findViewById(R.id.actionReply);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		button = activity.findViewById(R.id.actionRefresh);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		button = activity.findViewById(R.id.actionEditingMode);
		if (button != null) {
			button.setVisibility(View.GONE);
		}

	}

	public static void setupActionBarAddButton(Activity activity,
			Runnable listener, Handler mHandler) {

		setupActionBarButton(activity, listener, R.id.actionAdd, null, mHandler);

	}

	public static void setupActionBarRefreshButton(Activity activity,
			Runnable listener, Handler mHandler) {

		setupActionBarButton(activity, listener, R.id.actionRefresh, null,
				mHandler);

	}

	public static void setupActionBarReplyButton(Activity activity,
			Runnable listener, Handler mHandler) {

		setupActionBarButton(activity, listener, R.id.actionReply, null,
				mHandler);

	}

	/**
	 * A false showButton passes a null listener, which makes setupActionBarButton hide the view. A
	 * true value shows the view with the editing_mode_button animation.
	 */
	public static void setupActionBarEditModeButton(Activity activity,
			boolean showButton, Runnable listener, Handler mHandler) {
		if (showButton) {
			setupActionBarButton(activity, listener, R.id.actionEditingMode,
					R.anim.editing_mode_button, mHandler);
		} else {
			setupActionBarButton(activity, null, R.id.actionEditingMode, null,
					mHandler);
		}

	}

	/**
	 * The change is posted rather than applied at once, so it runs on the handler's thread after
	 * this method returns. A show request made right after setupActionBar therefore lands after
	 * the synchronous hide. A non-null listener makes the button visible with a click handler and
	 * an optional animation, and a null listener sets it to GONE.
	 */
	private static void setupActionBarButton(final Activity activity,
			final Runnable listener, final int viewId, final Integer animation,
			Handler mHandler) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View button = activity.findViewById(viewId);
				if (button != null) {
					if (listener != null) {
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								if (listener != null) {
									listener.run();
								}
							}
						});

						button.setVisibility(View.VISIBLE);
						if (animation != null) {
							Animation fadeInAnimation = AnimationUtils
									.loadAnimation(activity, animation);
							button.startAnimation(fadeInAnimation);
						}

					} else {
						button.setVisibility(View.GONE);
					}
				}
			}
			
		});
		
	}

	public static void setActionBarTitle(Activity activity, String title) {
		TextView mainTitle = (TextView) activity.findViewById(R.id.mainTitle);

		if (mainTitle != null) {
			mainTitle.setText(title);
		}

	}

	/**
	 * The account list is read once, when the dialog is built, so the clicked index maps straight
	 * into users. After a pick, removeDialog discards the managed dialog so the next showing
	 * rebuilds it with the current accounts.
	 */
	public static Dialog createAccountsDialog(
			final SquareSpaceContext context, final Activity activity,
			final int dialogId, final AccountChangeListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				context.getContext());
		final List<WebAccount> users = context.getDatabaseHelper()
				.getAllUsers();

		builder.setTitle("Choose account");
		builder.setAdapter(new AccountsAdapter(context, R.layout.account_row,
				users), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Store the active user

				WebAccount u = users.get(which);

				// The chosen account is stored as active and refreshed before the listener runs,
				// so the listener already sees the new account.
				ActiveAccountHelper.setActiveUserAndRefresh(u, context);

				if (listener != null) {
					listener.onAccountChanged(u);
				}

				activity.removeDialog(dialogId);
			}
		});

		AlertDialog alert = builder.create();
		alert.getListView().setSelector(R.drawable.list_item_selector);
		// Tapping outside the dialog only closes it, and the active account stays the same.
		alert.setCanceledOnTouchOutside(true);
		return alert;

	}

	/**
	 * For non-V6 accounts, a null or quick-post blog opens the post-style chooser, and any other
	 * blog opens the text editor. V6 accounts always open the text editor. Each branch logs one
	 * analytics event and one local log line.
	 */
	public static void post(WebAccount user, Activity act, Blog blog,
			String collectionId) {

		if (!user.isV6()) {

			if (blog == null || blog.isQuickPost()) {
				PostStyleViewController.callMe(act, collectionId);
				FlurryAgent.logEvent("No Choosing - creating new post for V6");
				AppUtils.logI("No Choosing - creating new post for V6");
			} else {
				PostViewController.callMe(act, Post.Type.text, null,
						collectionId);

				FlurryAgent
						.logEvent("No Choosing - creating new post of type "
								+ Post.Type.text.toString());
				AppUtils.logI("No Choosing - creating new post of type "
						+ Post.Type.text.toString());
			}

		} else {
			PostViewController.callMe(act, Post.Type.text, null, collectionId);

			FlurryAgent.logEvent("No Choosing - creating new post of type "
					+ Post.Type.text.toString());
			AppUtils.logI("No Choosing - creating new post of type "
					+ Post.Type.text.toString());
		}

	}

	/**
	 * Renders one row per account, with a primary line from the site title or site name and a
	 * secondary line whose content depends on the V6 flag.
	 */
	public static class AccountsAdapter extends ArrayAdapter<WebAccount> {

		protected List<WebAccount> items;
		protected SquareSpaceContext context;
		protected int rowResourceId;

		public AccountsAdapter(SquareSpaceContext context, int rowResourceId,
				List<WebAccount> items) {
			super(context.getContext(), rowResourceId, items);
			this.items = items;
			this.context = context;
			this.rowResourceId = rowResourceId;
		}

		protected ImageView mainHolder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a row only when no recycled view is supplied, and otherwise reuses
			// convertView.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowResourceId, null);
			}

			WebAccount o = items.get(position);
			if (o != null) {
				TextView primaryText = (TextView) v
						.findViewById(R.id.SiteName);
				TextView secondaryText = (TextView) v
						.findViewById(R.id.BlogName);

				// With a site title, non-V6 rows hide the secondary line. V6 rows show the default
				// collection name there, or "<not selected>".
				if (o.getSiteTitle() != null) {
					primaryText.setText(o.getSiteTitle());

					if (!o.isV6()) {
						secondaryText.setVisibility(View.GONE);
					} else {

						String n = o.getDefaultCollectionName();
						if (n == null) {
							n = "<not selected>";
						}
						secondaryText.setText(n);
					}

				} else {
					// Without a site title, V6 rows show "identifier - collection", for example
					// "mysite - <no default page>". Non-V6 rows show "username - journal", where
					// the journal is the active blog looked up through context.
					primaryText
							.setText((o.getSiteName() != null ? o.getSiteName()
									: "<no site name>"));

					secondaryText.setVisibility(View.VISIBLE);

					if (o.isV6()) {
						String secondaryValue = o.getWebsiteIdentifier()
								+ " - ";
						String n = o.getDefaultCollectionName();
						if (n == null) {
							n = "<no default page>";
						}
						secondaryText.setText(secondaryValue + n);
					} else {
						String secondaryValue = o.getUsername() + " - ";

						Blog blog = o.getActiveBlog(context);
						if (blog != null) {
							secondaryText.setText(secondaryValue
									+ blog.getName());
						} else {
							secondaryText.setText(secondaryValue
									+ "<no journal>");
						}
					}

				}

			}
			return v;
		}
	}

	public interface AccountChangeListener {
		public void onAccountChanged(WebAccount newAccount);
	}

	public static void hideKeyboard(Activity activity, View target) {

		AppUtils.logI("hideKeyboard");

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard attached to the target view's window, and flags 0 applies no
		// extra conditions.
		imm.hideSoftInputFromWindow(target.getWindowToken(), 0);

	}

	public static void addErrorReport(String message, Context context) {

		// A new Exception records the caller's stack, so the log shows where the report was raised
		// even when no real exception exists.
		Exception t = new Exception();
		traceLog(context, message, t);

	}

	public static void addErrorReport(String message, Context context,
			Object map) {

		Exception t = new Exception();

		// When the extra object is a Map, its "faultString" entry is appended to the message. A
		// missing entry appends the text "null".
		if (map != null && map instanceof Map<?, ?>) {
			message = message + " Fault String::"
					+ ((Map<?, ?>) map).get("faultString");
		}

		traceLog(context, message, t);

	}

	public static void addErrorReport(String message, Throwable t,
			Context context) {
		traceLog(context, message, t);
	}

	public static void addErrorReport(Throwable t, Context context) {
		traceLog(context, null, t);
	}

	/**
	 * Logs the throwable, then rethrows Errors and RuntimeExceptions unchanged. Any other
	 * throwable is only logged, and the method returns normally.
	 */
	public static void addRuntimeErrorReport(Throwable t, Context context) {
		addErrorReport(null, t, context);

		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

	}

	/**
	 * Being synchronized and static means concurrent first calls still start only one LogThread.
	 * The message is only queued here, and the file write happens later on that thread.
	 */
	public synchronized static void traceLog(Context context, String message) {

		if (logThread == null) {
			logThread = new LogThread(getLogFileName(context));
			logThread.start();
		}
		logThread.addMessage(message);

		AppUtils.logI(message);

	}

	public static void traceLog(Context context, String message, Throwable t) {
		String exMessage = buildExMessage(message, t);
		traceLog(context, exMessage);

	}

	/**
	 * Puts the message before the printed stack trace. Example: "Save failed" gives "Save
	 * failed\njava.lang.Exception\n\tat …", and a null message gives text that starts with "\n".
	 */
	public static String buildExMessage(String message, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();

		String s = message == null ? "" : message;
		return s + "\n" + sw.toString();
	}

	public static File getLogFileName(Context context) {
		Calendar cal = Calendar.getInstance();

		// The month is zero-based, so 3 March 2024 gives "log_2024_2_3.log".
		File logfile = new File(context.getFilesDir(), "log_" + cal.get(Calendar.YEAR) + "_"
				+ cal.get(Calendar.MONTH) + "_" + cal.get(Calendar.DAY_OF_MONTH) + ".log");
		return logfile;
	}

	/**
	 * Appends the current time in 10-second units plus ".txt" to the full path. The result of
	 * renameTo is ignored, so the returned File may not exist. The LogThread keeps its original
	 * path, and its next write recreates that file.
	 */
	public static File moveLogFile(Context context) {
		File file = getLogFileName(context);
		// append the current time to the file name
		File movedFile = new File(file.getAbsolutePath()
				+ (System.currentTimeMillis() / 10000) + ".txt");
		file.renameTo(movedFile);
		return movedFile;
	}

	/**
	 * addMessage and writeLogMessages both lock the thread object, so a message cannot be added
	 * while the queue is being drained.
	 */
	private static class LogThread extends Thread {
		private List<String> logMessages;

		private File logfile;

		private LogThread(File logfile) {
			logMessages = new LinkedList<String>();
			this.logfile = logfile;
		}

		public synchronized void addMessage(String message) {
			logMessages.add(message);
		}

		@Override
		public void run() {
			while (!this.isInterrupted()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				writeLogMessages(logfile);
			}
		}

		/**
		 * Opens the file in append mode on each pass and prefixes each message with a
		 * "yyyy-MM-dd-HH-mm-ss" timestamp, for example "2024-03-03-14-05-09 text". Each message
		 * leaves the queue before it is written. An IOException is ignored, so messages taken out
		 * before the failure are not put back.
		 */
		private synchronized void writeLogMessages(File logfile) {
			try {
				FileWriter fw = new FileWriter(logfile, true);
				PrintWriter pw = new PrintWriter(fw);
				while (logMessages.size() > 0) {
					String message = logMessages.remove(0);
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss");
					pw.print(df.format(Calendar.getInstance().getTime()));
					pw.print(" ");
					pw.println(message);
				}
				pw.flush();
				fw.flush();
				fw.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Wraps both the process-wide default handler and the current thread's handler, each around
	 * whatever was installed before. The instanceof checks make repeated calls leave an existing
	 * wrapper in place, so errors are not logged twice.
	 */
	public static void replaceExceptionHandler(Context context) {
		Thread.UncaughtExceptionHandler defExHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		if (!(defExHandler instanceof SquareSpaceDefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new SquareSpaceDefaultExceptionHandler(
					context, defExHandler));
		}

		Thread.UncaughtExceptionHandler exceptionHandler = Thread.currentThread()
				.getUncaughtExceptionHandler();
		if (!(exceptionHandler instanceof SquareSpaceDefaultExceptionHandler)) {
			Thread.currentThread().setUncaughtExceptionHandler(
					new SquareSpaceDefaultExceptionHandler(context,
							exceptionHandler));
		}
	}

	public static void sendEmail(String to, String subject, String body,
			File f, Context context) {

		// Builds a plain-text ACTION_SEND intent and opens it through a chooser. The attachment is
		// added as a file Uri only when f is non-null.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		// to
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { to });
		// subject
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// file
		if (f != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(f));
		}
		// body
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}

	/**
	 * Returns true when any of the five network types reports itself available. It returns false
	 * only when at least one type is reported and none is available. Example: Wi-Fi reported but
	 * unavailable, with the other four null, gives false. A missing ConnectivityManager, or null
	 * for all five types, counts as access.
	 */
	public static boolean hasNetworkAccess(Context context) {
		boolean result = true;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (null != connMgr) {
			// check available network types individually:
			NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wimax = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			NetworkInfo bt = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
			NetworkInfo et = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

			if ((wifi != null && wifi.isAvailable())
					|| (mobile != null && mobile.isAvailable())
					|| (wimax != null && wimax.isAvailable())
					|| (bt != null && bt.isAvailable())
					|| (et != null && et.isAvailable())) {
				result = true;
			} else {
				// no network info at all is treated as having access
				result = !(wifi != null || mobile != null || wimax != null
						|| bt != null || et != null);
			}
		}
		return result;
	}

	public static void sendDebugLogEmail(Context context) {

		// Starts from the log file renamed by moveLogFile and copies it into a directory on
		// external storage that this method does not create. The email starts even when the copy
		// fails, in which case the failure is only logged.
		File file = SquareSpaceActivityHelper.moveLogFile(context);

		if (null == file) {
			Toast.makeText(context, "No log files", Toast.LENGTH_LONG).show();
			return;
		}

		final File outFile = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "com" + File.separator + "squarespace"
				+ File.separator + "android", file.getName());

		try {
			BufferedReader bin = new BufferedReader(new FileReader(file));
			BufferedWriter bout = new BufferedWriter(
					new FileWriter(outFile)
			);
			String temp;
			while (true) {
				temp = bin.readLine();
				if (temp == null)
					break;
				// readLine strips line terminators, so a "\n" is added back after each line.
				bout.write(temp+"\n");
			}
			bout.flush();
			bout.close();
			bin.close();

		} catch (IOException e) {

			AppUtils.logE("", e);

		}

		SquareSpaceActivityHelper.sendEmail("support@vendor.example",
				"Error Log", "Error Log", outFile, context);
	}

}
