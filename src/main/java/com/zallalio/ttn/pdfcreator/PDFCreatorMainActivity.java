/*
 * Edits one expense receipt: category, amount, tax percent, date, client and project, plus a
 * receipt image kept in a temp file. onCreate reads the intent, sets up the pager, toolbar and
 * folders, then initExpenses wires the fields and loads an existing row through loadExpense when
 * GlobalClass holds a non-zero expense id. Every focus loss or Done key calls updateReceipt, which
 * rewrites the row with the tax recomputed. Back runs Validate and then saveExpense, which copies
 * the temp image, updates the row and may start an ExpenseUpload whose postExpenseUploadResult
 * closes the screen; the m_ fields carry the record's state between these steps.
 */
package com.zallalio.ttn.pdfcreator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zallalio.ttn.ClientRepo;
import com.zallalio.ttn.GlobalClass;
import com.zallalio.ttn.Network.ExpenseUpload;
import com.zallalio.ttn.R;
import com.zallalio.ttn.Receipt.Receipt;
import com.zallalio.ttn.Receipt.ReceiptRepo;
import com.zallalio.ttn.Settings.Prefs;
import com.zallalio.ttn.SpinnerObject;
import com.zallalio.ttn.Structs.ProjectRepo;
import com.zallalio.ttn.StudentRepo;
import com.zallalio.ttn.UtilityFunctions;
import com.zallalio.ttn.pdfcreator.pages.create_image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity registers itself as the upload delegate in saveExpense and DeleteEntry, so
 * postExpenseUploadResult decides when the screen closes after a network send.
 */
public class PDFCreatorMainActivity extends AppCompatActivity implements ExpenseUpload.ExpenseUploadResponse {

    Spinner project_spinner;
    Spinner client_spinner;

    TextView clientProjectNotes;
    TextView txtTaxPercentLabel;
    TextView txtTaxAmountLabel;


    private final String TAG = "EXPENSE";
    static final int DATE_DIALOG_ID = 100;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * m_filename and m_path name the stored receipt image; both stay empty unless loadExpense or
     * the setters fill them, and updateReceipt and saveExpense join them to find or write the
     * file.
     */
    String m_filename = "";
    String m_path = "";
    String m_imageExtension = ".jpg";
    /**
     * Row id of the receipt being edited, taken from GlobalClass in initExpenses; 0 means no row
     * is loaded and loadExpense is skipped.
     */
    private int m_ExpenseId = 0;
    /**
     * Status read from the stored receipt; any value above 0 locks the form in lockActivity and is
     * written back unchanged on every save.
     */
    private int m_StatusValue;
    /**
     * Value of the intent's "status" extra, 0 when absent; loadExpense only tests it for 1, which
     * copies the stored image into the temp slot.
     */
    private int m_Status = 0;
    /**
     * Approved flag from the stored receipt; 1 locks the form and shows the approved message.
     */
    private int m_Approved;

    EditText txtAmount;
    EditText txtTaxAmount;
    EditText txtTaxPercent;
    AutoCompleteTextView txtCategoryAuto;
    TextView txtReceiptDate;
    TextView txtLocked;
    private String folder;

    /**
     * Client and project ids start from the loaded receipt and are then replaced by whatever the
     * spinners report as selected.
     */
    private int m_projectId;
    private int m_clientId;
    /**
     * A non-zero remote invoice id locks the form and also makes saveExpense skip the upload and
     * close at once.
     */
    private int m_remoteInvoiceId;
    private int m_remoteExpenseId;
    private int m_IsDeleted;
    private int m_IsFileOnCloud;

    /**
     * Shared with onCreateDialog and datePickerListener: the dialog stores a 0-based month here,
     * while the listener stores the 1-based month it writes into the date text.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Offered in the category dropdown only when the repository returns null or an empty array.
     */
    private static final String[] DEFAULT_CATEGORIES = {"Fuel", "Meals", "Miscellaneous"};
    private final int REQUEST_CODE_ASK_STORAGE = 125;
    private final int REQUEST_CODE_ASK_CAMERA = 124;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfcreator_main);
        // initialize my packags
        UtilityFunctions util = new UtilityFunctions(this);
        // The returned free-memory value is not kept; only the call is made.
        util.getFreeMemory();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        // The keyboard starts hidden so the form opens without an edit field popping it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //this window starts up from various places of the app so check if theres an action command
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // getIntExtra returns 0 when the extra is missing, so ordinary launches leave m_Status at
        // 0.
        m_Status = intent.getIntExtra("status", 0);

        //check if this fragment was started explicitely, e.g. to scan docs from share menu. Then go directly there
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "startFragment" preference is rewritten from a share intent only while "appStarted"
        // is true (the default); onBackPressed sets it back to true and the page back to 0.
        if (preferences.getBoolean("appStarted", true)) {
            // The MIME type picks the start page: an image gives 0, text gives 1, a PDF gives 3.
            // The image test is a separate if, so "image/png" skips both later branches and stays
            // at 0.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    preferences.edit().putInt("startFragment", 0).apply();
                }
                if (type.startsWith("text/")) {
                    preferences.edit().putInt("startFragment", 1).apply();
                } else if (type.startsWith("application/pdf")) {
                    preferences.edit().putInt("startFragment", 3).apply();
                }
            }
        }

// ADD VIEWPAGER, TOOLBAR
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // setupViewPager reads the "startFragment" value just written above, so the share-intent
        // check must come before this call.
        setupViewPager(viewPager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));


        // VERIFY ACCESS STORAGE PERMISSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The write-storage check runs only on API 23 and up, where runtime permissions exist;
            // older versions grant it at install.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the request is made directly;
                // otherwise an explanation dialog comes first and only its Yes button requests.
                // The result code has no case in onRequestPermissionsResult, so it only reaches
                // super.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.app_permissions)
                            .setPositiveButton(getString(R.string.toast_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.toast_cancel), null)
                            .show();
                }
            }

        }

        // Both helpers check and request independently of the write-storage flow above, so several
        // permission prompts can arrive on first launch.
        cameraPermission();
        storagePermission();

        // CREATE OR USE EXISTING FOLDERS
        if (preferences.getBoolean("folderDef", false)) {
            preferences.edit().putString("folder", "/Android/data/com.example.pdf/").apply();
        }
        // The folder setting is appended to the PDF directory to form the backup folder; the
        // camera temp folder ignores it and always sits at a fixed path under that directory.
        folder = preferences.getString("folder", "/Android/data/com.example.pdf/");
        String mPDFDirectory = util.getPDFDirectory(this);

        File folderBackup = new File(mPDFDirectory + folder + "/pdf_backups/");
        if (!folderBackup.exists()) {
            folderBackup.mkdirs();
        }
        // The temp folder holds pdf_temp.jpg, the working copy of the receipt image that
        // saveExpense and loadExpense copy between it and the app files directory.
        File folderCamera = new File( mPDFDirectory +"/Pictures/.pdf_temp/");
        if (!folderCamera.exists()) {
            folderCamera.mkdirs();
        }
        //INIT CONTROLS
        initExpenses();

        // if the autocomplete is not empty, set the focus to amount
        if (txtCategoryAuto.getText().toString().length() > 0) {
            // initExpenses has already filled the category for a loaded receipt, so focus jumps to
            // the amount field in that case.
            txtAmount.requestFocus();
        }

        //EVENT HANDLERS
        txtTaxPercent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // setOnFocusChangeListener keeps only one listener, so this one replaces the
            // tax-percent listener set in initExpenses: gaining focus always empties the field,
            // and losing focus saves.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    txtTaxPercent.setText("");
                } else {
                    Log.d(TAG, "SAVE.");
                    updateReceipt();
                }
            }
        });

    }

    /**
     * Looks up every control, installs the save-on-focus-loss and Done listeners, loads an
     * existing receipt, then fills the spinners. loadExpense must run before the spinner loaders
     * because they read m_clientId and m_projectId to preselect entries.
     */
    private void initExpenses() {
        // INIT
        // Initialize my controls

        txtTaxPercentLabel = (TextView) findViewById(R.id.txtTaxPercentLabel);
        txtTaxAmountLabel = (TextView) findViewById(R.id.txtTaxAmountLabel);

        // SET TAX LABELS
        String TPLabel = String.format("%s %s",
                Prefs.Read(PDFCreatorMainActivity.this, "taxlabel"),
                "%"
        );
        // Both labels come from the "taxlabel" setting; for example a label T gives "T %" and
        // "Inc. T".
        String TALabel = String.format("Inc. %s", Prefs.Read(PDFCreatorMainActivity.this, "taxlabel"));

        txtTaxPercentLabel.setText(TPLabel);
        txtTaxAmountLabel.setText(TALabel);

        // The expense id comes from the GlobalClass singleton rather than the intent, so whichever
        // screen opens this one must set it first.
        m_ExpenseId = GlobalClass.getInstance().getExpense_Id();
        Log.d(TAG, "Init expense id = " + m_ExpenseId);

        txtCategoryAuto = (AutoCompleteTextView) findViewById(R.id.txtCategoryAuto);
        txtAmount = (EditText) findViewById(R.id.txtAmount);
        txtTaxAmount = (EditText) findViewById(R.id.txtTaxAmount);
        txtTaxPercent = (EditText) findViewById(R.id.txtTaxPercent);
        txtLocked = (TextView) findViewById(R.id.txtLocked);

        txtCategoryAuto.setGravity(Gravity.START);
        txtAmount.setGravity(Gravity.CENTER);
        txtTaxAmount.setGravity(Gravity.CENTER);

        txtTaxPercent.setGravity(Gravity.CENTER);

        txtReceiptDate = (TextView) findViewById(R.id.txtReceiptDate);
        txtReceiptDate.setBackgroundResource(R.drawable.edittext_focus_square);
        txtReceiptDate.setGravity(Gravity.CENTER);

        // receipt date
        txtReceiptDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // DATE_DIALOG_ID is routed through onCreateDialog, which builds the date picker.
                showDialog(DATE_DIALOG_ID);
            }
        });

        // Fill the autocomplete
        ReceiptRepo receiptRepo = new ReceiptRepo(this);
        String[] categories = receiptRepo.getCategories();
        // Known categories come from the receipt table; an empty or null result falls back to the
        // three defaults.
        if (categories == null || categories.length == 0) {
            categories = DEFAULT_CATEGORIES;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, categories);

        txtCategoryAuto = (AutoCompleteTextView)findViewById(R.id.txtCategoryAuto);
        txtCategoryAuto.setAdapter(adapter);
        txtCategoryAuto.setBackgroundResource(R.drawable.edittext_focus_square);
        txtAmount.setBackgroundResource(R.drawable.edittext_focus_square);
        txtTaxAmount.setBackgroundResource(R.drawable.edittext_bg_locked);
        // The tax amount is never typed; updateReceipt computes it from amount and percent and
        // writes it here.
        txtTaxAmount.setEnabled(false);
        txtTaxPercent.setBackgroundResource(R.drawable.edittext_focus_square);

        txtCategoryAuto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    Log.d(TAG, "SAVE CATEGORY..");
                    updateReceipt();
                }
            }
        });

        txtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Amounts are shown with String.format in the default locale, so zero may
                    // appear as "0.00" or "0,00"; both are cleared so typing starts from an empty
                    // field.
                    if (txtAmount.getText().toString().equals("0.00") || txtAmount.getText().toString().equals("0,00")) {
                        txtAmount.setText("");
                    }
                } else {
                    Log.d(TAG, "SAVE.");
                    updateReceipt();
                }
            }
        });
        txtTaxAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if (txtTaxAmount.getText().toString().equals("0.00") || txtTaxAmount.getText().toString().equals("0,00")) {
                        txtTaxAmount.setText("");
                    }
                } else {
                    Log.d(TAG, "SAVE.");
                    updateReceipt();
                }
            }
        });
        txtTaxPercent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // This listener is replaced by the one onCreate sets right after initExpenses
                    // returns.
                    if (txtTaxPercent.getText().toString().equals("0.00")) {
                        txtTaxPercent.setText("");
                    }
                } else {
                    Log.d(TAG, "SAVE.");
                    updateReceipt();
                }
            }
        });
        // Spinners
        project_spinner =(Spinner)findViewById(R.id.project_spinner);
        client_spinner =(Spinner)findViewById(R.id.client_spinner);

        if (m_ExpenseId != 0) {
            // Only an existing record is loaded; for id 0 the fields keep their layout defaults
            // and no image path is set.
            loadExpense();
        }

        client_spinner.setBackgroundResource(R.drawable.edittext_focus_square);
        project_spinner.setBackgroundResource(R.drawable.edittext_focus_square);

        // Each loader puts the label entry at index 0 and preselects the stored client or project
        // when its id is non-zero.
        loadClientSpinnerData(client_spinner);
        loadProjectSpinnerData(project_spinner);

        project_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // On selecting a spinner item

                String projectName=((Spinner) parentView).getSelectedItem().toString();
                // The id is found again by the shown name, so the label entry at index 0 is looked
                // up by name like any other.
                int projectId = new ProjectRepo(PDFCreatorMainActivity.this).getProjectId(projectName);

                Log.d(TAG, "project :" + projectName + " ID:" + projectId);

                m_projectId = projectId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        client_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // On selecting a spinner item

                String clientName = ((Spinner)parentView).getSelectedItem().toString();
                // Same name-to-id lookup as the project spinner; the result overwrites m_clientId
                // each time the spinner reports a selection.
                int clientId = new ClientRepo(PDFCreatorMainActivity.this).getClientId(clientName);

                Log.d(TAG, "client :" + clientName + " ID:" + clientId);

                m_clientId=clientId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

/*            when user finishes the Amount, Tax or Category entry, auto save
 */
        txtAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard saves immediately and hides the keyboard; other actions
                // return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateReceipt();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtAmount.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        txtTaxPercent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateReceipt();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtTaxPercent.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        txtCategoryAuto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateReceipt();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtCategoryAuto.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });


        // Builds the hint from the "clientlabel" and "projectlabel" settings, for example "C and P
        // are optional".
        String CPnotes = String.format("%s and %s are optional",
                Prefs.Read(PDFCreatorMainActivity.this, "clientlabel"),
                Prefs.Read(PDFCreatorMainActivity.this, "projectlabel")
        );

        clientProjectNotes =  (TextView) findViewById(R.id.clientProjectNotes);
        clientProjectNotes.setText(CPnotes);

    }

    /**
     * The pager has a single page; the stored "startFragment" index is passed to setCurrentItem
     * after the adapter is attached.
     */
    private void setupViewPager(ViewPager viewPager) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int startFragment = preferences.getInt("startFragment", 0);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new create_image(), String.valueOf(getString(R.string.create_image)));
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_expense_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so Up gets the same validate-and-save path as the back
        // key.
        int id = item.getItemId();
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Delete only opens a confirmation dialog; the row is removed in its Yes handler.
        if (id == R.id.btnDelete) {
            DeleteEntry();
        }


        if (id == R.id.action_settings) {
            startActivity(new Intent(PDFCreatorMainActivity.this, UserSettingsActivity.class));
            overridePendingTransition(0, 0);
            // The editor closes when opening settings, with no save step.
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A valid form is saved and the screen closes through the upload result or finish. An
        // invalid one has already been deleted or reported by Validate, and then the temp folder
        // is cleared and the activity is popped.
        if (Validate()) {
            closeAndSave();

        } else {
            final UtilityFunctions util = new UtilityFunctions(this);
            File delFolder = new File(util.getPDFDirectory(this) + "/Pictures/.pdf_temp/");
            if (delFolder.exists()) {             // check the existence of folder
                // The temp folder is removed recursively through a shell command; if the command
                // can't be started the IOException is only printed and the folder stays.
                String deleteCmd = "rm -r " + delFolder;
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(deleteCmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            getSupportFragmentManager().popBackStack();
            // Resets the share-intent state so the next start opens page 0 and accepts a new share
            // intent.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("startFragment", 0).putBoolean("appStarted", true).apply();
            System.gc();
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    private void loadExpense() {
        //
        // Load the receipt info
        //


        Log.d(TAG, "START:LOADEXPENSE expenseId=" + m_ExpenseId);

        ReceiptRepo receiptRepo = new ReceiptRepo(this);

        // getReceiptById must return a row for a non-zero id; its fields are read right away.
        Receipt curReceipt = receiptRepo.getReceiptById(m_ExpenseId);

        m_clientId = curReceipt.ClientID;
        m_projectId = curReceipt.ProjectID;

        String strDescription = curReceipt.Description;
        m_remoteInvoiceId = curReceipt.RemoteInvoiceID;
        m_remoteExpenseId = curReceipt.RemoteExpenseID;
        m_IsFileOnCloud = curReceipt.IsFileOnCloud;
        m_IsDeleted = curReceipt.IsDeleted;

        // Values are formatted to two decimals in the default locale; for example 12.5 becomes
        // "12.50" or "12,50", which formatAmounts turns back into 12.5.
        String strAmount = String.format("%.2f",curReceipt.Amount);
        String strTax = String.format("%.2f",curReceipt.TaxAmount);
        String strTaxPercent = String.format("%.2f",curReceipt.TaxPercent);

        String strExpenseDate = curReceipt.ExpenseDate;

        m_Approved = curReceipt.Approved;
        m_StatusValue = curReceipt.Status;
        // Later checks overwrite earlier text, so an invoiced record shows the invoiced message
        // even if it is also approved or has a status above 0.
        if(m_StatusValue > 0) {
            txtLocked.setText("\uD83D\uDD12");
        }
        if(m_Approved == 1) {
            txtLocked.setText("🔒 This record has been approved");
        }
        if(m_remoteInvoiceId != 0) {
            txtLocked.setText("🔒 This record has been invoiced");
        }

        // update the screen
        txtAmount.setText(strAmount);
        txtCategoryAuto.setText(strDescription);
        txtReceiptDate.setText(strExpenseDate);
        txtTaxPercent.setText(strTaxPercent);
        txtTaxAmount.setText(strTax);

        UtilityFunctions util = new UtilityFunctions(this);
        String userId = Prefs.Read(PDFCreatorMainActivity.this,"userid");
        // The stored image is named receipt_<userid>_<expenseId>.jpg in the app files directory;
        // m_path and m_filename below hold the same path in two parts.
        String asb = util.getAppFilesDirectory(this) + "/receipt_" + userId + "_" + m_ExpenseId + m_imageExtension ;

        File src = new File(asb);

        m_path = util.getAppFilesDirectory(this).toString();
        m_filename = "receipt_" + userId + "_" + m_ExpenseId + m_imageExtension;

        if(src.exists()) {
            // With status 1 the stored image is copied into the temp slot, so the later save finds
            // it there and copies it back with the same name.
            if(m_Status == 1){
                // copy the image to the temp directory, if this call came from the camera
                Log.d(TAG, "SRC IMG Exists:" +  src.toString() );
                UtilityFunctions.copyFile(m_path +"/" + m_filename, util.getPDFDirectory(this) +"/Pictures/.pdf_temp/pdf_temp.jpg");
            }
        } else {
            Log.d(TAG, "NO IMG:" +  src.toString() );
        }
        // Locking runs after the fields are filled so their values stay visible while disabled.
        lockActivity();
        Log.d(TAG, "FIN: LOADEXPENSE expenseId=" + m_ExpenseId);
    }

    private void lockActivity() {
        // Any one of invoiced, approved or status above 0 disables date, category, amount, tax
        // percent and both spinners; the tax amount is disabled in all cases.
        if(m_remoteInvoiceId != 0 || m_Approved == 1 || m_StatusValue > 0)
        {
            // lock the date, amount and category
            txtReceiptDate.setEnabled(false);
            txtCategoryAuto.setEnabled(false);
            txtAmount.setEnabled(false);
            txtTaxPercent.setEnabled(false);
            txtReceiptDate.setBackgroundResource(R.drawable.edittext_bg_locked);
            txtCategoryAuto.setBackgroundResource(R.drawable.edittext_bg_locked);
            txtAmount.setBackgroundResource(R.drawable.edittext_bg_locked);
            txtTaxPercent.setBackgroundResource(R.drawable.edittext_bg_locked);

            client_spinner.setEnabled(false);
            project_spinner.setEnabled(false);
        }
    }

    /**
     * Writes the form to the database, attaching the temp image when one exists, and then closes
     * the screen or starts an upload. Any exception, such as a non-numeric "companyid" or "userid"
     * setting, is only logged and leaves the screen open with nothing saved.
     */
    private void saveExpense() {
        //
        // Save the receipt info to the DB
        //
        Log.d(TAG, "SAVE EXPENSE");

        String userId = Prefs.Read(PDFCreatorMainActivity.this,"userid");
        String companyId = Prefs.Read(PDFCreatorMainActivity.this,"companyid");

        try {

            // update the DB
            ReceiptRepo receiptRepo = new ReceiptRepo(this);
            Receipt curReceipt = new Receipt();


            Log.d(TAG, "txtAmount.getText().toString()=" + txtAmount.getText().toString());
            // The category view is looked up again before reading it; the reference is the same
            // control initExpenses found.
            txtCategoryAuto = (AutoCompleteTextView) findViewById(R.id.txtCategoryAuto);
            Log.d(TAG, "strCategory=" + txtCategoryAuto.getText().toString());


            String strCategory = txtCategoryAuto.getText().toString();
            UtilityFunctions util = new UtilityFunctions(this);
            // cleanSpecialChars runs before the quote swap below, so the stored description is the
            // cleaned text with apostrophes turned into backticks.
            strCategory = util.cleanSpecialChars(strCategory);

            String strReceiptDate = txtReceiptDate.getText().toString();

            // Empty or unparsable fields become 0 through formatAmounts; the tax amount is saved
            // as last shown, not recomputed here.
            double dblAmount = formatAmounts(txtAmount.getText().toString());
            double dblTaxAmount = formatAmounts(txtTaxAmount.getText().toString());
            double dblTaxPercent = formatAmounts(txtTaxPercent.getText().toString());
            Log.d(TAG, "    dblAmount=" + dblAmount);
            Log.d(TAG, " dblTaxAmount=" + dblTaxAmount);
            Log.d(TAG, "dblTaxPercent=" + dblTaxPercent);
            // deal with single quotes in the text
            String strDescription = strCategory.replace('\'', '`');
            String strUserId = userId;
            int m_intExpenseId = m_ExpenseId;
            int m_intRemoteExpenseId = m_remoteExpenseId;
            int m_intRemoteInvoiceId = m_remoteInvoiceId;
            int m_intClientId = m_clientId;
            int m_intProjectId = m_projectId;
            int m_intCompanyId = Integer.parseInt(companyId);
            int m_intUserId = Integer.parseInt(strUserId);

            curReceipt.ExpenseID = m_intExpenseId;
            curReceipt.RemoteExpenseID = m_intRemoteExpenseId;
            curReceipt.RemoteInvoiceID = m_intRemoteInvoiceId;
            curReceipt.ClientID = m_intClientId ;
            curReceipt.ProjectID = m_intProjectId ;
            curReceipt.CompanyID = m_intCompanyId;
            curReceipt.UserID = m_intUserId;
            curReceipt.ExpenseDate = strReceiptDate;
            curReceipt.Description = strDescription;
            curReceipt.Amount = dblAmount;
            curReceipt.TaxAmount = dblTaxAmount;
            curReceipt.TaxPercent = dblTaxPercent;
            curReceipt.IsDeleted = m_IsDeleted;
            curReceipt.IsFileOnCloud = m_IsFileOnCloud;
            // Synced is cleared on every save so the row counts as changed locally.
            curReceipt.Synced = 0;
            curReceipt.Approved = m_Approved;
            curReceipt.Status = m_StatusValue;

            final UtilityFunctions uf = new UtilityFunctions(this);
            String mPDFDirectory = uf.getPDFDirectory(this);

            // The temp image is copied over the stored receipt file before the row is written, so
            // Link names a file that exists.
            File src = new File(mPDFDirectory + "/Pictures/.pdf_temp/pdf_temp.jpg");
            Log.d("TEST", " SRC:" +  src);
            // if there is a file save it and flag it in the DB
            if(src.exists()) {
                String asb =  m_path +"/" + m_filename ;
                Log.d("TEST", "DEST:" +  asb);
                UtilityFunctions.copyFile(src.getAbsolutePath(), asb);
                curReceipt.Link = m_filename;
            } else {
                Log.d("TEST", " SRC DOESNT EXIST");
                curReceipt.Link = "";
            }

            // update the db
            receiptRepo.update(curReceipt,"local");

            // send the record to the server
            if(m_remoteInvoiceId == 0) {
                // Invoiced records are never uploaded. Otherwise an upload starts only when the
                // network is reachable, and the screen then closes only when
                // postExpenseUploadResult reports success.
                if (util.isInternetAvailable()) {
                    // if there is network connectivity then send the file to the server
                    ExpenseUpload myExpenseUpload = new ExpenseUpload(this);
                    myExpenseUpload.delegate = this;
                    myExpenseUpload.execute("1", String.valueOf(m_ExpenseId)); // Pass m_ExpenseId to the upload routine.
                } else {
                    // Without a network the row stays saved locally and the screen closes without
                    // an upload.
                    finish();
                }
            }else {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }

        } catch (Exception ex) {
            // Errors here are swallowed; the caller, closeAndSave, still goes on to delete the
            // temp image.
            Log.d(TAG, "ERROR:SAVEEXPENSE:" + ex.getMessage());
        }
    }
    /**
     * Saves and then deletes the temp image from Environment.getExternalStorageDirectory(); the
     * delete comes after saveExpense because the copy there reads the same file.
     */
    private void closeAndSave() {

        Log.d("TEST", "closeAndSave");
        saveExpense();

        File src = new File(Environment.getExternalStorageDirectory() + "/Pictures/.pdf_temp/pdf_temp.jpg");
        if(src.exists()) {
            src.delete();
            Log.d("TEST", "delete temp file");
        }


    }
    /**
     * Rewrites the current row from the form on every field exit or Done key, recomputing the tax
     * amount and showing it. It neither uploads nor closes the screen.
     */
    private void updateReceipt() {

        String userId = Prefs.Read(PDFCreatorMainActivity.this,"userid");
        String companyId = Prefs.Read(PDFCreatorMainActivity.this,"companyid");

        ReceiptRepo receiptRepo = new ReceiptRepo(PDFCreatorMainActivity.this);
        Receipt curReceipt = new Receipt();

        String strReceiptDate = this.txtReceiptDate.getText().toString();

        String strCategory = "";
        // A failure while reading the category is logged and the empty string is kept, so the save
        // still goes ahead.
        try{
            strCategory = txtCategoryAuto.getText().toString();
            } catch(Exception ex) {
            Log.d("TEST","EXCEPTION:" + ex.getMessage());
            }
        UtilityFunctions uf = new UtilityFunctions(PDFCreatorMainActivity.this);
        strCategory = uf.cleanSpecialChars(strCategory);

        // The amount is taken as tax-inclusive and the percent is backed out of it below.
        double dblAmount = formatAmounts(txtAmount.getText().toString());
        double dblTaxAmount = 0;

        double dblTaxPercent = formatAmounts(txtTaxPercent.getText().toString());
        if (dblTaxPercent > 0){
            // For example, amount 110 and percent 10 give 110 × 10 / 110 = 10.00 tax; a zero,
            // negative or unparsable percent gives 0 tax and is stored as 0.
            dblTaxAmount = dblAmount * dblTaxPercent / (100 + dblTaxPercent);
        } else {
            dblTaxPercent  = 0;
        }
        // Formatted in the default locale, matching the "0.00"/"0,00" checks in the focus
        // handlers.
        txtTaxAmount.setText(String.format("%.2f",dblTaxAmount));

        String strDescription = strCategory.replace('\'','`');

        String strUserId = userId;

        int m_intExpenseId = m_ExpenseId;
        int m_intRemoteExpenseId = m_remoteExpenseId;
        int m_intRemoteInvoiceId = m_remoteInvoiceId;
        int m_intClientId = m_clientId;
        int m_intProjectId = m_projectId;

        int m_intCompanyId = Integer.parseInt(companyId);
        int m_intUserId = Integer.parseInt(strUserId);

        curReceipt.ExpenseID = m_intExpenseId;
        curReceipt.RemoteExpenseID = m_intRemoteExpenseId;
        curReceipt.RemoteInvoiceID = m_intRemoteInvoiceId;
        curReceipt.ClientID = m_intClientId;
        curReceipt.ProjectID = m_intProjectId;
        curReceipt.CompanyID = m_intCompanyId;
        curReceipt.UserID = m_intUserId;
        curReceipt.ExpenseDate = strReceiptDate;
        curReceipt.Description = strDescription;
        curReceipt.Amount = dblAmount;
        curReceipt.TaxAmount = dblTaxAmount;
        curReceipt.TaxPercent = dblTaxPercent;
        curReceipt.IsDeleted = m_IsDeleted;
        curReceipt.IsFileOnCloud = m_IsFileOnCloud;
        curReceipt.Synced = 0;
        curReceipt.Approved = m_Approved;
        curReceipt.Status = m_StatusValue;

        // if the file does NOT exist for this record then set the file to blank
        File curFile = new File(m_path, m_filename);
        // Link is set only when the stored receipt file exists at m_path/m_filename; both are
        // empty for a new record unless the setters fill them.
        if(curFile.exists()) {
            curReceipt.Link=m_filename;
        } else {
            curReceipt.Link="";
        }
        Log.d(TAG, "updateReceipt ID:" + m_ExpenseId);
        // The "local" argument is passed on every update here and in saveExpense.
        receiptRepo.update(curReceipt,"local");

    }

    private void DeleteEntry() {
        final Context context = this;
        // Confirmation runs the delete in the Yes handler and shows a toast in the No handler;
        // dismissing the dialog any other way does neither.
        new AlertDialog.Builder(this, R.style.datepickerCustom)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // delete the entry
                                ReceiptRepo receiptRepo = new ReceiptRepo(PDFCreatorMainActivity.this);
                                // flag the item for deletion
                                m_IsDeleted = 1;
                                // perform a hard delete
                                receiptRepo.delete(m_ExpenseId);

                                // delete the receipt image file
                                UtilityFunctions uf = new UtilityFunctions(PDFCreatorMainActivity.this);
                                // Rebuilds the receipt_<userid>_<expenseId>.jpg path from the
                                // current settings to remove the stored image.
                                String userId = Prefs.Read(PDFCreatorMainActivity.this, "userid");
                                String asb = uf.getAppFilesDirectory(context) + "/receipt_" + userId + "_" + m_ExpenseId + m_imageExtension;
                                File pdfFile = new File(asb);
                                if (pdfFile.exists()) {
                                    Log.d(TAG, "DELETE IMG:" +  asb);
                                    pdfFile.delete();
                                }

                                // delete the temporary file
                                File tempFile = new File(Environment.getExternalStorageDirectory() + "/Pictures/.pdf_temp/pdf_temp.jpg");
                                if(tempFile.exists()) {
                                    tempFile.delete();
                                    Log.d(TAG, "DELETE TEMP IMAGE " + tempFile.toString());
                                }

                                // After the local delete an upload is started with the same
                                // arguments saveExpense uses, and with no network check; a
                                // successful result closes the screen.
                                ExpenseUpload myExpenseUpload = new ExpenseUpload(PDFCreatorMainActivity.this);
                                myExpenseUpload.delegate = PDFCreatorMainActivity.this;
                                myExpenseUpload.execute("1", String.valueOf(m_ExpenseId)); // Pass m_ExpenseId to the upload routine.

                                Toast.makeText(PDFCreatorMainActivity.this, "Record Deleted", Toast.LENGTH_SHORT).show();


                            }

                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Toast.makeText(PDFCreatorMainActivity.this, "Cancelled", Toast.LENGTH_SHORT).show();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    //validate the form
    private boolean Validate() {

        // Only the category and the amount are checked; both must be non-empty. Returns false when
        // either is missing, and in that case either removes a blank record or shows a toast
        // naming what is missing.
        boolean isSuccess =  true;   // return value from functions
        int intAmount;                      // temp value for parsed text box value
        double dblAmount;                   // temp value for parsed text box value
        String strCategory="";              //  category value
        String strAmount="";                //  amount value

        try {
            txtAmount = (EditText) findViewById(R.id.txtAmount);

            // get the fields
            txtCategoryAuto = (AutoCompleteTextView) findViewById(R.id.txtCategoryAuto);
            // The views are looked up again before being read, so this works even if the fields
            // were not yet assigned.
            strCategory = txtCategoryAuto.getText().toString();
            strAmount = txtAmount.getText().toString();

            String strErrors = "";

            // check to see if the user has entered a category
            if (strCategory.length() == 0) {
                strErrors = strErrors + "Please enter category" + "\n";
                isSuccess = false;
            }

            // check to see if the user has entered a amount
            if (strAmount.length() == 0) {
                strErrors = strErrors + "Please enter amount" + "\n";
                isSuccess = false;
            }
            // The cleanup below runs only on failure, when category or amount is empty.
            if ( isSuccess == false)
            {
                dblAmount = formatAmounts(strAmount);
                // The cast truncates, so an empty amount, "0" or "0.50" all give 0 and count as
                // blank.
                intAmount = (int) dblAmount;

                Log.d(TAG,"intAmount=" + intAmount) ;
                Log.d(TAG,"m_ExpenseId=" + m_ExpenseId) ;



//                  no amount and category so delete the blank record
                    if(strCategory.length() == 0 && intAmount == 0) {
                        // blank record so lets delete the receipt
                        ReceiptRepo receiptRepo = new ReceiptRepo(this);
                        // A blank record, with empty category and amount 0, is hard-deleted along
                        // with the temp image, so leaving an untouched new receipt leaves no row
                        // behind.
                        receiptRepo.delete(m_ExpenseId);

                        // delete the temporary file
                        File tempFile = new File(Environment.getExternalStorageDirectory() + "/Pictures/.pdf_temp/pdf_temp.jpg");
                        if(tempFile.exists()) {
                            tempFile.delete();
                            Log.d(TAG, "DELETE TEMP IMAGE " + tempFile.toString());
                        }

                        // return to the summary list
                        finish();
                        // This finish happens inside Validate; onBackPressed then still runs its
                        // own cleanup and back handling because false is returned.
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    } else {
                        // show the missing fields to the user
                        Toast.makeText(PDFCreatorMainActivity.this, strErrors, Toast.LENGTH_LONG).show();
                    }
            }

        } catch (Exception ex) {
            // Exceptions are only logged; isSuccess keeps whatever value it had reached.
            Log.d(TAG,"EXC1:" + ex.getMessage());

        }
        Log.d("TEST", "RETURN VALIDATE = " + isSuccess);
        return isSuccess;
    }


    /**
     * Builds a custom title bar on the framework ActionBar with the back button hidden and a touch
     * tint on the add button. getActionBar() must return a bar for this to run.
     */
    private void addActionBar() {
        // Set up your ActionBar
        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater li = LayoutInflater.from(this);
        View customView = li.inflate(R.layout.actionbar_expense, null);

        // load the title
        TextView text = (TextView)customView.findViewById(R.id.title_text);
        text.setText(getString(R.string.expense_label));
        text.setGravity(4);

        ImageButton btnBack = (ImageButton) customView.findViewById(R.id.btnBack);
        ImageButton btnAddNew = (ImageButton) customView.findViewById(R.id.btnNew);

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);


        btnAddNew.setBackgroundResource(R.drawable.button_border);
        btnBack.setBackgroundResource(R.drawable.button_border);

        // reset to back invisible since this is screen 1
        btnBack.setVisibility(View.INVISIBLE);

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        btnAddNew.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The tint is applied on touch down and cleared on up; returning false
                        // below lets the click listener still receive the touch.
                        btnAddNew.setColorFilter(Color.argb(255, 255, 255, 255)); // Dim the highlight
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        btnAddNew.clearColorFilter();
                        break;
                    }
                }
                return false;
            }

        });

    }

    /**
     * Holds pages and titles in two parallel lists whose indexes must stay aligned, which
     * addFragment ensures by adding to both together.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Pages must be added before the adapter is set on the pager, since the pager reads
         * getCount when attached.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }



    /**
     * Loads the client list from StudentRepo with the configured client label inserted at index 0
     * as id 0, then preselects the stored client by name when m_clientId is non-zero.
     */
    private void loadClientSpinnerData(Spinner clientSpinner) {

        // get the tag label
        String clientLabel = Prefs.Read(PDFCreatorMainActivity.this,"clientlabel");


        StudentRepo clientRepo = new StudentRepo(this);
        List<SpinnerObject> labels = clientRepo.getClientLabels(false);

        // add the label value to the 0 indexed element in the list
        labels.add(0,new SpinnerObject(0, clientLabel));

        // Creating adapter for spinner
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this,
                R.layout.spinner_item, labels);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        clientSpinner.setAdapter(dataAdapter);

        if(m_clientId != 0) {
            // set the current value

            String clientName = clientRepo.getClientName(m_clientId);
            // When the name isn't found, getClientIndex returns 0 and the label entry stays
            // selected.
            client_spinner.setSelection(getClientIndex(client_spinner, clientName));
        }

    }
    private void loadProjectSpinnerData(Spinner projectSpinner) {
        // get all projects from the db
        ProjectRepo projRepo = new ProjectRepo(this);
        List<SpinnerObject> labels = projRepo.getProjectList(false);

        String projectLabel = Prefs.Read(PDFCreatorMainActivity.this,"projectlabel");
        // The project label goes in at index 0 with id 0, the same arrangement as the client
        // spinner.
        labels.add(0, new SpinnerObject(0, projectLabel ));

        // Creating adapter for spinner
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(this, R.layout.spinner_item, labels);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        projectSpinner.setAdapter(dataAdapter);

        // Projects are matched by name through getClientIndex, which is generic over any spinner.
        if(m_projectId != 0) {
            String project = projRepo.getProject(m_projectId);
            project_spinner.setSelection(getClientIndex(project_spinner, project));
        }
    }

    /**
     * These accessors let other code read or replace the image name, folder and expense id that
     * updateReceipt and saveExpense use.
     */
    public void setM_filename(String m_filename) {
        this.m_filename = m_filename;
    }

    public String getM_filename() {
        return this.m_filename;
    }

    public void setM_path(String m_path) {
        this.m_path = m_path;
    }

    public String getM_path() {
        return this.m_path;
    }

    public void setM_ExpenseId(int m_ExpenseId) {
        this.m_ExpenseId = m_ExpenseId;
    }

    public int getM_ExpenseId() {
        return this.m_ExpenseId;
    }

    /**
     * Writes the chosen date into the receipt date text; saving reads it from there, so nothing
     * else holds the date.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        public  void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

            year = selectedYear;
            // DatePicker months are 0-based, so a selectedMonth of 2 becomes month 3 in the stored
            // text.
            month = selectedMonth + 1;
            day = selectedDay;

            String strSelectedDate = "";
            // The text is year, padded month and padded day joined with hyphens.
            strSelectedDate = year + "-" + UtilityFunctions.pad(month) + "-" + UtilityFunctions.pad(day);

            Log.d("TEST", " SELECTED DATE IS " + strSelectedDate);
            // The text is updated only while the picker view is on screen; otherwise the callback
            // changes only the fields.
            if (view.isShown()) {
                txtReceiptDate.setText(strSelectedDate);
            }
        }

    };

    /**
     * Builds the date dialog for DATE_DIALOG_ID and returns null for any other id. The custom
     * style is applied only on API 21 and up; below that style 0 is passed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        int style = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            style = R.style.datepickerCustom;
        }

        // The fields are reset to today, with the month left 0-based as DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        switch (id) {
            case DATE_DIALOG_ID:
                DatePickerDialog dpd = new DatePickerDialog(this,style, datePickerListener, year, month, day);
                dpd.setTitle(getString(R.string.date));

                // the dialog itself handles "done" so the date listener gets called
                dpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done), dpd);
                // Cancel has its own listener, so the dialog's own click handling, and with it
                // datePickerListener, does not run, and the date text is left as it was.
                dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            Log.d("TEST", "Cancel");
                    }
                });
                return  dpd;
        }
        return null;
    }

    /**
     * Scans the spinner items in order and returns the first index whose text matches ignoring
     * case; with no match, or a null name, it returns 0, the label entry.
     */
    private int getClientIndex(Spinner spinner, String myString){
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Called by ExpenseUpload. Success closes the screen; failure leaves it open with the row
     * already saved locally.
     */
    @Override
    public void postExpenseUploadResult(Boolean success){

        Log.d("NET", "postExpenseUploadResult = " + success);
        if(success) {
            // return to the summary list
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }

    }

    /**
     * Requests read access with its own request code when it is not yet granted; its result is
     * shown as a toast in onRequestPermissionsResult.
     */
    private void storagePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_ASK_STORAGE);
        }
    }

    /**
     * Requests the camera only when not yet granted; if it is already granted nothing is shown.
     */
    private void cameraPermission(){
        Log.d("TEST", "camera permission");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_ASK_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera and read-storage codes are handled; the write-storage request from
        // onCreate falls through with no toast.
        switch (requestCode) {
            case REQUEST_CODE_ASK_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(PDFCreatorMainActivity.this, "Camera Permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PDFCreatorMainActivity.this, "Camera Permission denied", Toast.LENGTH_SHORT).show();
                }
                // The camera case returns here, while the storage case reaches the end of the
                // switch; neither reaches the other case's code.
                return;
            }
            case REQUEST_CODE_ASK_STORAGE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(PDFCreatorMainActivity.this, "Storage Permission granted", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(PDFCreatorMainActivity.this, "Storage Permission denied", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Turns field text into a number: empty text gives 0, "12,50" becomes "12.50" and parses to
     * 12.5, and any text that fails to parse also gives 0 instead of throwing.
     */
    private double formatAmounts (String strValue) {
        double oResult = 0;
        try {
            if (strValue.length() > 0) {
                // Every comma becomes a point, so text holding both separators, such as
                // "1.234,56", fails to parse and the result is 0.
                strValue=strValue.replace(",", ".");
                oResult = Double.parseDouble(strValue);
            }
        } catch (Exception ex) {
            // just return
        }
        return oResult;
    }

}
