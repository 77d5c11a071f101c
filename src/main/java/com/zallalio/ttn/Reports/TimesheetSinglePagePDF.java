/*
 * Builds a one-page weekly timesheet as HTML, shows it in a WebView, and turns it into PDF or
 * image output for printing, email or SMS. onCreate reads the week, client and project from the
 * launching Intent, builds the action bar and the sliding filter panels, and then
 * loadWebviewFromHtml joins the logo header, the timesheet grid and the signature footer into an
 * HTML template read from the assets. Print and email either render the WebView straight to a PDF
 * through PDFUtil, or go through ASyncSaveBitmapTask, which snapshots the WebView to image files,
 * may wrap them in a PDF, and hands off through myHandler to AsyncTaskRunner or sendSMS. The
 * action field records which output is in progress and is checked when each asynchronous step
 * finishes. Preferences such as showamount, showreceipt and pdftimeformat decide what the HTML
 * contains, and every toggle rebuilds it through refreshWebview.
 */
package com.zallalio.ttn.Reports;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PDFPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.zallalio.ttn.CaptureSignature;
import com.zallalio.ttn.ClientRepo;
import com.zallalio.ttn.Network.DiagnosticsUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.SpinnerObject;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.Structs.UserRepo;
import com.zallalio.ttn.Student;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.misc.LocaleHelper;
import com.zallalio.ttn.misc.PDFPrintDocumentAdapter;
import com.zallalio.ttn.misc.Slidemenu;
import com.zallalio.ttn.tejpratapsingh.utils.FileManager;
import com.zallalio.ttn.tejpratapsingh.utils.PDFUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Besides being the screen, the activity receives two callbacks: postAsyncCreateExpenseResult when
 * AsyncCreateExpense has written an expense PDF for printing, and postDiagnosticsUploadResult when
 * a DiagnosticsUpload started by submitDiagnotics completes.
 */
public class TimesheetSinglePagePDF extends Activity implements AsyncCreateExpense.AsyncCreateExpenseResponse, DiagnosticsUpload.DiagnosticsUploadResponse {

	private String 		TAG	= "PDFDOC1";
	private int 		padding = 20; // 20px left and right margin

	// A4 page size in points minus the margins
	private double 		pdfWidth = 595-(padding*2);
	/**
	 * With padding at 20 this works out to 555 by 802 points.
	 */
	private double 		pdfHeight = 842-(padding*2);

	private int 		dots_per_in	= 96;
	private int 		density		= 150;

	private String 		_ReportType;
	/**
	 * _Week is set from the Intent's week extra in onCreate and becomes the first part of every
	 * name built by getCleanedFileName, so the saved images, the bitmap-path PDF and the email
	 * attachment names all depend on it.
	 */
	private String 		_Week = "";
	private int 		_Client_Id2 = 0;
	private String 		_Week2 = "";

	private String 		m_weekStartDate;
	private String 		m_weekEndDate;
	private String 		m_weeknumber;
	private boolean 	m_adminuser;
	private boolean 	m_teamleader;
	private String 		m_userId;
	/**
	 * m_clientId and m_projectId hold ids as decimal strings, and "0" stands for no single client
	 * or project, which matches the id of the "<All>" entries AddPanel puts at the top of the
	 * spinners. The spinner listeners overwrite them, and each use parses them with
	 * Integer.parseInt, so they must stay numeric.
	 */
	private String 		m_clientId;
	private String 		m_projectId;
	/**
	 * m_sortday is always "report" in the shown code; it is passed unchanged to the TimeEntryRepo
	 * queries.
	 */
	private String 		m_sortday;
	private String 		m_DateField;
	private int 		m_receiptCount;

	/**
	 * m_imageFormat sets the suffix of the snapshot files and picks JPEG or PNG in saveBitmap.
	 * convertImageToPDF_PDFBox reads those snapshots with JPEGFactory, so the bitmap-to-PDF path
	 * expects the value to stay "jpg".
	 */
	private String 		m_imageFormat	= "jpg";
	private int			m_entryMethod   = 0;
	private String 		m_otTier1	    = "1.5";
	private String 		m_otTier2	    = "2";
	private int 		desiredHeight	= 1150;
	private int 		desiredWidth	= 754;
	/**
	 * m_pageCount is reset to 1 by each snapshot, and convertImageToPDF_PDFBox adds one A4 page
	 * for each numbered image up to it, so both methods must agree on the count.
	 */
	private int 		m_pageCount		= 1;
	private int 		m_lineNumber	= 0;

	private String 		hh_label;
	private String 		mm_label;
	/**
	 * action holds the output that is in progress: "STARTUP", "PRINT", "PDF", "IMG", "SIGNATURE"
	 * or "" once cleared. saveWebviewToBitmap, sendEmail, AsyncTaskRunner.onPostExecute and
	 * postAsyncCreateExpenseResult read it when their work is done, so it has to be set before
	 * starting a task. onResume and every toggle clear it, and a late result then does nothing.
	 */
	private String 		action;

	/**
	 * When true, Print and Email PDF render the WebView straight to a PDF with PDFUtil. When
	 * false, they take the snapshot path through ASyncSaveBitmapTask.
	 */
	private boolean 	blNewPDFMethod	= true;
	/**
	 * Set by createExpensePDF and attached by sendEmail_V2, so createExpensePDF must have run at
	 * least once before an email that includes receipts is sent.
	 */
	private File 		m_ExpenseFile;
	private String 		m_ExpenseLabel;
	private Context 	context;
	private WebView 	wv1;
	UtilityFunctions 	util;
	/**
	 * Holds the context before LocaleHelper wraps it; printFile, printFileV2 and createWebPrintJob
	 * get PrintManager from it and not from the locale-wrapped activity.
	 */
	private Context 	primaryBaseActivity;//place at class level
	private Button 		m_btnDateFrom;
	private Button 		m_btnDateTo;

	/**
	 * Filled by generateTimesheet_TTN with one row per report column. Indexes 1 to 7 feed the
	 * seven grid rows, indexes 8 and 9 hold the comments, and indexes 11 to 13 of the last row
	 * hold the normal, first overtime and total values.
	 */
	String[][] 			arrReportData;

	Spinner 			project_spinner;
	Spinner 			client_spinner;
	Spinner 			user_spinner;
	TextView 			textViewHeader;

	private ImageButton myButton;
	ImageButton btnShowTopPanel;
	ImageButton btnToggleTime;
	ImageButton btnToggleAmount;
	ImageButton btnToggleReceipt;

	ImageButton btnDailyTotalPanel;
	ImageButton btnToggleAmountPanel;
	ImageButton btnToggleExpensePanel;
	ImageButton btnToggleTimePanel;
	ImageButton btnToggleMeasurePanel;

	Slidemenu 	menuPanel;
	private View ViewBottom;
	private View ViewTop;
	/**
	 * Assigned on the background thread of LoadFontTask, after PDFBox resources have been
	 * initialised.
	 */
	PDFont 		mFont;

	/**
	 * Request code for every CaptureSignature launch, whether from the action bar, the top panel
	 * or the page script bridge; onActivityResult responds only to this code.
	 */
	public static final int SIGNATURE_ACTIVITY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is read by nearly every helper and listener below, so it is assigned before
		// anything else.
		context = this;

		util = new UtilityFunctions(this);

		String lang = Prefs.Read(context, "language");
		Log.d("PDF","LANG IS" + lang);
		if (lang.length() > 0) {
		    	// Only a non-empty saved language changes the locale; when none is set the device
		    	// locale stays.
		    	UtilityFunctions.setLang(this);
		}

		hh_label = getString(R.string.h);
		mm_label = getString(R.string.m);

		m_userId = Prefs.Read(context, "userid");
		m_adminuser = Prefs.ReadBoolean(this, "adminuser", false);
		m_teamleader = util.isTeamLeader();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		    // Must be called before the WebView in the layout is created, so that drawing the
		    // WebView renders the whole page and not only the visible part. The snapshot in
		    // saveWebviewToBitmap and PDFUtil both need the whole page.
		    WebView.enableSlowWholeDocumentDraw();
		}
		setContentView(R.layout.activity_timesheet_pdf);
		menuPanel = new Slidemenu(context);

		Intent intent = getIntent();
		m_weekStartDate			= intent.getStringExtra("weekstartdate");
		m_weekEndDate			= intent.getStringExtra("weekenddate");
		m_weeknumber			= intent.getStringExtra("weeknumber");
		m_clientId			= intent.getStringExtra("clientId");
		m_projectId			= intent.getStringExtra("projectId");
		m_sortday				= "report";

		Log.d("PDF","Load PDF m_clientId="+m_clientId);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Runs after setContentView because addActionBar looks up txtReceiptCount in the
			// activity layout.
			addActionBar();
		}
		// Overwrites the stored client signature with the blank image, so a client signature
		// captured on an earlier visit does not appear on this report.
		resetSignatureImages();

		// Store the client's manager in Prefs for the footer:
		StudentRepo studentRepo = new StudentRepo(this);
		// The clientId extra has to be a decimal string, because Integer.valueOf throws
		// NumberFormatException on null or text. The manager name is saved here because
		// htmlFooter_TTN reads it back from the currentmanager preference and not from the repo.
		String manager = studentRepo.getClientManager(Integer.valueOf(m_clientId));
		Prefs.Write(this, "currentmanager", manager);

		_Week				= intent.getStringExtra("week");
		_ReportType			= intent.getStringExtra("reporttype");
		action = "STARTUP";
		// AddPanel has to run before loadWebviewFromHtml, because generateTimesheet_TTN reads the
		// selected items of client_spinner and project_spinner when a client or project is set.
		AddPanel();
		if (!m_clientId.equals("0")) {
			menuPanel.slideBottomUp(ViewBottom);
		}
		wv1 = (WebView) findViewById(R.id.webView);
		configureInitialWebViewScale();
		loadWebviewFromHtml();
		m_receiptCount = 0;
		
		// remove keyboard on load:
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// PDFBox is initialised off the main thread. The first expense PDF is built only when that
		// finishes, in the task's onPostExecute.
		LoadFontTask();
		
		// Show whats new dialog:
		String blShowWhatsNew = Prefs.Read(this,"b83");
		// The preference read here stays empty until this branch writes "1" to it, so the what's
		// new dialog shows only on the first launch that finds it empty.
		if (blShowWhatsNew.length()==0) {
			Prefs.Write(this, "b83", "1");
			showWhatsNew();
		}
		
		util.createDirectory(Environment.DIRECTORY_DOWNLOADS);
		util.createDirectory(Environment.DIRECTORY_DOCUMENTS);
		m_ExpenseLabel = Prefs.Read(context,"expenselabel");

	}
	private void configureInitialWebViewScale() {

		// 704 is the page width the initial scale is judged against. On a 1080-pixel-wide screen
		// zoomFactor is about 65 and the scale stays at 100; on a 600-pixel-wide screen the width
		// is below 704, so the scale becomes 140. zoomFactor is only logged.
		int targetWidth = 704;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;
		Log.d("PDF", "screen width is " + width);
		Log.d("PDF", "screen height is " + height);
		double zoomFactor = 1/((double)width / (double)targetWidth)*100;
		Log.d("PDF", "calc scale is " + (int)zoomFactor);
		int scaleFactor = 100; // default
		if (width < targetWidth) {
			scaleFactor = 140; // narrow screens get a larger initial scale
		}
		Log.d("PDF", "adj scale is " + scaleFactor);


		wv1.setWebViewClient(new MyBrowser());
		WebSettings settings = wv1.getSettings();

		// Enable JAVA bridge WV1 -> Java
		wv1.addJavascriptInterface(new WebAppInterface(this), "Android");


		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		wv1.getSettings().setAllowFileAccess(true);
		wv1.clearCache(true);
		wv1.getSettings().setJavaScriptEnabled(true);
		wv1.getSettings().setUseWideViewPort(true);
		wv1.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// This runs after setBuiltInZoomControls(true), so the final setting turns zoom support
		// off, and the initial scale set next decides how large the page appears.
		wv1.getSettings().setSupportZoom(false);
		wv1.setInitialScale(scaleFactor);
	}
	private String readTemplate() {
		AssetManager assetManager = getAssets();
		String header = "";

		// Read template
		try {
			// Reads the whole asset into one byte array sized by available(). If the asset cannot
			// be read, the empty header is returned and the page loads blank, because
			// loadWebviewFromHtml finds no <DATATABLE> marker to replace.
			InputStream stream = assetManager.open("template_singlepage.html");
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			header = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return header;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 200:
			int grantResult = grantResults[0];
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// Deletes the tmp_tplus_ receipt copies that sendEmail and sendEmail_V2 may have made in
		// the public directory, once the activity is no longer visible.
		delete_tmp_files();
		super.onStop();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
			// The check uses the simple class name only. The private setOptionalIconsVisible is
			// called by reflection so that overflow menu items show their icons. A missing method
			// is only logged, and any other reflection failure is rethrown as a RuntimeException.
			if(menu.getClass().getSimpleName().equals("MenuBuilder")){
				try{
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch(NoSuchMethodException e){
					Log.e("PDF", "onMenuOpened", e);
				}
				catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_single_page_pdf, menu);

		SpannableString s = null;
		MenuItem mi = null;
		int myStrLen = 0;

		// Every menu title is rebuilt as a SpannableString shrunk to 75 percent of normal size.
		for (int f = 0; f<menu.size(); f++){
			mi = menu.getItem(f);
			s = new SpannableString(menu.getItem(f).getTitle().toString());
			myStrLen = s.length();
			s.setSpan(new RelativeSizeSpan((float) 0.75), 0, myStrLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mi.setTitle(s);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String val = "";
		final int id = item.getItemId();


		if (id == R.id.btnMenuWhatsNew){
			showWhatsNew();
			return true;

		}
		if (id == R.id.btnPrintExpense){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				action = "PRINT";
				// The expense report is built on AsyncCreateExpense. Its file name comes back
				// through postAsyncCreateExpenseResult, which prints only while action is still
				// "PRINT".
				AsyncCreateExpense task = new AsyncCreateExpense(this);
				task.delegate = this;
				task.execute(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId);
			} else {
				Toast.makeText(context, "Printing requires KitKat (API 19) or greater", Toast.LENGTH_LONG).show();
			}
		}
		
		if (id == R.id.btnAMPM){
			val = Prefs.Read(this,"pdftimeformat");
			// Any stored value other than "12", including an empty one, switches to "12". Two taps
			// cycle between the 12-hour and 24-hour formats.
			if (val.equals("12")) {
				Prefs.Write(this,"pdftimeformat", "24");
			    } else {
				Prefs.Write(this,"pdftimeformat", "12");
			}
			action = "";
			refreshWebview();
			return true;
		}

		if (id == R.id.btnMenuAmount){
			boolean showAmount = Prefs.ReadBoolean(this,"showamount", false);
			if (showAmount) {
				Prefs.WriteBoolean(this,"showamount", false);
			    } else {
				Prefs.WriteBoolean(this,"showamount", true);
			}
			action = "";
			refreshWebview();
			return true;
		}
		if (id == R.id.btnMenuExpense){
			boolean showReceipt = Prefs.ReadBoolean(this,"showreceipt", false);
			if (showReceipt) {
				Prefs.WriteBoolean(this,"showreceipt", false);
			    } else {
				Prefs.WriteBoolean(this,"showreceipt", true);
			}
			action = "";
			refreshWebview();
			return true;
		}

		if (id == android.R.id.home) {

			finish();
			return true;
		}
		
		if (id == R.id.btnPrint){
			action = "PRINT";

			if (blNewPDFMethod == false) {
				new ASyncSaveBitmapTask().execute(action, "1", "3");
			} else {
				File savedPDFFile = FileManager.getInstance().createTempFile(getApplicationContext(), "pdf", false);
				// PDFUtil renders the WebView into the temp file. Once it succeeds the listener
				// prints savedPDFFile, which is the same file as the callback's argument. On
				// failure only a stack trace is printed.
				PDFUtil.generatePDFFromWebView(savedPDFFile, wv1, new PDFPrint.OnPDFPrintListener() {
					@Override
					public void onSuccess(File file) {
						printFileV2(savedPDFFile); // send the final file to be printed once completed.
					}

					@Override
					public void onError(Exception exception) {
						exception.printStackTrace();
					}
				});
			}
			return true;
		}
		
		if (id == R.id.btnEmailIMG) {
			Log.d("PDF","IMG:EMAIL FROM OVERLAY MENU");
			action = "IMG";
			// Image email path: the task's id "IMG" is not "SMS", so its onPostExecute sends
			// message 0. myHandler then calls distributeTask, AsyncTaskRunner waits one second,
			// and its onPostExecute sees action "IMG" and calls sendEmail with it.
			new ASyncSaveBitmapTask().execute(action, "2", "3");
			return true;
		}

		if (id == R.id.btnEmailPDF) {
			action = "PDF";

			if (blNewPDFMethod == false) {
				// Snapshot path for email: action is "PDF", so saveWebviewToBitmap also builds the
				// PDF from the image. The task id "EMAIL" leads to message 0 and then to sendEmail
				// through AsyncTaskRunner.
				new ASyncSaveBitmapTask().execute("EMAIL", "2", "3");
			} else {
				File savedPDFFile = FileManager.getInstance().createTempFile(getApplicationContext(), "pdf", false);
				PDFUtil.generatePDFFromWebView(savedPDFFile, wv1, new PDFPrint.OnPDFPrintListener() {
					@Override
					public void onSuccess(File file) {
						String path2 = savedPDFFile.getParent();
						String cleanedFileName = util.getCleanedFileName("pdf", m_weekStartDate);
						File finalFile = new File(path2, cleanedFileName);
						// The PDF is renamed in its own directory. createExpensePDF then refreshes
						// m_ExpenseFile, so sendEmail_V2 attaches an expense report that matches
						// the current client and project.
						savedPDFFile.renameTo(finalFile); // rename the PDF to a more usable file name
						createExpensePDF();
						sendEmail_V2("PDF", finalFile); // send the final file to be emailed once completed.
					}

					@Override
					public void onError(Exception exception) {
						exception.printStackTrace();
					}
				});
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SIGNATURE_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				// The returned Intent has to carry extras; only the status "done" triggers a toast
				// and a rebuild that shows the new signature image in the footer.
				String result=data.getExtras().getString("status");
				if (result.equalsIgnoreCase("done")){
					util.CustomToast(this, "Signature updated!",2,false);
					action = "SIGNATURE";
					refreshWebview();
				}
			}
		}
	}
	private void refreshWebview(){
		// pdf_scale has to hold an integer, because Integer.parseInt throws on an empty or
		// non-numeric preference.
		String pdf_scale = Prefs.Read(this, "pdf_scale");
		wv1.clearCache(true);
		wv1.freeMemory();

		wv1.setInitialScale(Integer.parseInt(pdf_scale));
		wv1.getSettings().setLoadWithOverviewMode(true);
		wv1.getSettings().setUseWideViewPort(true);
		wv1.setInitialScale(Integer.parseInt(pdf_scale));
		Log.d("PDF", "EMAIL SCALE:" + pdf_scale);
		// The expense PDF is rebuilt before the HTML reload, so m_ExpenseFile follows the toggles
		// and filters that caused the refresh.
		createExpensePDF();
		loadWebviewFromHtml();		
	}
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	private void addActionBar(){
		ActionBar actionBar = (ActionBar)getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_pdf, null);

		m_btnDateFrom = (Button)v.findViewById(R.id.btnDateFrom);
		m_btnDateTo = (Button)v.findViewById(R.id.btnDateTo);

		// The date range is fixed by the Intent, so both date buttons stay hidden.
		m_btnDateFrom.setVisibility(View.GONE);
		m_btnDateTo.setVisibility(View.GONE);

		ImageButton btnEmail = (ImageButton) v.findViewById(R.id.btnEmail);
		 btnToggleAmount = (ImageButton) v.findViewById(R.id.btnToggleAmount);
		 btnToggleTime = (ImageButton) v.findViewById(R.id.btnToggleTime);
		 btnToggleReceipt = (ImageButton) v.findViewById(R.id.btnToggleReceipt);
		ImageButton btnClientSign = (ImageButton) v.findViewById(R.id.btnClientSign);
		ImageButton btnYouSign = (ImageButton) v.findViewById(R.id.btnYouSign);



		actionBar.setCustomView(v);
		actionBar.setDisplayShowCustomEnabled(true);

		btnEmail.setBackgroundResource(R.drawable.button_border);
		btnToggleTime.setBackgroundResource(R.drawable.button_border);
		btnToggleAmount.setBackgroundResource(R.drawable.button_border);
		btnToggleReceipt.setBackgroundResource(R.drawable.button_border);
		btnClientSign.setBackgroundResource(R.drawable.button_border);
		btnYouSign.setBackgroundResource(R.drawable.button_border);

		boolean showReceipt = Prefs.ReadBoolean(this, "showreceipt", false);
		if (showReceipt){
			btnToggleReceipt.setImageResource(R.drawable.attach_yes);
			// txtReceiptCount belongs to the activity layout and not to the inflated action bar
			// view. The badge turns green when receipts are included and red when they are not.
			TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
			txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_green);
		} else {
			btnToggleReceipt.setImageResource(R.drawable.attach_no);
			TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
			txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_red);
		}

		btnToggleReceipt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean showReceipt = Prefs.ReadBoolean(context, "showreceipt", false);
				String toastText = "";
				// The preference is the only state the toggle keeps: each tap reads it, writes the
				// opposite, updates the icon and badge, and rebuilds the page.
				if (showReceipt) {
					Prefs.WriteBoolean(context, "showreceipt", false);
					btnToggleReceipt.setImageResource(R.drawable.attach_no);
					TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
					txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_red);
					toastText = "⚠️ " + m_ExpenseLabel + "\n" + getString(R.string.hide_receipt);
				} else {
					Prefs.WriteBoolean(context, "showreceipt", true);
					btnToggleReceipt.setImageResource(R.drawable.attach_yes);
					TextView txtReceiptCount = (TextView) findViewById(R.id.txtReceiptCount);
					txtReceiptCount.setBackgroundResource(R.drawable.badge_item_count_green);
					toastText = m_ExpenseLabel + "\n" + getString(R.string.display_receipt);
				}
				util.CustomToast(context,toastText,3,false);

				action = "";
				refreshWebview();
			}
		});

		btnEmail.setVisibility(View.GONE);
		btnYouSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signatureIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
				signatureIntent.putExtra("signed by", "you");
				// clientId 0 marks your own signature; the client button at the other listener
				// passes the current client's id instead.
				signatureIntent.putExtra("clientId", 0);
				startActivityForResult(signatureIntent, SIGNATURE_ACTIVITY);
			}
		});

		btnClientSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signatureIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
				signatureIntent.putExtra("signed by", "client");
				signatureIntent.putExtra("clientId", Integer.parseInt(m_clientId));
				startActivityForResult(signatureIntent, SIGNATURE_ACTIVITY);
			}
		});
		// After this only the two signature buttons of the custom action bar remain visible;
		// email, time, amount and receipt controls are reached through the menu and the sliding
		// panels.
		btnToggleAmount.setVisibility(View.GONE);
		btnToggleTime.setVisibility(View.GONE);
		btnToggleReceipt.setVisibility(View.GONE);

	}



	private void checkfiles() {
		new UtilityFunctions(this).getAppFilesDirectory(context);
		UtilityFunctions.checkFileExists("/storage/emulated/0/", "timesheet.pdf");
	}
	protected void sendEmail(String action) {
		Log.d("PDF","SEND EMAIL");
		UtilityFunctions util = new UtilityFunctions(this);
		String[] mimetypes = {"application/pdf", "image/jpg"};
		String cleanedFileName = "";
		// The names use page "1", the same page number that saveWebviewToBitmap and
		// convertImageToPDF_PDFBox use, so this name points at the snapshot image or at the PDF
		// built from it.
		if (action.equals("PDF")) {
			cleanedFileName = getCleanedFileName("pdf", "1");
		} else {
			cleanedFileName = getCleanedFileName(m_imageFormat, "1");
		}
		String path = util.getPublicDirectory(context);

		File file = null;
		try {
			Log.d("PDF","m_clientId="+m_clientId);
			StudentRepo repo = new StudentRepo(this);
			String clientEmail = repo.getClientEmail(Integer.parseInt(m_clientId));
			String clientName = repo.getClientName(Integer.valueOf(m_clientId));
			String fromDate = UtilityFunctions.formatDateForPDF(m_weekStartDate, "d MMM");
			String toDate =  UtilityFunctions.formatDateForPDF(m_weekEndDate, "d MMM yyyy");

			// The reference number is put into the subject here; the finally block then calls
			// incrementRefValue, so each attempt moves the reference on, even when sending fails.
			String subject = "Timesheet : "+fromDate+" to "+toDate + " " + this.util.getReferenceOnPDF();
			String body = getString(R.string.please_find_attached)+" "+fromDate+" to "+toDate+"<BR>"+clientName;

			if (!this.action.equals("PDF")) {
				String dimensions = getBitmapSize(path + "/" + cleanedFileName);
			}

			String[] email = new String[]{clientEmail.toString()};
			
			Intent intent;
			// When the preference has never been written, this read defaults to true, while most
			// other reads of showreceipt in this class default to false.
			boolean showReceipt = Prefs.ReadBoolean(this, "showreceipt", true);
			if (showReceipt) {
				// With receipts, several attachments go through ACTION_SEND_MULTIPLE and
				// EXTRA_STREAM as a list. Without them, the single timesheet URI is put on
				// ACTION_SEND.
				intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));	
			} else {
				intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));	
			}
			intent.setType("image/png|image/jpg|application/pdf");
			intent.putExtra(Intent.EXTRA_EMAIL, email);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			Log.d("PDF","Body="+body);
			ArrayList<String> extra_text = new ArrayList<String>();
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + body));
			Uri tempUri1 = FileProvider.getUriForFile(this, "com.zallalio.ttn.provider", new File(path, cleanedFileName));	
			if (showReceipt) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				file = null;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					ExpenseReport expenseReport = new ExpenseReport(this);
					// On KitKat and later a fresh expense report PDF is built and attached ahead
					// of the timesheet file.
					file = expenseReport.createExpenseReportUsingPDFBox(true, m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, 0, 0);
					Uri expenseUri = FileProvider.getUriForFile(this, "com.zallalio.ttn.provider", file);
					uris.add(expenseUri);
				}

				uris.add(tempUri1);
				Log.d("PDF", "expensePDFFile:" + file.getPath());

				String strDataDirectoryPrivate = util.getPrivateDirectory(this);

				// include receipt images to email:
				ReceiptRepo receiptRepo = new ReceiptRepo(this);
				ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();		
				imageList = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);
				if (imageList != null) {
					int myLen = imageList.size();
					for (int i = 0; i < myLen; i++) {
						HashMap<String, String> result = new HashMap<String, String>();
						result = imageList.get(i);
						String image_link = result.get("link").toString();
						if (image_link.length() > 0) {
							String src = strDataDirectoryPrivate + "/" + image_link;
							String dst = path + "/tmp_tplus_" + image_link;
							File f = new File(strDataDirectoryPrivate, image_link);
							if (f.exists()) {
								// A receipt image is copied into the public directory as
								// tmp_tplus_<link> and attached by a file URI only below KitKat;
								// on newer devices the expense PDF is attached in place of the
								// individual images. delete_tmp_files removes these copies.
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) { // if older than KitKat
									UtilityFunctions.copyFile(src, dst);
									f = new File(path, "tmp_tplus_" + image_link);
									Uri u = Uri.fromFile(f);
									uris.add(u);
									Log.d("PDF","ADD IMAGE : " + f);
								}
							} else {
								Log.d("PDF","IMAGE NOT FOUND : " + f.toString());
							}
						}
					}
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, tempUri1);	
			}
			// The grant flags let the chosen mail app open the FileProvider URIs of the
			// attachments.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			this.startActivity(intent);


			// Report that the email has been sent:
			Bundle conData = new Bundle();
			conData.putString("status", "done");
			Intent intent2send = new Intent();
			intent2send.putExtras(conData);
			// Sets RESULT_OK with status "done" for the activity that started this screen; it is
			// delivered when this activity finishes.
			setResult(RESULT_OK, intent2send);

		} catch (Exception e) {
			// Any exception in the block ends here, including a missing email app or a failed URI
			// lookup. The message is sent with submitDiagnotics and the user sees a toast.
			submitDiagnotics("TTN No email client installed" + e.getMessage().toString());
			Toast.makeText(this,  "No email client installed.", Toast.LENGTH_LONG).show();
		} finally {
			  this.util.incrementRefValue();
		}
	}

	private int saveWebviewToBitmap(boolean blSMS) {
		Log.d("PDF","START:SaveWebviewToBitmap");
		double dblWebviewWidth = 0;
		double dblWebviewHeight = 0;
		int A4_width_Px = 0;
		int A4_height_Px = 0;

		int densityDPI = this.getResources().getDisplayMetrics().densityDpi;
		dblWebviewWidth  =  densityDPI/72 * wv1.getWidth();
		dblWebviewHeight =  densityDPI/72 * wv1.getHeight();

		Log.d("PDF","START:SaveWebviewToBitmap density=" + densityDPI);
		Log.d("PDF","test DisplayMetrics {"+ dblWebviewWidth + "," + dblWebviewHeight + "}");

		double test1 = dblWebviewWidth / dblWebviewHeight;
		Log.d("PDF","test ratio = " + test1);

		// Measuring with UNSPECIFIED in both directions gives the full content size of the page,
		// and the layout call then sizes the WebView to it, so the draw that follows covers the
		// whole page and not only the screen.
		wv1.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		// layout the webview with the dimension
		wv1.layout(0, 0, wv1.getMeasuredWidth(), wv1.getMeasuredHeight());

		double webview_w = wv1.getMeasuredWidth();
		double webview_h = wv1.getMeasuredHeight();

		Log.d("BMPTASK", "webview_w = " + webview_w);

		double webview_ratio = webview_w / webview_h;
		A4_width_Px = (int)(webview_w); // this is technically the webview width
		// 1.4142857 is 297/210, the height-to-width ratio of A4. For a measured width of 1000 px
		// this gives 1414 px.
		A4_height_Px = (int)(A4_width_Px * 1.4142857);

		Log.d("PDF","Webview : {"+ webview_w + "," + webview_h + "}");
		Log.d("PDF","webview ratio = " + webview_ratio);
		wv1.setDrawingCacheEnabled(true);
		wv1.buildDrawingCache();
		double iWidth = 0;
		// Example: a measured 1000 by 1200 page has a ratio of about 0.83, above 0.725, so the
		// bitmap width becomes 0.66 times 1200, which is 792 px. A ratio of 0.725 or less keeps
		// the full measured width.
		if (webview_ratio > 0.725) {
			// portrait
			iWidth = ( (double)wv1.getMeasuredHeight() * 0.66);
		} else {
			// landscape
			iWidth = webview_w;
		}
		Log.d("PDF","bitmapWidth = "+iWidth);
		Bitmap bm = Bitmap.createBitmap((int) iWidth, (int) webview_h, Bitmap.Config.ARGB_8888);
		Canvas bigCanvas = new Canvas(bm);

		Paint paint = new Paint();
		int iHeight = bm.getHeight();
		
		Log.d("PDF","Canvas : iWidth = " + bm.getWidth());
		Log.d("PDF","Canvas : iHeight= " + iHeight);
		Log.d("PDF","A4_width_Px= " + A4_width_Px);
		Log.d("PDF","A4_height_Px= " + A4_height_Px);
		
		bigCanvas.drawBitmap(bm, 0, iHeight, paint);
		wv1.draw(bigCanvas);

		double test = (double)iHeight / (double)A4_height_Px;
		Log.d("PDF","test pagecount = " + (int)test);
		// The page count is fixed at 1, so the loop runs once and the last-page branch sets the
		// crop height to iHeight minus 1. For a bitmap 792 by 1200 that saves a 791 by 1199 crop
		// from the top.
		m_pageCount = 1;
		int endHeight = 0;

		Log.d("PDF","Canvas : pageCount = " + m_pageCount);

		UtilityFunctions util = new UtilityFunctions(this.context);

		if (bm!=null) {
			try  
		    {
				for (int i=1; i<=m_pageCount; i++) {
					String path = util.getPublicDirectory(context);
					Log.d("DIAG","path=" + path);
					String cleanedFileName = getCleanedFileName(m_imageFormat, String.valueOf(i));
					File f = new File(path, cleanedFileName);
					// For later pages, endHeight moves down by one A4 height per page, and the
					// last page takes whatever height is left.
					if (i==m_pageCount) {
						A4_height_Px = iHeight - (A4_height_Px*(i-1))-1;
					}
					Bitmap resizedbitmap = Bitmap.createBitmap(bm, 0, endHeight, (int) iWidth-1, A4_height_Px);


					Log.d("PDF","savewebviewtobitmap resized bmp " + A4_width_Px + ", " + A4_height_Px);
					saveBitmap(resizedbitmap, f);
					endHeight = i * A4_height_Px;
					resizedbitmap.recycle();
				}
		        		bm.recycle();

		    } catch(Exception e)  
		    {
		    	Log.d("PDF","savewebviewtobitmap : " + e.getMessage().toString());
		        e.printStackTrace();
		    } finally {
				// The finally block runs even when saving threw, so for PDF and PRINT a PDF is
				// attempted from whatever image files exist under the page names.
				if (action.equals("PDF")){
					// now create a PDF:
					convertImageToPDF_PDFBox();
				}
				if (action.equals("PRINT")){
					// now create a PDF:
					convertImageToPDF_PDFBox();
				}
		    }
		}
		
		Log.d("PDF","FINISHED:SaveWebviewToBitmap");
		return m_pageCount;
		
	}

	private void saveBitmap(Bitmap bmp, File file) {
		Log.d("DIAG", "START: SAVEBITMAP {"+ bmp.getWidth() + "," + bmp.getHeight() + "}");
		Log.d("DIAG", "START: SAVEBITMAP {"+ file.toString() + "}");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
		    // PNG is lossless, so its quality argument of 0 has no effect; JPEG is written at
		    // quality 100.
		    if (m_imageFormat.equals( "png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
		    } else {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    }
	        out.flush();
	        out.close();

		    } catch (Exception e) {
		        e.printStackTrace();
		        submitDiagnotics("TTN Savebitmap() " + e.getMessage());
		    	final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		    	alert.setTitle( "Unable to attach file");
		        alert.setMessage("**Please 'enable' storage permissions via device Settings>Apps>TTN>Permissions>Storage");
		        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        });
		        alert.setIcon(android.R.drawable.ic_dialog_alert);
		        alert.show();
		    }
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Clearing action on every resume means that a completion arriving after the user returns,
		// such as postAsyncCreateExpenseResult or AsyncTaskRunner.onPostExecute, finds no pending
		// PRINT, PDF or IMG and does nothing.
		action = "";

	}

	private String getBitmapSize(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read, so decodeFile returns null and just
		// fills in the width, height and MIME type used in the returned text.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(filename, options);

		int width = options.outWidth;
		int height = options.outHeight;
		String picType = options.outMimeType;

		String fmt = String.format("Size {%s,%s} Type %s", width, height, picType);

		Log.d("PDF", fmt);
		return fmt;
	}

	public Bitmap getResizedBitmap(int reqWidth, int reqHeight, String filename) {
		Log.d("PDF","Resize bitmap {" + reqWidth + "," + reqHeight + "}");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		int width = options.outWidth;
		int height = options.outHeight;

		// inSampleSize is the smaller of the two integer ratios. A 4000 by 3000 file asked for at
		// 1000 by 1000 gives min(4, 3) = 3. A file smaller than requested gives 0, which
		// BitmapFactory treats as 1. reqWidth and reqHeight must be positive, because integer
		// division by zero throws.
		int inSampleSize = Math.min(width / reqWidth, height / reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;
		return BitmapFactory.decodeFile(filename, options);
	}
	private static Bitmap resizeBitmap( Bitmap original, int maxWidth, int maxHeight)
	{
	    // Non-positive bounds return the original unchanged. A box wider than it is tall keeps
	    // maxHeight and derives the width from the original's ratio; any other box keeps maxWidth
	    // and derives the height.
	    if (maxHeight > 0 && maxWidth > 0)
	    {          
		    int width = original.getWidth();
		    int height = original.getHeight();
		     float ratio = (float) width / height;  
            if ((float)maxWidth / (float) maxHeight > 1)
            {
               // Example: an 800 by 600 original (ratio about 1.33) in a 400 by 300 box gives 300
               // times 1.33, which is 400, so the result is 400 by 300. In a 200 by 400 box the
               // other branch gives a height of 200 / 1.33, which is 150.
               maxWidth = (int) ( (float) maxHeight * ratio);
               }
           else
            {
              maxHeight = (int)((float) maxWidth / ratio);
              }
           
            return Bitmap.createScaledBitmap(original,maxWidth,maxHeight,true);
     }
	    return original;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void printFile(String filename){
		String path = util.getPublicDirectory(context);
		// filename is resolved against the public directory, where convertImageToPDF_PDFBox writes
		// its PDF under the name from getCleanedFileName("pdf", "1").
		path = path + "/" + filename;

		Log.d("PDF", "PRINT FILE:" + path);

		PrintManager pm = (PrintManager) primaryBaseActivity.getSystemService(Context.PRINT_SERVICE);
		PDFPrintDocumentAdapter printAdapter = new PDFPrintDocumentAdapter(primaryBaseActivity, filename, path);

		pm.print("TPDF", printAdapter, null);
	}
	
	
	@Override
	protected void  attachBaseContext(Context base) {
        primaryBaseActivity = base; //set this first
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void createWebPrintJob(WebView webView) {
		Log.d("TEST","createWebPrintJob");
	    // The WebView's own print adapter lays out the live page for the print system with default
	    // attributes, and then the reference number is moved on.
	    PrintManager printManager = (PrintManager)primaryBaseActivity.getSystemService(Context.PRINT_SERVICE);//use the base context, not the locale wrapped one
	    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
	    PrintAttributes.Builder builder = new PrintAttributes.Builder();
	    PrintAttributes printAttrs = builder.build();
	    String jobName = "TTN Document";
	    printManager.print(jobName, printAdapter, printAttrs);
	    util.incrementRefValue();
	}

	private class MyBrowser extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Returning true after loading the URL into the same view keeps every link inside this
	        // WebView instead of handing it to another app.
	        view.loadUrl(url);
	        return true;
	    }
	}
	private String getCleanedFileName(String suffix, String page) {

		String fName = "timesheet_%s_%s.%s";
		
	    String yourName = Prefs.Read(this,"yourname");
	    // Example: _Week "12" and yourName "Crew A/B" give "12_Crew A/B"; the slash and the space
	    // both become underscores, giving "12_Crew_A_B", and the format with page "1" and suffix
	    // "jpg" gives "timesheet_12_Crew_A_B_1.jpg". Backslashes are replaced in yourName only.
	    String cleanedFileName = _Week+"_"+yourName.replace("\\", "_");
	    // replace punctuation that is not safe in file names:
		cleanedFileName = cleanedFileName.replace("/", "_");
		cleanedFileName = cleanedFileName.replace("*", "_");
		cleanedFileName = cleanedFileName.replace("&", " ");
		cleanedFileName = cleanedFileName.replace("+", "_");
		cleanedFileName = cleanedFileName.replace("'", "_");
		cleanedFileName = cleanedFileName.replace("\"", "_");
		cleanedFileName = cleanedFileName.replace("?", "_");
		cleanedFileName = cleanedFileName.replace("!", "_");
		cleanedFileName = cleanedFileName.replace(" ", "_");
		// Dots are replaced too, so the only dot left in the final name is the one before the
		// suffix.
		cleanedFileName = cleanedFileName.replace(".", "_");
		cleanedFileName = cleanedFileName.replace(":", "-");
		cleanedFileName = cleanedFileName.replace(";", "-");
		cleanedFileName = cleanedFileName.replace("%", "-");

	    cleanedFileName = String.format(fName, cleanedFileName, page, suffix);

		return cleanedFileName;
		
	}
	public String GetLocaleDayOfWeek (String myDate) {

		String dayOfWeek = "X";
		int dayofweek = 0;

		Calendar calendar = Calendar.getInstance();
		try {
			// If the date does not parse, the calendar keeps the current time, and the weekday of
			// today is returned.
			Date date = new SimpleDateFormat("yyyy-MM-d").parse(myDate);
			calendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

		dayOfWeek = (dayofweek == Calendar.SUNDAY ?  getString(R.string.sun) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.MONDAY ?  getString(R.string.mon) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.TUESDAY ? getString(R.string.tue) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.WEDNESDAY ? getString(R.string.wed) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.THURSDAY ? getString(R.string.thu) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.FRIDAY ? getString(R.string.fri) : dayOfWeek);
		dayOfWeek = (dayofweek == Calendar.SATURDAY ? getString(R.string.sat) : dayOfWeek);

		return dayOfWeek;
	}

	private void convertImageToPDF_PDFBox() {
		PDDocument document = new PDDocument();
		UtilityFunctions util = new UtilityFunctions(context);
		String path = util.getPublicDirectory(context);
		try {
			// one A4 page per saved page image
			for (int i = 1; i <= m_pageCount; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				PDPageContentStream contentStream = new PDPageContentStream(document, page);
				String cleanedFileName = getCleanedFileName(m_imageFormat, String.valueOf(i));
				File f = new File(path, cleanedFileName);
				InputStream imageStream = new FileInputStream(f);
				PDImageXObject ximage;
				try {
					ximage = JPEGFactory.createFromStream(document, imageStream);
				} finally {
					imageStream.close();
				}
				Log.d("PDF", "ximg WIDTH=" + ximage.getWidth());
				Log.d("PDF", "ximg HEIGHT=" + ximage.getHeight());
				final int scaledWidth = 580;
				// The image is scaled to 580 of the page's 595 points and keeps its aspect ratio.
				// A 792 by 1199 snapshot gives 580 times 1199/792, which is about 878 points high,
				// drawn from x 5 and y -15.
				int scaledHeight = (int)(scaledWidth * (1.0 / ((double) ximage.getWidth() / ximage.getHeight())));
				Log.d("PDF", "scaled img WIDTH=" + scaledWidth);
				Log.d("PDF", "scaled img HEIGHT=" + scaledHeight);
				contentStream.drawXObject(ximage, 5.0f, -15, scaledWidth, scaledHeight);
				contentStream.close();
			}
			String pdfFileName = getCleanedFileName("pdf", "1");
			String pdfPath = util.getPublicDirectory(context);
			File pdfFile = new File(pdfPath, pdfFileName);
			document.save(pdfFile);
			Log.d("PDF", "Successfully wrote PDF to " + pdfFile);
		} catch (IOException e) {
			Log.d("PDF", "FAILED : " + e.getMessage().toString());
			e.printStackTrace();
		} finally {
			try {
				// The document is closed in the finally block, so PDFBox resources are released
				// whether or not saving succeeded.
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class ASyncSaveBitmapTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			Log.d("BMPTASK", "onPreExecute");
		}
		@Override
		protected String doInBackground(String... val) {
			String id = val[0];

			 // Drawing a view has to happen on the main thread, so the background step only queues
			 // the snapshot there and returns the id straight away. The Runnable is queued before
			 // the task's completion is delivered to the main thread.
			 runOnUiThread(new Runnable() {
			      @Override
			      public void run() {

						saveWebviewToBitmap(false);
			      }
			    });
			return id;
		}
		@Override
		protected void onPostExecute(String id) {
			Log.d("BMPTASK", "POST EXECUTE wiht id:" + id);
			// An id of "SMS" leads to sendSMS through message 1; every other id leads to
			// distributeTask through message 0.
			if (id.equals("SMS")) {
				myHandler.sendEmptyMessage(1);
			} else {
				myHandler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * This Handler is created with the looper of the thread that constructs the activity, and it
	 * turns the task's result into the next step on that thread.
	 */
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d("BMPTASK","HANDLE MESSAGE:" + msg.what);
			switch(msg.what)
			{
				case 0:
					distributeTask();
					break;
				case 1:
					sendSMS();
					break;
			}
		}
	};
	
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		ProgressDialog progressDialog;
		private String resp;
		@Override
		protected String doInBackground(String... params) {
			publishProgress("Generating..."); // Calls onProgressUpdate()
			try {
				// params[0] is a delay in seconds; distributeTask passes "1", so the thread sleeps
				// for 1000 ms while the progress dialog shows. Any failure only changes the text
				// returned, and onPostExecute still runs.
				int time = Integer.parseInt(params[0])*1000;
				int blCreateExpenseReport = Integer.parseInt(params[1]);
				
				Thread.sleep(time);
				resp = "Slept for " + params[0] + " seconds";
			} catch (InterruptedException e) {
				e.printStackTrace();
				resp = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismiss failures are ignored, so the rest of onPostExecute still runs when the
				// dialog is already gone.
				progressDialog.dismiss();
			} catch (Exception e) {

			}

			// The next step depends on action: "PRINT" prints the page "1" PDF after moving the
			// reference on, while "PDF" and "IMG" both go to sendEmail, which picks the attachment
			// name from action.
			if (action.equals("PRINT")){
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					String filename = getCleanedFileName("pdf", "1");
					util.incrementRefValue();
					printFile(filename);
				} else {
					Toast.makeText(context, "Printing requires KitKat (API 19) or greater", Toast.LENGTH_LONG).show();
				}
			}
			if (action.equals("PDF")){
				// Launch Email:
				sendEmail(action);
			}
			if (action.equals("IMG")){
				// Launch Email:
				sendEmail(action);
			}
		}

		@Override
		protected void onPreExecute() {
			String progressdialog = getString(R.string.Progress_dialog);
			progressDialog = ProgressDialog.show(TimesheetSinglePagePDF.this,"",progressdialog);
		}
		@Override
		protected void onProgressUpdate(String... text) {
		}
	}

	private void delete_tmp_files() {
		try {
			UtilityFunctions util = new UtilityFunctions(this.context);
			String path = util.getPublicDirectory(context);

			ReceiptRepo receiptRepo = new ReceiptRepo(this);
			ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();		
			// The receipt query uses the same arguments as the one in sendEmail and sendEmail_V2,
			// so the tmp_tplus_ names it builds match the copies made there. Any failure is only
			// logged.
			imageList = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);
			if (imageList != null) {
				int myLen = imageList.size();
				for (int i = 0; i < myLen; i++) {
					HashMap<String, String> result = new HashMap<String, String>();
					result = imageList.get(i);
					String image_link = result.get("link").toString();
					if (image_link.length() > 0) {
						String src = path + "/tmp_tplus_" + image_link;
						File f = new File(src);
						Log.d("PDF", "DELETE:" + src);
						if (f.exists()) {
							f.delete();
							Log.d("PDF", "DELETED");
						}
					}
				}
			}
		} catch(Exception e)
		{
			Log.d("PDF","FAILED DELETE TMP : " + e.getMessage().toString());
			e.printStackTrace();
		}
	}
	private void distributeTask() {
		boolean showReceipt = Prefs.ReadBoolean(this,"showreceipt", false);
		int showExpense = 0;
		if (showReceipt) {
			// The second argument passes the receipt setting on as 1 or 0.
			showExpense = 1;
		}
		new AsyncTaskRunner().execute("1", String.valueOf(showExpense));
	}
	private String generateTimesheet_TTN() {

		String html = "";
		String tableHeader = "";
		String strValue = "";
		int i=0;

		String pdfPrintTimeFormatPref = Prefs.Read(this, "pdftimeformat");
		// Only a stored "12" selects the 12-hour format; an empty or "24" value gives the 24-hour
		// format.
		boolean blShow12hrFormat = pdfPrintTimeFormatPref.equals("12");
		TimeEntryRepo timeEntryRepo = new TimeEntryRepo(this);

		// Step #0: Calculate the labour amount shown in the totals
		double dblLabourAmount = timeEntryRepo.CalcAmount( m_clientId, m_projectId, m_sortday, m_weekStartDate, m_weekEndDate);
		Log.d("PDF","dblLabourAmount = " + dblLabourAmount);

		tableHeader = "<table border=0 width=100%>";
		html = tableHeader;
		try
		{
			// Step #1: Get report data:
			String hh = this.hh_label;
			String mm = this.mm_label;
			String userId = this.m_userId;
			String clientId = this.m_clientId;
			String projectId = this.m_projectId;
			String dateFrom = m_weekStartDate;
			String dateTo = m_weekEndDate;
			arrReportData = timeEntryRepo.TimeSheetReportSinglePage(hh, mm, userId, clientId, projectId, m_sortday, dateFrom,  dateTo, blShow12hrFormat);
			// With no data, the notice text replaces the html so far, including the opening table
			// tag.
			if ( (arrReportData == null) || (arrReportData.length==0)) {
				UserRepo mUserDB = new UserRepo(this);
				String employeeName = mUserDB.findFullNameUsingUserID(Integer.parseInt(m_userId));
			    
			    ProjectRepo projDB = new ProjectRepo(this);
			    String projectName =  projDB.getProject(Integer.parseInt(m_projectId));
    
				ClientRepo clientRepo = new ClientRepo(this);
				String clientName = clientRepo.getClientName(Integer.parseInt(m_clientId));
		
				String Notext = "<BR><BR><mark>NO MATCHING RECORDS</mark><BR>";
				Notext = Notext + "<BR><BR><mark>CHECK CRITERIA</mark><BR>";
				html =  Notext;
			}
		
			Log.d("SPIN", "arrReportData="+arrReportData);

			// When the array is empty but not null, the heading and seven rows with no data
			// columns are still written; reading the last row for the totals then throws, and the
			// finally block returns what was built up to that point.
			if (arrReportData != null) {

				String StartDate = "";
				String EndDate = "";
				StartDate = UtilityFunctions.formatDateForPDF(m_weekStartDate, "d MMM"); // 1 Jan
				EndDate = UtilityFunctions.formatDateForPDF(m_weekEndDate, "d MMM yyyy"); // 31 Jan 2017

				String employeeName = "";
				if (!m_userId.equals("0")) {
					UserRepo mUserDB = new UserRepo(this);
				    employeeName = mUserDB.findFullNameUsingUserID(Integer.parseInt(m_userId));
				} else {
					employeeName = Prefs.Read(this, "yourname");
				}
		
				String strProject = "";
				String strClient = "";
				if (!m_clientId.equals("0")) {
					// The spinner text is used here and not a repo lookup, so the label shows what
					// the filter panel shows.
					strClient = client_spinner.getSelectedItem().toString();
					strClient = String.format("%s : %s",Prefs.Read(this, "clientlabel"), strClient);
				}
				if (!m_projectId.equals("0")) {
					String projectname =  project_spinner.getSelectedItem().toString();
					strProject = String.format("%s : %s",Prefs.Read(context, "projectlabel"), projectname);
				}
				String labelForThePeriod  = getString(R.string.for_the_period);
				html = html + String.format("<tr class=h1><td align=left>Name : %s </td><td align=right>%s</td></tr>", escapeHtml(employeeName), escapeHtml(strClient));
				html = html + String.format("<tr class=h1><td align=left>%s : %s to %s</td><td align=right>%s</td></tr>", labelForThePeriod, StartDate , EndDate, escapeHtml(strProject));
				// getHeader_TTN closes the table opened at the top and starts the bordered grid
				// with one weekday heading per day.
				html = html + getHeader_TTN(8, "", m_weekStartDate);

				// rows 1..7 of the grid (date, start, finish, breaks, normal, overtime, total)
				for (i=1; i<8; i++) {
					html = html + htmlLineItem_TTN(i, true);
				}
			}

			if (arrReportData!=null) {

				// now work out the comment fields
				int myLen = arrReportData.length;
				String COMMS = "";
				for (i=0; i<myLen; i++) {
					String commentfield = arrReportData[i][1].toString();
					String comment1 = arrReportData[i][8].toString();
					String comment2 = arrReportData[i][9].toString();
					strValue = comment2.replace("\u2022", ""); // filter out bullet item entered by users

					if ( (comment1.length() > 0) || (comment2.length() > 0) ) {
						COMMS = COMMS + String.format("%s: %s %s<br>", commentfield, escapeHtml(comment1), escapeHtml(strValue));
						
					}
				}
				Log.d("PDF", "COMMS:" + COMMS);
				// The totals are read from the last report row as doubles; a value there that is
				// not numeric throws and ends the build through the catch.
				double NT = Double.parseDouble(arrReportData[arrReportData.length-1][11]);
				double OT1 = Double.parseDouble(arrReportData[arrReportData.length-1][12]);
				double OT2 = Double.parseDouble(arrReportData[arrReportData.length-1][13]);
				String NTime = UtilityFunctions.GetReadableTime(NT, false, this.hh_label, this.mm_label);
				String OT1Time = UtilityFunctions.GetReadableTime(OT1, false, this.hh_label, this.mm_label);
				String OT2Time = UtilityFunctions.GetReadableTime(OT2, false, this.hh_label, this.mm_label);
				String NormalText = getString(R.string.total_normal);
				String OvertimeText = getString(R.string.total_overtime);
				String OT2Text = getString(R.string.total_hours);
				String AmountText = getString(R.string.total_amount);
				String expenseLabel = escapeHtml(m_ExpenseLabel);
				boolean showAmt = Prefs.ReadBoolean(context,"showamount", false);
				boolean showRcpt = Prefs.ReadBoolean(this,"showreceipt", false);
				// The comments cell has to span every totals row: 3 for normal, overtime and
				// total, plus one for the amount and one for the expense row. With both
				// preferences on it spans 5.
				int spanRow = 3;
				if (showAmt) {
					spanRow = spanRow +1;
				}
				if (showRcpt) {
					spanRow = spanRow +1;
				}
				// the totals are only added to the html once all of them are built
				String totals = "";
				totals = totals + String.format("<tr><td align=left colspan=5 rowspan=%d style='vertical-align:top; font-size:12px;padding:6px;border-width:1px'>%s</td>" + 
					"<td align=left colspan=2 style='border-width:0px;font-size:12px;padding-left: 20px'>%s</td>" +
					"<td align=right style='border-width:0px;font-size:12px;padding-right: 10px'>%s</td></tr>", spanRow, COMMS, NormalText, NTime);
				totals = totals + String.format("<tr><td align=left colspan=2 style='border-width:0px;font-size:12px;padding-left: 20px'>%s</td>" + 
					"<td align=right style='border-width:0px;font-size:12px;padding-right: 10px'>%s</td></tr>", OvertimeText, OT1Time);
				totals = totals + String.format("<tr><td align=left colspan=2 style='border-width:0px;font-size:12px;padding-left: 20px'>%s</td>" + 
					"<td align=right style='border-width:0px;font-size:12px;padding-right: 10px'>%s</td></tr>", OT2Text, OT2Time);
				String dollarExpense = Prefs.Read(this, "symbol");
				// The expense row is written only inside the amount branch, which is why turning
				// expenses on in the top panel also turns amounts on.
				if (showAmt) {
					if (showRcpt) {
						Log.d("SQL","GET EXPENSES ");
						ReceiptRepo receiptRepo = new ReceiptRepo(this);
						double amount = receiptRepo.sumExpensesForDateRange(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "amount", true);
						Log.d("SQL","EXPENSE AMOUNT=" + amount);
						totals = totals + String.format("<tr></td><td align=left colspan=2 style='border-width:0px;font-size:12px;padding-left: 20px'>%s</td>" + 
								"<td align=right style='border-width:0px;font-size:12px;padding-right: 10px'>%s%.2f</td></tr>", expenseLabel, dollarExpense, amount);
						// Add the expense total too:
						dblLabourAmount = dblLabourAmount + amount;
					}
					totals = totals + String.format("<tr></td><td align=left colspan=2 style='border-width:0px;font-size:12px;padding-left: 20px'>%s</td>" + 
							"<td align=right style='border-width:0px;font-size:12px;padding-right: 10px'>%s%.2f</td></tr>", AmountText, dollarExpense, dblLabourAmount);
				}


				// The totals are added only once they are all built, so a failure partway through
				// leaves them out and the table unclosed.
				html = html + totals + "</table>";
			}


	    } catch (Exception e) {
	    	Log.d("TEST", "TPDF SINGLE Error:" + e.getMessage().toString());
 		} finally {
			// whatever fails, return the html built so far
			return html;
		}
	}
	String htmlLogo_TTN() {
		// Connect to file. initialize the File object
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir(getResources().getString(R.string.external_dir), Context.MODE_PRIVATE);
		File file = new File(directory, "logo.jpg");
		String imgLogo;
		String fileName = "logo.jpg";
		double height = 105;
		double width = 105;

		boolean logoFileExists  = UtilityFunctions.checkFileExists(directory.toString(),fileName);

		if (logoFileExists) {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeFile(file.toString(), options);

			int iWidth = options.outWidth;
			int iHeight = options.outHeight;
			double ratio = (double) iHeight/ (double) iWidth;
			Log.d("PDF","Ratio:"+ratio);
			Log.d("PDF","Image Src:"+iWidth+","+iHeight);
			// limit the logo height to 105px, keeping the aspect ratio
			width = iWidth;
			// Logos taller than 105 px are scaled down to 105 px with the width derived from the
			// ratio. Example: a 400 by 200 image has a ratio of 0.5, giving 210 by 105. A 80 by 60
			// image keeps its own size.
			if (iHeight>height) {
				width = height / ratio;
			} else {
				height = iHeight;
			}

			imgLogo = String.format("<img align='top' src='file://%s' width=%fpx height=%fpx/>", file.toString(), width, height);
			Log.d("PDF","Image output:"+width+","+height);
		} else {
			String fName = "/android_res/drawable/logo.png";
			imgLogo = "<img src='file://" + fName + "'" + "' width=105px height=105px/>";
		}
		String companyName = escapeHtml(Prefs.Read(this,"companydisplayname"));
		String line1 = escapeHtml(Prefs.Read(this,"line1"));
		String line2 = escapeHtml(Prefs.Read(this,"line2"));
		String line3 = escapeHtml(Prefs.Read(this,"line3"));
		String line4 = escapeHtml(Prefs.Read(this,"line4"));
		String heading = escapeHtml(Prefs.Read(this,"heading"));
		String subheading = escapeHtml(Prefs.Read(this,"subheading"));
		String refNumber = util.getReferenceOnPDF();

		// Start building the logo text
		String html = "<table border=0 cellpadding=3 cellspacing=0 width=100%>";
		// The logo cell spans the six text rows beside it, and is made 5 px wider than the logo.
		html = html + String.format("<tr><td rowspan=6 width=%fpx>%s</td></tr>", width + 5, imgLogo);

		html = html + String.format(
				"<tr><td align=left style='font-family:arial;font-size:14px;font-weight:bold'>%s</td><td></td><td align=right style='font-family:arial;font-size:18px;font-weight:bold'>%s</td></tr>",
				companyName, heading);
		html = html + String.format("<tr><td align=left style='font-family:arial;font-size:13px'>%s</td><td></td><td align=right style='font-family:arial;font-size:13px'>%s</td></tr>", line1, subheading);
		html = html + String.format("<tr><td align=left style='font-family:arial;font-size:13px'>%s</td><td></td><td></td></tr>", line2);
		html = html + String.format("<tr><td align=left style='font-family:arial;font-size:13px'>%s</td><td></td><td></td></tr>", line3);
		html = html + String.format("<tr><td align=left style='font-family:arial;font-size:13px'>%s</td><td></td><td align=right style='font-family:arial;font-size:12px'>%s</td></tr>", line4, refNumber);
		html = html + "<tr><td></td><td></td><td></td><td></td></tr>";
		html = html + "<tr><td></td><td></td><td></td><td></td></tr>";

		html = html +  "</table>";


		return html;
	}
	private String htmlLineItem_TTN(int iRow, boolean showlabel) {

        StringBuilder sb = new StringBuilder("");
        sb.append("<tr class=r1>");
        
    	String label_date	= getString(R.string.date);
    	String label_start	= getString(R.string.start);
    	String label_finish = getString(R.string.finish);
    	String label_break	= getString(R.string.breaks);
    	String label_normal	= getString(R.string.normal_hours);
    	String label_OT	    = getString(R.string.overtime);
    	String label_total	= getString(R.string.total_hours);

		//holds the row labels
		if (iRow==0) {
			sb.append("<td class=rowheading> </td>");
		}
		if (iRow==1) {
			sb.append("<td class=rowheading>" + label_date + "</td>");
		}
		if (iRow==2) {
			sb.append("<td class=rowheading>" + label_start + "</td>");
		}
		if (iRow==3) {
			sb.append("<td class=rowheading>" + label_finish + "</td>");
		}
		if (iRow==4) {
			sb.append("<td class=rowheading>" + label_break + "</td>");
		}
		if (iRow==5) {
			sb.append("<td class=rowheading>" + label_normal + "</td>");
		}
		if (iRow==6) {
			sb.append("<td class=rowheading>" + label_OT + "</td>");
		}
		if (iRow==7) {
			sb.append("<td class=rowheading>" + label_total + "</td>");
		}
		// one column per report entry
        for( int k = 0; k < arrReportData.length; k++ ) {
			arrReportData[k][1].toString();
			String metaData = "class=singlepage";
			if (iRow == 0) {
				metaData = "class=heading";
			}
			String column = arrReportData[k][iRow].toString();
			String col = String.format("<td %s align=center>%s</td>", metaData, column);
            sb.append(col);
        }
        sb.append("</tr>");
        return sb.toString();
	}

	String getHeader_TTN(int myCols, String ItemLabel, String StartDate) {

		String html = "";
		String week1date = UtilityFunctions.addDate(StartDate,1);
		String week2date = UtilityFunctions.addDate(StartDate,2);
		String week3date = UtilityFunctions.addDate(StartDate,3);
		String week4date = UtilityFunctions.addDate(StartDate,4);
		String week5date = UtilityFunctions.addDate(StartDate,5);
		String week6date = UtilityFunctions.addDate(StartDate,6);

		// The first column is the weekday of StartDate and the next six follow day by day, so the
		// headings follow whatever weekday the period starts on.
		String sunday = UtilityFunctions.formatDateForPDF(StartDate, "EEE");
		String monday = UtilityFunctions.formatDateForPDF(week1date, "EEE");
		String tuesday = UtilityFunctions.formatDateForPDF(week2date, "EEE");
		String wednesday = UtilityFunctions.formatDateForPDF(week3date, "EEE");
		String thursday = UtilityFunctions.formatDateForPDF(week4date, "EEE");
		String friday = UtilityFunctions.formatDateForPDF(week5date, "EEE");
		String saturday = UtilityFunctions.formatDateForPDF(week6date, "EEE");

		// This closing tag ends the name and period table that generateTimesheet_TTN opens before
		// calling here.
		html = html + "</table>";

		html = html + "<table class=gridtable border=1 cellpadding=4 cellspacing=4 bordercolor=B7AFA3 width=100%><thead>";
		html = html + "<tr>";
		html = html + "<th class=colheading align=center></th>";
		html = html + "<th class=colheading align=center>" +  sunday + "</th>";
		html = html + "<th class=colheading align=center>" +  monday + "</th>";
		html = html + "<th class=colheading align=center>" +  tuesday + "</th>";
		html = html + "<th class=colheading align=center>" +  wednesday + "</th>";
		html = html + "<th class=colheading align=center>" +  thursday + "</th>";
		html = html + "<th class=colheading align=center>" +  friday + "</th>";
		html = html + "<th class=colheading align=center>" +  saturday + "</th>";
		html = html + "</tr>";
		html = html + "</thead>";

		return html;
	}
	
	String htmlFooter_TTN() {

		String html = "";

	    boolean blHideSignatureSection = Prefs.ReadBoolean(context, "hidesignaturesection", false);
	    Log.d("REPORT","blHideSignatureSection="+blHideSignatureSection);

        StudentRepo studentRepo = new StudentRepo(this);
		Student mStudent = new Student();
        double mileage = mStudent.distance;

		String signature = escapeHtml(Prefs.Read(this, "sigtitle") + ":");
		String disclaimer = escapeHtml(Prefs.Read(this, "disclaimer"));
        String managerName1 = escapeHtml(Prefs.Read(this,"managernametitle")+":");
        String managerSig1	= escapeHtml(Prefs.Read(this,"managersigtitle")+":");

		String currentManager = escapeHtml(Prefs.Read(this, "currentmanager"));
			UtilityFunctions util = new UtilityFunctions(this);
			String internalDirectory = util.getPrivateDirectory(this);

			String mDrawable = "'file:///android_res/drawable/signature_detailed.png'";
		// Your signature uses the stored signature.png when it exists, otherwise a sample image.
		// The client signature file is reset to a blank image in onCreate, so the client slot
		// shows blank until a new signature is captured.
		boolean youFileExists = UtilityFunctions.checkFileExists(internalDirectory, "signature.png");
		if (youFileExists) {
			mDrawable = "'file://" + internalDirectory + "/"+ "signature.png'"; // the quotes are needed for the URL to work properly
		}

		String mDrawableclient = "'file:///android_res/drawable/signatureblank.png'";
		boolean clientFileExists = UtilityFunctions.checkFileExists(internalDirectory, "clientsignature.png");
		if (clientFileExists) {
			mDrawableclient = "'file://" + internalDirectory + "/"+ "clientsignature.png'"; // the quotes are needed for the URL to work properly
		}

			// Tapping either image runs a page script function named in the onClick, which passes
			// the tap on to the script bridge.
			String strImageSignatureYou = "<IMG onClick=\"javascript:openAndroidSignature('Sign 0')\" src=" + mDrawable +  " width=110px height=50px >";											
			String strImageSignatureClient = "<IMG onClick=\"javascript:openAndroidClientSignature('Sign 1')\" src=" + mDrawableclient +  " width=110px height=50px >";
										
		    // Hiding the section blanks the labels, the manager name and both images, but the rows
		    // are still written, so the footer keeps its spacing.
		    if (blHideSignatureSection) {
				signature = "";
				managerSig1 = "";
				managerName1 = "";
				currentManager = "";
				strImageSignatureClient = "";
				strImageSignatureYou = "";
		    }

			html = "<table class=signature border=0 cellpadding=4 cellspacing=0 width=100%><TR>";
			html = html + "<TD colspan=4>" + ""+ "</TD>";
			html = html + "</TR>";

			html = html + "<TR>";
			html = html + "<TD>"+ signature;
			html = html + "</TD>";
			html = html + "<TD style='border-bottom: 1px dashed #ddd;'>"+ strImageSignatureYou;
			html = html + "</TD>";
			html = html + "<TD style='font-size: 10px;vertical-align:bottom;text-align:right'> ";
			html = html + "</TD>";
			html = html + "<TD style='font-size: 10px;vertical-align:bottom'>";
			html = html + "</TD>";
			html = html + "</TR>";

			//row 1
			html = html + "<TR>";
			html = html + "<TD colspan=2 style='padding-top:5px; font-size: 9px;text-align:left;vertical-align:bottom;'>"+disclaimer;
			html = html + "</TD>";			
			html = html + "<TD style='font-size: 10px;text-align:right'> ";
			html = html + "</TD>";			
			html = html + "<TD style='font-size: 10px;'>";
			html = html + "</TD>";	
			html = html + "</TR>";	
			
			html = html + "<TR>";
			html = html + "<TD>"+ managerSig1;
			html = html + "</TD>";
			html = html + "<TD style='border-bottom: 1px dashed #ddd;'>"+ strImageSignatureClient;
			html = html + "</TD>";
			html = html + "<TD style='font-size: 10px;vertical-align:top;text-align:right'> ";
			html = html + "</TD>";			
			html = html + "<TD style='font-size: 10px;vertical-align:top'>";
			html = html + "</TD>";	
			html = html + "</TR>";
			
			//row 3
			html = html + "<TR>";		
			html = html + "<TD>"+ managerName1;
			html = html + "</TD>";
			html = html + "<TD>" + currentManager;
			html = html + "</TD>";
			String units = Prefs.Read(this, "units");
			if (mileage > 0) {
				String rt = Double.toString(mileage);
			}

			String symbol = Prefs.Read(this, "symbol");
			html = html + "<TD></TD><TD></TD>";
			html = html + "</TR>";
				
		    String	strImageApple = "'file:///android_res/drawable/android_ios2.png'"; // the quotes are needed for the URL to work properly

			html = html + "<TR>";
			html = html + "<TD style='padding:15px'><IMG src=" + strImageApple +  " width=50px height=25px >";
			html = html + "</TD>";			
			html = html + "<TD>";
			html = html + "</TD>";
			html = html + "<TD>";
			html = html + "</TD>";			
			html = html + "<TD style='text-align: right;'>";
			html = html + "</TD>";					
			html = html + "</TR>";	
			
			html = html + "</TABLE>";
			
			return html;
	}
	private static String escapeHtml(String text) {
		// null passes through unchanged. String.format then prints it as the text "null", which is
		// what a missing preference would show in the page.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private void loadWebviewFromHtml() {
			String header = htmlLogo_TTN();
			String footer = htmlFooter_TTN();
			// The order of header, timesheet and footer is the order they appear in the page. The
			// result replaces the <DATATABLE> marker in the template.
			String strTimesheet = header + generateTimesheet_TTN() + footer;
			String basePDF = readTemplate();
			String msgTxt = basePDF.replace("<DATATABLE>", strTimesheet);

	    	
	    	wv1.getSettings().setJavaScriptEnabled(true);
	    	wv1.loadDataWithBaseURL("", msgTxt, "text/html", "UTF-8", "");
	    	float scalingFactX = wv1.getScaleX();
	    	float scalingFactY = wv1.getScaleY();

	}

	public void injectJavascript() {
		// The script flows the body into CSS columns 550 px wide and 802 px high. Example: a body
		// 2000 px tall gives floor(2000/802) + 1 = 3 columns and a body width of 1650 px.
		wv1.loadUrl("javascript:function initialize() { var d = document.getElementsByTagName('body')[0];"+
				  "var ourH = 802; " +
				  "var ourW = 550; " +
				  "var fullH = d.offsetHeight; " +
				  "var pageCount = Math.floor(fullH/ourH)+1;"+
				  "var currentPage = 0; " +
				  "var newW = pageCount*ourW; " +
				  "d.style.height = ourH+'px';"+
				  "d.style.width = newW+'px';"+

				  "d.style.webkitColumnGap = '2px'; " +
				  "d.style.margin = 0; " +
				  "d.style.webkitColumnCount = pageCount;}");
		wv1.loadUrl("javascript:initialize()");
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
					Log.d("JAVA","JAVA INIT");
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void openSignature(String name){
					Intent myIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
					myIntent.putExtra("signed by","you");
					myIntent.putExtra("clientId",0);
					startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
        }
        @JavascriptInterface
        public void openClientSignature(String name){
					Intent myIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
					myIntent.putExtra("signed by","client");
					myIntent.putExtra("clientId",Integer.valueOf(m_clientId));

					startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
        }

				@JavascriptInterface
				public void openEmployeeSignature(String name, int userId, int clientId, String taskName){
					Intent myIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
					myIntent.putExtra("signed by",taskName);
					myIntent.putExtra("clientId",clientId);
					myIntent.putExtra("userId",userId);
					startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
				}
    }

	private void resetSignatureImages() {
		UtilityFunctions util = new UtilityFunctions(this);
		String internalDirectory = util.getPrivateDirectory(this);

		// The blank drawable is written over clientsignature.png as a PNG; a failure to write is
		// only logged, and an earlier signature file is then left in place.
		Bitmap signatureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signatureblank);
		File file = new File(internalDirectory,"clientsignature.png");

		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void outputArray() {
		for (int i = 0; i < arrReportData.length; i++) {
			Log.d("TEST", "0:" + arrReportData[i][5]);
		}
	}

	public void onSlideViewButtonClick(View view) {
		// The public method with a single View parameter fits a layout onClick attribute; it flips
		// the bottom panel according to menuPanel.isBottomUp.
		if (menuPanel.isBottomUp) {
			menuPanel.slideBottomDown(ViewBottom);
		} else{
			menuPanel.slideBottomUp(ViewBottom);
		}
	}
	public void onTopSlideViewButtonClick(View view) {
		// isUpTop true means the top panel is hidden; AddPanel starts it that way. Before sliding
		// it down, the icons are set from the current preferences so they match what the page
		// shows.
		if (menuPanel.isUpTop) {
			String val = Prefs.Read(context, "pdftimeformat");
			if (val.equals("12")) {
				btnToggleTimePanel.setImageResource(R.drawable.time_miltary);
			} else{
				btnToggleTimePanel.setImageResource(R.drawable.time_ampm);
			}
			boolean showAmount2 = Prefs.ReadBoolean(context,"showamount", false);
			if (showAmount2){
				btnToggleAmountPanel.setImageResource(R.drawable.money_black);
			} else{
				btnToggleAmountPanel.setImageResource(R.drawable.money_grey);
			}
			boolean showReceipt2 = Prefs.ReadBoolean(context,"showreceipt", false);
			if (showReceipt2){
				btnToggleExpensePanel.setImageResource(R.drawable.expense_grey);
			} else{
				btnToggleExpensePanel.setImageResource(R.drawable.expense_black);
			}
		menuPanel.slideTopDown(ViewTop);
		} else{
			menuPanel.slideTopUp(ViewTop);
		}
	}

	private int getClientIndex(Spinner spinner, String myString) {
		// Matching is case-insensitive on each item's text. No match returns 0, so the first entry
		// ("<All>" in the client spinner) is selected.
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private int getSpinnerIndex(Spinner spinner, String selectedValue) {
		// Unlike getClientIndex, no match returns -1, and AddPanel then leaves the user spinner's
		// selection as it is.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(selectedValue)) {
				return i;
			}
		}
		return -1;
	}
	@Override
	public void postDiagnosticsUploadResult(Boolean result) {
		// Both results are only logged; a failed diagnostics upload has no other effect.
		if (result){
			Log.d(TAG, "DIAG RESULT\n" + result);
		} else{
			Log.d(TAG, "RESULT\n" + result);
		}
	}

	/**
	 * Prints the expense file the task has just built, and does so only if no other action has
	 * replaced PRINT meanwhile.
	 */
	@Override
	public void postAsyncCreateExpenseResult(String result) {
		Log.d("BMPTASK","postAsyncCreateExpenseResult = " + result);
		if (action.equals("PRINT") && result != null){
			// the task writes it beside the temp expense files; a failed task gives no name
			printFileV2(new File(FileManager.getInstance().createTempExpenseFile(context, "pdf", false).getParent(), result));
		}
	}


	private void LoadFontTask() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// PDFBoxResourceLoader.init must run before any PDFBox document work.
				// doInBackground returns null, and onPostExecute ignores the result and builds the
				// first expense PDF.
				loadFont();
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				createExpensePDF();
			}

			private void loadFont() {
				Log.d("PDF","INIT PDFBOX RESOURCES");
				PDFBoxResourceLoader.init(getApplicationContext());
				mFont = PDType1Font.COURIER;
			}
		}.execute();
	}

	private void AddPanel() {
		ViewBottom = findViewById(R.id.my_view);
		myButton = (ImageButton)findViewById(R.id.my_button);
		btnShowTopPanel = (ImageButton) findViewById(R.id.btnShowTopPanel);
		ViewTop = findViewById(R.id.my_view_top);
		// Both panels start invisible, and the flags record the top panel as hidden and the bottom
		// one as not raised, which is the state the two slide handlers toggle from.
		ViewBottom.setVisibility(View.INVISIBLE);
		ViewTop.setVisibility(View.INVISIBLE);
		menuPanel.isUpTop = true;
		menuPanel.isBottomUp = false;

		project_spinner = (Spinner) findViewById(R.id.btnProjectFilterPanel);
		client_spinner = (Spinner) findViewById(R.id.btnClientFilterPanel);
		user_spinner = (Spinner) findViewById(R.id.btnUserFilterPanel);

		ImageButton btnHide = (ImageButton)findViewById(R.id.btnHide);
		ImageButton btnHideTop = (ImageButton)findViewById(R.id.btnHideTop);
		ImageButton btnClientSignPanel = (ImageButton) findViewById(R.id.btnClientSignPanel);
		ImageButton btnYouSignPanel = (ImageButton) findViewById(R.id.btnYouSignPanel);
		ImageButton btnToggleAddressPanel = (ImageButton) findViewById(R.id.btnToggleAddressPanel);
		ImageButton btnToggleLeavePanel = (ImageButton) findViewById(R.id.btnToggleLeavePanel);
		btnToggleAmountPanel = (ImageButton) findViewById(R.id.btnToggleAmountPanel);
		btnToggleExpensePanel = (ImageButton) findViewById(R.id.btnToggleExpensePanel);
		btnToggleMeasurePanel = (ImageButton) findViewById(R.id.btnToggleMeasurePanel);
		btnDailyTotalPanel = (ImageButton) findViewById(R.id.btnDailyTotalPanel);

		TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
		TextView txtMeasureTitle = (TextView) findViewById(R.id.txtMeasureTitle);
		TextView txtLeave = (TextView) findViewById(R.id.txtLeave);

		txtMeasureTitle.setText(Prefs.Read(context, "measurementlabel"));

		txtAddress.setVisibility(View.GONE);
		txtMeasureTitle.setVisibility(View.GONE);
		txtLeave.setVisibility(View.GONE);
		
		btnToggleAmountPanel.setBackgroundResource(R.drawable.button_border);
		btnToggleExpensePanel.setBackgroundResource(R.drawable.button_border);

		btnToggleAddressPanel.setImageResource(R.drawable.blank);
		btnToggleLeavePanel.setImageResource(R.drawable.blank);
		btnToggleMeasurePanel.setImageResource(R.drawable.blank);
		btnDailyTotalPanel.setImageResource(R.drawable.blank);

		btnToggleTimePanel = (ImageButton) findViewById(R.id.btnToggleTimePanel);
		btnToggleTimePanel.setBackgroundResource(R.drawable.button_border);
		btnClientSignPanel.setBackgroundResource(R.drawable.button_border);
		btnYouSignPanel.setBackgroundResource(R.drawable.button_border);
		btnHide.setBackgroundResource(R.drawable.button_border);
		btnHideTop.setBackgroundResource(R.drawable.button_border);
		myButton.setBackgroundResource(R.drawable.button_border);
		btnShowTopPanel.setBackgroundResource(R.drawable.button_border);

		StudentRepo studentRepo = new StudentRepo(this);
		List<SpinnerObject> clientList = studentRepo.getClientLabels(false);
		String strClientLabel = Prefs.Read(this, "clientlabel") + " <All>";
		// The "<All>" entry with id 0 is put at the top, so a client id of "0" lines up with it,
		// and a specific client is then selected by matching its name.
		clientList.add(0, new SpinnerObject(0, strClientLabel));
		ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item, clientList);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		client_spinner.setAdapter(spinnerArrayAdapter);
		if (!m_clientId.equals("0")) {
			String clientName = studentRepo.getClientName(Integer.parseInt(m_clientId));
			int position = getClientIndex(client_spinner, clientName);
			client_spinner.setSelection(position);
			Log.d("USERS","SET DEFAULT CLIENT=" +  clientName + " m_clientId="+m_clientId);
		}

		ProjectRepo projectRepo = new ProjectRepo(this);
		List<SpinnerObject> items = projectRepo.getProjectList(false);
		String strProjectLabel = Prefs.Read(this, "projectlabel") + " <All>";
		items.add(0, new SpinnerObject(0, strProjectLabel));
		ArrayAdapter<SpinnerObject> spinArr = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item, items);
		spinArr.setDropDownViewResource(R.layout.spinner_item_dropdown);
		project_spinner.setAdapter(spinArr);

		project_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String projectName =  parent.getSelectedItem().toString();
				int projectID = new ProjectRepo(context).getProjectId(projectName); // get the ID from the DB table where this is stored

				Log.d("SPIN", "project :" + projectName + " ID:" + projectID);
				m_projectId = String.valueOf(projectID);
				loadWebviewFromHtml();
			}

			@Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }       });

		client_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String client =  parent.getSelectedItem().toString();
				// The id comes from a lookup by the shown text. The manager preference is updated
				// at once, so the reloaded footer shows the new client's manager.
				int clientId = new ClientRepo(context).getClientId(client); // get the ID from the DB table where this is stored

				Log.d("SPIN", "client :" + client + " ID:" + clientId);
				m_clientId = String.valueOf(clientId);
				Prefs.Write(context, "currentmanager", new StudentRepo(context).getClientManager(clientId));
				loadWebviewFromHtml();
			}
			@Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }       });

		UserRepo userDb = new UserRepo(this);
		List<SpinnerObject> userList = userDb.getUserList(false);
		ArrayAdapter<SpinnerObject> userArrayAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item, userList);
		userArrayAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		user_spinner.setAdapter(userArrayAdapter);

		// m_userId must be numeric here; the user's full name is matched against the spinner text
		// to preselect them.
		String employeeName2 = new UserRepo(context).findFullNameUsingUserID(Integer.parseInt(m_userId));
		int spinnerPosition2 = getSpinnerIndex(user_spinner, employeeName2);
		if (spinnerPosition2 >= 0) {
			user_spinner.setSelection(spinnerPosition2);
		}

		user_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String user =  parent.getSelectedItem().toString();
				int userID = new UserRepo(context).getUserId(user); // get the ID from the DB table where this is stored

				Log.d("SPIN", "UID :" + userID + " NAME:" + user);
				m_userId = String.valueOf(userID);
				loadWebviewFromHtml();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}       });

		btnYouSignPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
				myIntent.putExtra("signed by","you");
				myIntent.putExtra("clientId",0);
				startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
				menuPanel.slideTopUp(ViewTop);
			}
		});

		btnClientSignPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(TimesheetSinglePagePDF.this, CaptureSignature.class);
				myIntent.putExtra("signed by","client");
				myIntent.putExtra("clientId", Integer.valueOf(m_clientId));

				startActivityForResult(myIntent, SIGNATURE_ACTIVITY);
				menuPanel.slideTopUp(ViewTop);
			}
		});

		btnToggleTimePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String val = Prefs.Read(context, "pdftimeformat");
				String toastText = "";
				if (val.equals("12")) {
					Prefs.Write(context, "pdftimeformat", "24");
					toastText = "Displaying military time format (24 hr)";
				} else {
					Prefs.Write(context, "pdftimeformat", "12");
					toastText = "Displaying time as am/pm format (12 hr)";
				}
				util.CustomToast(context, toastText, 3, false);

				action = "";
				refreshWebview();
				menuPanel.slideTopUp(ViewTop);
			}
		});

		btnToggleAmountPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean showAmount = Prefs.ReadBoolean(context, "showamount", false);
				String toastText = "";
				if (showAmount) {
					Prefs.WriteBoolean(context, "showamount", false);
					toastText = getString(R.string.hide_amounts);
				} else {
					Prefs.WriteBoolean(context, "showamount", true);
					toastText = "✅ " + getString(R.string.display_amounts);
				}
				util.CustomToast(context,toastText,3, false);

				action = "";
				refreshWebview();
				menuPanel.slideTopUp(ViewTop);
			}
		});
		btnToggleExpensePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean showReceipt = Prefs.ReadBoolean(context, "showreceipt", false);
				String toastText = "";
				if (showReceipt) {
					Prefs.WriteBoolean(context, "showreceipt", false);
					toastText = m_ExpenseLabel + " excluded";
					toastText = "⚠️ " + toastText;
				} else {
					// Including expenses also turns amounts on, because generateTimesheet_TTN
					// writes the expense row only when amounts are shown.
					Prefs.WriteBoolean(context, "showamount", true);
					Prefs.WriteBoolean(context, "showreceipt", true);
					toastText = m_ExpenseLabel + " included";
					toastText = "✅ " + toastText;
				}
				util.CustomToast(context,toastText,3, false);

				action = "";
				refreshWebview();
				menuPanel.slideTopUp(ViewTop);
			}
		});
		// Only admins and team leaders see the user filter; for everyone else the report stays on
		// the user set from the preferences.
		if ( (m_adminuser) || (m_teamleader) ) {
			user_spinner.setVisibility(View.VISIBLE);
		} else {
			user_spinner.setVisibility(View.GONE);
		}

	}    

	private void showWhatsNew() {
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.whats_new_report);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.whats_new));
		alertDialog.setIcon(R.drawable.ic_info_black_24dp);
		alertDialog.setView(img);
		alertDialog.setNeutralButton(getString(R.string.done), null);
		alertDialog.show();
	}

	public static boolean isCJK(String str) {
		int i, length;
		Character.UnicodeBlock lead;

		length = str.length();
		// Each char is checked by charAt, so only the three listed blocks count. The first match
		// returns true, and an empty string returns false.
		for (i = 0; i < length; i++) {
			lead = Character.UnicodeBlock.of(str.charAt(i));
			if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(lead)
					|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(lead)
					|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(lead)) {

				return true;
			}
		}

		return false;
	}

	private void submitDiagnotics(String emailbody) {
		Log.d("DIAG", "submitDiagnotics:" + emailbody);
		String clientName = "TTN:" + Prefs.Read(context, "yourname");
		DiagnosticsUpload diagUpload = new DiagnosticsUpload(context);
		diagUpload.delegate = this;
		// The upload runs asynchronously with the user's name and a "REPORT" tag; its result
		// arrives at postDiagnosticsUploadResult.
		diagUpload.execute(clientName, "REPORT", emailbody);

	}

	private void sendSMS() {
		Log.d("BMPTASK","SENDSMS");
		String messageText = getString(R.string.please_find_attached) + " " + m_weekStartDate;
		String cleanedFileName = getCleanedFileName(m_imageFormat, "1");
		String path = util.getPublicDirectory(context);
		File file = new File(path + "/" + cleanedFileName);

		// A missing image is only logged; the share Intent is still built for the same path.
		if (file.exists() ) {
			Log.d("PDF1", "FILE EXISTS:" + file.toString());
		} else {
			Log.d("PDF1", "FILE NOT FOUND:" + file.toString());
		}

	    Uri uri = FileProvider.getUriForFile(this, "com.zallalio.ttn.provider", file);	

	    Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
	    smsIntent.putExtra("sms_body", messageText); 
	    smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    smsIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    smsIntent.setType("image/jpeg");
	    startActivity(smsIntent);
	}

	protected void sendEmail_V2(String action, File file) {
		Log.d("PDF3","SEND EMAIL: " + file.toString());
		UtilityFunctions util = new UtilityFunctions(this);
		String[] mimetypes = {"application/pdf", "image/jpg"};
		String cleanedFileName = "";
		if (action.equals("PDF")) {
			cleanedFileName = getCleanedFileName("pdf", "1");
		} else {
			cleanedFileName = getCleanedFileName(m_imageFormat, "1");
		}
		String path = util.getPublicDirectory(context);

		try {
			StudentRepo repo = new StudentRepo(this);
			String clientEmail = repo.getClientEmail(Integer.parseInt(m_clientId));
			String clientName = repo.getClientName(Integer.valueOf(m_clientId));

			String fromDate = UtilityFunctions.formatDateForPDF(m_weekStartDate, "d MMM");
			String toDate =  UtilityFunctions.formatDateForPDF(m_weekEndDate, "d MMM yyyy");
			String subject = getString(R.string.timesheet) + " : "+fromDate+" to "+toDate + " ";
			String body = getString(R.string.please_find_attached)+" "+fromDate+" to "+toDate+" "+clientName;

			String[] email = new String[]{clientEmail.toString()};
			Intent intent;
			// As in sendEmail, this read defaults to true when unset. The body text is added only
			// in the single-attachment branch.
			boolean showReceipt = Prefs.ReadBoolean(this, "showreceipt", true);
			if (showReceipt) {
				intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
			} else {
				intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				try {
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + body));
				} catch (Exception e) {
					Log.d("PDF6", "BODY TEXT ERROR" + e.getMessage());
				}
			}
			intent.setType("image/png|image/jpg|application/pdf");
			intent.putExtra(Intent.EXTRA_EMAIL, email);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			// The attachment is the file passed in; the cleaned name worked out above does not
			// decide what is attached.
			Uri tempUri1 = FileProvider.getUriForFile(context, "com.zallalio.ttn.provider", file);

			if (showReceipt) {
				ArrayList<android.net.Uri> uris = new ArrayList<android.net.Uri>();

				// attach the expense PDF file
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					Log.d("PDF3", "attaching Exp File="+m_ExpenseFile);
					// m_ExpenseFile must already be set by createExpensePDF, which the Email PDF
					// handler calls just before this method.
					Uri tempUri2 = FileProvider.getUriForFile(context, "com.zallalio.ttn.provider", m_ExpenseFile);
					uris.add(tempUri2);
					Log.d("PDF3",m_ExpenseFile + " attached");
				}
				uris.add(tempUri1);
				Log.d("PDF3","attached TS File");
				String strDataDirectoryPrivate = util.getPrivateDirectory(this);

				// include receipt images to email:
				ReceiptRepo receiptRepo = new ReceiptRepo(this);
				ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();		
				imageList = receiptRepo.getReceiptImageList(m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, "total", true);
				if (imageList != null) {
					Log.d("PDF3", "arraylist !=null");
					int myLen = imageList.size();
					for (int i = 0; i < myLen; i++) {
						HashMap<String, String> result = new HashMap<String, String>();
						result = imageList.get(i);
						String image_link = result.get("link").toString();
						if (image_link.length() > 0) {
							String src = strDataDirectoryPrivate + "/" + image_link;
							String dst = path + "/tmp_tplus_" + image_link;
							File f = new File(strDataDirectoryPrivate, image_link);
							if (f.exists()) {
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) { // if older than KitKat
									UtilityFunctions.copyFile(src, dst);
									f = new File(path, "tmp_tplus_" + image_link);
									Uri u = Uri.fromFile(f);
									uris.add(u);
									Log.d("PDF3","ADD IMAGE : " + f);
								}
							} else {
								Log.d("PDF3","IMAGE NOT FOUND : " + f.toString());
							}
						}
					}
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				Log.d("PDF3","putParcelableArrayListExtra");
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, tempUri1);
			}
			Log.d("PDF3","ADD FLAGS");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			this.context.startActivity(intent);


			// Report that the email has been sent:
			Bundle conData = new Bundle();
			conData.putString("status", "done");
			Intent intent2 = new Intent();
			intent2.putExtras(conData);
			setResult(RESULT_OK, intent2);

		} catch (Exception e) {
			// Any failure while building or sending the Intent, including a missing expense file
			// or no email app, ends in a diagnostics upload and a toast.
			submitDiagnotics("TPDF No email client installed" + e.getMessage().toString());
			Toast.makeText(this,  "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("NewApi")
	private void printFileV2(File file){
			Log.d("DATA1", "PRINT PATH:"+file.getPath());
		String path = file.toString();
		String filename = file.getName();
		Log.d("BMPTASK","PRINT FILE:"+path);
		Log.d("BMPTASK","PRINT FILENAME:"+filename);

		PrintManager pm = (PrintManager) primaryBaseActivity.getSystemService(Context.PRINT_SERVICE);
		// Any readable PDF can be printed here; the adapter gets the file's own name and full
		// path, and the job is started through the unwrapped base context.
		PDFPrintDocumentAdapter printAdapter = new PDFPrintDocumentAdapter(primaryBaseActivity, filename, path);

		pm.print("TPDF", printAdapter, null);
	}
	private void createExpensePDF() {
		ExpenseReport reporter = new ExpenseReport(context);

		// 1. Create a temp expense file
		File file = FileManager.getInstance().createTempExpenseFile(getApplicationContext(), "pdf", false);
		Log.d("PDF3","* expense name   = " + file.getName());
		Log.d("PDF3","* expense parent = " + file.getParent());

		// 2. Create the expense PDF Document (PDF Format)
		m_ExpenseFile = reporter.createExpenseReportUsingPDFBox(true, m_weekStartDate, m_weekEndDate, m_clientId, m_projectId, 0, 0);
		Log.d("PDF3","* m_ExpenseFile = " + m_ExpenseFile);


	}




}
