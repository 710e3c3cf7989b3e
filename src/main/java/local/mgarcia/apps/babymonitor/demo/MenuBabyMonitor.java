/*
 * Main menu that starts the cangur mode and the two walkie-talkie modes, hiding any that conflict
 * with a running service. onResume asks ServiceStatusChecker what runs; if only the walkie service
 * runs, it binds, and WalkieServiceConnection sets the busy flags before calling updateButtons.
 * Otherwise updateButtons runs at once. Every mode launch goes through startModeActivity, which in
 * demo mode shows the reminder once BabyMonitorApp's session counter exceeds 2. The menu also
 * shows the EULA once per instance, a subtitle, a preference-driven night overlay, and about,
 * share, help and buy options.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.Contactar;
import local.mgarcia.apps.babymonitor.ServeiWalkieTalkie;
import local.mgarcia.apps.babymonitor.ServiceStatusChecker;
import local.mgarcia.apps.babymonitor.ThemeSwitcher;
import local.mgarcia.apps.dialogs.ConfirmDialog;
import local.mgarcia.apps.dialogs.EulaDialog;

/**
 * Main menu view.
 * 
 * It enables the available modes depending on which services are running.
 */
public class MenuBabyMonitor extends ActionBarActivity
{
	private static final String TAG = MenuBabyMonitor.class.getSimpleName();
	
	/**
	 * Static so that RateDialogListener can read it; recomputed on every onResume from the two
	 * BabyMonitorApp flags.
	 */
	static boolean demoMode = true;
	
	Button cangurButton;
	Button nadoButton;
	Button responsablesButton;

	LinearLayout cangurLayout;
	LinearLayout walkieLayout;

	BabyMonitorApp app;
	/**
	 * Because they are final with constant initializers, these are compile-time constants and can
	 * serve as case labels in onCreateDialog.
	 */
	private final int DIALOG_ABOUT = 1;
	private final int DIALOG_REMINDER = 2;
	/**
	 * True when the checker reported the cangur service running at the last onResume. It disables
	 * both walkie buttons.
	 */
	private boolean cangurRunning = false;

	private ThemeSwitcher nightOverlay;
	
	/**
	 * Set only by WalkieServiceConnection, from the bound walkie service's link state and mode;
	 * both flags are cleared at the start of each onResume.
	 */
	boolean cangurActive = false;
	boolean walkieActive = false;

	private boolean initialized = false;

	/**
	 * Created once in the constructor, so the same object goes to bindService and to every
	 * unbindService call, as Android requires.
	 */
	ServiceConnection walkieConnection;
	ServeiWalkieTalkie walkieService = null;

	private boolean nightMode = false;

	/************************************************************************************************************************/
	/** onCREATE **/
	/************************************************************************************************************************/
	public MenuBabyMonitor()
	{
		this.walkieConnection = new WalkieServiceConnection(this);
	}
	
	@Override
	public void onCreate(final Bundle insta)
	{
		super.onCreate(insta);
		setContentView(R.layout.menu);
		cangurButton = (Button) findViewById(R.id.btnModeCangur);
		cangurButton.setOnClickListener(cangurListener);
		nadoButton = (Button) findViewById(R.id.btnModeNado);
		nadoButton.setOnClickListener(nadoListener);
		responsablesButton = (Button) findViewById(R.id.btnModeResponsables);
		responsablesButton.setOnClickListener(responsablesListener);

		this.cangurLayout = (LinearLayout) findViewById(R.id.layout_menu_cangur);
		this.walkieLayout = (LinearLayout) findViewById(R.id.layout_menu_walkietalkie);

		/* Fonts */
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
		TextView titolCangur = (TextView) findViewById(R.id.etqTitolCangur);
		titolCangur.setTypeface(typeface);
		TextView titolWalkie = (TextView) findViewById(R.id.etqTitolWalkieTalkie);
		titolWalkie.setTypeface(typeface);

		/* Orientation */
		boolean applyPortrait = true;
		local.mgarcia.apps.util.ScreenHelper helper = new local.mgarcia.apps.util.ScreenHelper(getApplicationContext());
		switch(helper.getScreenLayout())
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				applyPortrait = false; break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				applyPortrait = true; break;
		}
		if(applyPortrait && helper.isAutoRotateEnabled())
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/************************************************************************************************************************/
	/** onRESUME **/
	/************************************************************************************************************************/
	@Override
	protected void onResume()
	{
		ServiceStatusChecker checker = new ServiceStatusChecker(getApplicationContext());
		super.onResume();
		
		// Cleared before any check, so flags from an earlier resume cannot keep buttons hidden;
		// only a fresh service connection sets them again.
		cangurActive = false;
		walkieActive = false;
		
		this.cangurRunning = checker.isRunning(".ServeiCangur");
		
		// Binds only when the walkie service runs without the cangur service. The connection
		// callback calls updateButtons later, so until it arrives the buttons keep their previous
		// state.
		if(!this.cangurRunning && checker.isRunning(".ServeiWalkieTalkie"))
			bindService(new Intent(MenuBabyMonitor.this, ServeiWalkieTalkie.class), this.walkieConnection, Context.BIND_AUTO_CREATE);
		else
			this.updateButtons();

		if(!initialized)
		{
			this.initialized = true;
			
			// The EULA result goes to LicenseCallback, which may chain NoveltiesDialog and then
			// the help dialog.
			EulaDialog eula = new EulaDialog(this, new LicenseCallback(this));
			eula.show();
		}

		this.app = (BabyMonitorApp) this.getApplicationContext();
		// With both flags at their initial value of true, this is false || true, so demoMode is
		// true.
		demoMode = !app.isTrialActive() || app.isPromoActive();
		
		// With readAgain false, defaults from R.xml.preferencies are written only if they were
		// never applied, so values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferencies, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		nightMode = prefs.getBoolean("modeNocturn", false);

		ActionBar ab = getSupportActionBar();
		if(demoMode)
			ab.setSubtitle(R.string.app_name_subtitolDemo);
		else
			ab.setSubtitle(R.string.app_name_subtitolFull);
		
		// The overlay is released whenever night mode is off, so a later resume that finds the
		// preference on creates it again here.
		if(nightOverlay == null)
			nightOverlay = new ThemeSwitcher(this.getApplicationContext(), this, R.id.layout_root_menu, 
					getResources().getColor(R.color.fonsActionBar));
		
		if(nightMode)
			nightOverlay.setNightMode(true);
		else
		{
			nightOverlay.setNightMode(false);
			nightOverlay.applyTheme(false);
			nightOverlay = null;
		}
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Switches the overlay off while paused; onResume switches it on again if the preference
		// is still set.
		if(nightOverlay != null)
			nightOverlay.setNightMode(false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// The walkie listeners may already have unbound, or the service may never have been
			// bound; unbindService then throws IllegalArgumentException, which is swallowed here.
			unbindService(this.walkieConnection);
		}
		catch(Exception ignore) {}

		if(nightOverlay != null)
		{
			nightOverlay.setNightMode(false);
			nightOverlay.applyTheme(false);
			nightOverlay = null;
		}
	}

	/**
	 * Derives each control from cangurRunning, cangurActive and walkieActive. Example: a linked
	 * walkie service in sender mode sets walkieActive, so the cangur and first walkie buttons turn
	 * off and only the second walkie button stays. With the cangur service running, only the
	 * cangur button remains.
	 */
	final void updateButtons()
	{
		cangurButton.setEnabled(!cangurActive && !walkieActive);
		nadoButton.setEnabled(!walkieActive && !cangurRunning);
		if(nadoButton.isEnabled())
			nadoButton.setVisibility(View.VISIBLE);
		else
			nadoButton.setVisibility(View.INVISIBLE);
		responsablesButton.setEnabled(!cangurActive && !cangurRunning);
		if(responsablesButton.isEnabled())
			responsablesButton.setVisibility(View.VISIBLE);
		else
			responsablesButton.setVisibility(View.INVISIBLE);
		
		// The cangur button itself is never hidden; its enclosing layout is hidden instead.
		if(cangurButton.isEnabled())
			this.cangurLayout.setVisibility(View.VISIBLE);
		else
			this.cangurLayout.setVisibility(View.INVISIBLE);

		// The walkie section stays visible while at least one of its two buttons is enabled.
		if(nadoButton.isEnabled() || responsablesButton.isEnabled())
			this.walkieLayout.setVisibility(View.VISIBLE);
		else
			this.walkieLayout.setVisibility(View.INVISIBLE);
		
	}

	private View.OnClickListener cangurListener = new CangurClickListener(this);
	private View.OnClickListener nadoListener = new WalkieFirstModeListener(this);
	private View.OnClickListener responsablesListener = new WalkieSecondModeListener(this);

	/**
	 * Every mode and the contact option pass through here. In demo mode, a session count of 3 or
	 * more shows DIALOG_REMINDER and starts nothing. Otherwise the chosen activity starts with the
	 * mode in the MODE extra.
	 */
	void startModeActivity(Class activitat, int mode)
	{
		if(demoMode)
		{
			if(BabyMonitorApp.getSessionCount() > 2)
			{
				// showDialog builds the dialog through onCreateDialog the first time and reuses it
				// afterwards.
				this.showDialog(this.DIALOG_REMINDER);
				return;
			}
		}
		Intent i = new Intent();
		i.setClass(MenuBabyMonitor.this, activitat);
		i.putExtra("MODE", mode);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_demo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean processed = true;
		switch(item.getItemId())
		{
			case R.id.opcio_actionbar_menucomprar:
			case R.id.opcio_menucomprar:
				openBuyPage();
				break;
			case R.id.opcio_actionbar_compartirApp:
				// The subject is the app name followed by the demo subtitle; the body is a format
				// resource filled with a share address.
				String assumpte = String.format(this.getResources().getString(R.string.app_name));
				assumpte += " " + String.format(this.getResources().getString(R.string.app_name_subtitolDemo));
				String cosMissatge = this.getResources().getString(R.string.desc_opc_compartir);
				cosMissatge = String.format(cosMissatge, "http://share.example/app");

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, assumpte);
				i.putExtra(Intent.EXTRA_TEXT, cosMissatge);
				
				startActivity(Intent.createChooser(i, this.getResources().getString( R.string.opc_compartir)));
				
				break;
			case R.id.opcio_actionbar_contactar:
				// Goes through startModeActivity, so the demo reminder can block it, and Contactar
				// receives MODE 0.
				startModeActivity(Contactar.class, 0);
				break;
			case R.id.opcio_mes:
				showDialog(DIALOG_ABOUT);
				break;
			case R.id.opcio_ajudamenu:
				ConfirmDialog ajuda = new ConfirmDialog(this, true);
				ajuda.show(R.string.dlg_Titol_AjudaMenu, R.string.dlg_Desc_AjudaMenu, "menu.ajuda");
				break;
			default:
				processed = false;
		}
		return processed;
	}

	@Override
	protected Dialog onCreateDialog(int dlgId)
	{
		Dialog dialeg = null;
		LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());

		switch(dlgId)
		{
		case DIALOG_ABOUT:
			View modalAbout = inflater.inflate(R.layout.sobre, null);
			// The about text is a format resource filled with a store name, rendered through
			// HtmlUtils.toHtml with LinkMovementMethod so that its links respond.
			String desc = this.getString(R.string.txtSobre, "Google Play");
			/* Hyperlink */
			TextView aboutText = (TextView) modalAbout.findViewById(R.id.textSobre2);
			aboutText.setMovementMethod(LinkMovementMethod.getInstance());
			aboutText.setClickable(false);
			aboutText.setLongClickable(false);
			aboutText.setText(local.mgarcia.apps.util.HtmlUtils.toHtml(desc));
			// In the about dialog, OK does nothing beyond the default dismiss, the negative button
			// opens a rating URI, and the neutral button opens Contactar.
			dialeg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher_demo)
				.setTitle(this.getText(R.string.app_name) + " v." + this.getText(R.string.versio))
				.setView(modalAbout)
				.setPositiveButton(android.R.string.ok, new NeutralDialogListener(this))
				.setNegativeButton(R.string.puntuar, new RateDialogListener(this))
				.setNeutralButton(R.string.contactar, new ContactDialogListener(this))
				.create();
			break;
		case DIALOG_REMINDER:
			// Not cancelable, so it closes only through its buttons, and both buttons reset the
			// session counter.
			dialeg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog)
				.setTitle(this.getText(R.string.dlg_Titol_RecordatoriDemo))
				.setMessage(this.getText(R.string.dlg_Desc_RecordatoriDemo))
				.setCancelable(false)
				.setPositiveButton(R.string.continuar, new ReminderContinueListener(this))
				.setNegativeButton(R.string.comprar, new ReminderBuyListener(this))
				.create();
			break;
		}
		return dialeg;
	}

	/**
	 * Shared by the buy menu items and ReminderBuyListener. It decodes a Base64 string into a URI
	 * and opens it, ignoring any failure, such as no app to handle the URI.
	 */
	final void openBuyPage()
	{
		try
		{
			Uri mu = Uri.parse(new String(local.mgarcia.apps.a.Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA==")));
			Intent u = new Intent(Intent.ACTION_VIEW, mu);
			startActivity(u);
		}
		catch(Exception ignore) {}
	}
}
