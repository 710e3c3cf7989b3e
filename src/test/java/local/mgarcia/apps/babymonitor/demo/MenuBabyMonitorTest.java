package local.mgarcia.apps.babymonitor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;

import local.mgarcia.apps.babymonitor.BMCangur;
import local.mgarcia.apps.babymonitor.BMWalkieTalkie;
import local.mgarcia.apps.babymonitor.Contactar;
import local.mgarcia.apps.babymonitor.ServeiCangur;
import local.mgarcia.apps.babymonitor.ServeiWalkieTalkie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The main menu as a user meets it: the first-run dialogs, the mode buttons by which service runs,
 * the demo reminder, the options menu and night mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuBabyMonitorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MenuBabyMonitor> controller;
	private ServiceController<ServeiWalkieTalkie> walkie;

	/**
	 * Robolectric resets preferences for each test, but not static fields, so the session count is
	 * reset here by hand.
	 */
	@Before
	public void newProcess() {
		// The session count is static: a new process starts it at zero.
		BabyMonitorApp.resetSessionCount();
	}

	@After
	public void leave() {
		// The menu and the service are torn down even after a test that failed midway. The idle
		// lets posted work run before the next test.
		if (controller != null) controller.pause().stop().destroy();
		if (walkie != null) walkie.destroy();
		idle();
	}

	// Job 1: each mode button opens its screen with its mode.
	@Test
	public void modeButtonsOpenTheirScreensWithTheirMode() {
		MenuBabyMonitor menu = openAccepted();
		// Mode 0 is checked against the -1 default in assertOpens, so the extra must actually be
		// present.
		assertOpens(menu, R.id.btnModeCangur, BMCangur.class, 0);
		assertOpens(menu, R.id.btnModeNado, BMWalkieTalkie.class, ServeiWalkieTalkie.modeListener);
		assertOpens(menu, R.id.btnModeResponsables, BMWalkieTalkie.class, ServeiWalkieTalkie.modeSender);
	}

	// Job 1: a running babysitter service hides the walkie-talkie buttons and their section.
	@Test
	public void runningBabysitterServiceHidesTheWalkieButtons() {
		running(ServeiCangur.class);
		MenuBabyMonitor menu = openAccepted();
		assertTrue(menu.findViewById(R.id.btnModeCangur).isShown());
		assertFalse(menu.findViewById(R.id.btnModeNado).isShown());
		assertFalse(menu.findViewById(R.id.btnModeResponsables).isShown());
		assertFalse(menu.findViewById(R.id.layout_menu_walkietalkie).isShown());
	}

	// Job 1: a running walkie service is bound; a waiting baby unit leaves only the baby button.
	@Test
	public void runningWalkieServiceIsBoundAndDecidesTheButtons() {
		// startCommand(flags 0, start id 1) runs the service as started. The binding below makes
		// the menu's bindService hand back this same instance.
		walkie = Robolectric.buildService(ServeiWalkieTalkie.class).create().startCommand(0, 1);
		ServeiWalkieTalkie service = walkie.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServeiWalkieTalkie.class), service.onBind(null));
		service.startSession(ServeiWalkieTalkie.canalWifi);
		// running() replaces the whole list of running services, so only the last class passed
		// counts as running.
		running(ServeiWalkieTalkie.class);

		MenuBabyMonitor menu = openAccepted();
		assertSame(service, menu.walkieService);
		assertFalse(menu.findViewById(R.id.layout_menu_cangur).isShown());
		assertTrue(menu.findViewById(R.id.btnModeNado).isShown());
		assertFalse(menu.findViewById(R.id.btnModeResponsables).isShown());
	}

	// Job 2: the licence, once accepted, leads to the novelties and the help, and is not asked
	// again for this version.
	@Test
	public void acceptedLicenceLeadsToNoveltiesAndHelpAndIsNotAskedAgain() {
		open();
		assertEquals(app.getString(R.string.dlg_Titol_Eula), title(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Only the start of the title is checked: the novelties title carries more text after the
		// newline.
		assertTrue(title(latestDialog()).startsWith(app.getString(R.string.dlg_Titol_Novetats) + "\n"));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.dlg_Titol_AjudaMenu), title(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		controller.pause().stop().destroy();

		// Reopening must add exactly one dialog, the help. The accepted licence and the novelties
		// are remembered in preferences and are not shown again.
		int shown = ShadowDialog.getShownDialogs().size();
		open();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.dlg_Titol_AjudaMenu), title(latestDialog()));
	}

	// Job 2, error path: cancelling the licence closes the app and shows nothing more.
	@Test
	public void cancelledLicenceClosesTheApp() {
		MenuBabyMonitor menu = open();
		AlertDialog licence = latestDialog();
		click(licence, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(menu.isFinishing());
		// The licence is still the latest dialog, which proves that nothing was shown after it.
		assertSame(licence, latestDialog());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_1", false));
	}

	// Job 3: after more than two counted sessions a mode (and the contact form) shows the
	// reminder instead; Continue and Buy each set the count back.
	@Test
	public void afterThreeCountedSessionsTheReminderShowsUntilContinueOrBuy() throws Exception {
		MenuBabyMonitor menu = openAccepted();
		// Three sessions of over three minutes each is more than the two the reminder allows.
		useBabyUnit(menu, 3);
		menu.findViewById(R.id.btnModeCangur).performClick();
		idle();
		AlertDialog reminder = latestDialog();
		assertEquals(app.getString(R.string.dlg_Titol_RecordatoriDemo), title(reminder));
		// While the reminder shows, the mode screen is not opened.
		assertNull(shadowOf(menu).getNextStartedActivity());
		click(reminder, DialogInterface.BUTTON_POSITIVE);
		// Continue sets the count back, so the same button now opens its screen directly.
		assertOpens(menu, R.id.btnModeCangur, BMCangur.class, 0);

		useBabyUnit(menu, 3);
		shadowOf(menu).clickMenuItem(R.id.opcio_actionbar_contactar);
		idle();
		// The app shows the same dialog instance again, so the earlier reference is reused.
		assertTrue(reminder.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());
		click(reminder, DialogInterface.BUTTON_NEGATIVE);
		assertNull("the store address is not decoded: Buy opens nothing", shadowOf(menu).getNextStartedActivity());
		assertOpens(menu, R.id.btnModeCangur, BMCangur.class, 0);
	}

	// Job 4: share sends a chooser with the subject and the text.
	@Test
	public void shareSendsAChooserWithSubjectAndText() {
		MenuBabyMonitor menu = openAccepted();
		shadowOf(menu).clickMenuItem(R.id.opcio_actionbar_compartirApp);
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.app_name_subtitolDemo), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share address passed as the format argument must match the one the app formats into
		// the text.
		assertEquals(app.getString(R.string.desc_opc_compartir, "http://share.example/app"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// Job 4: contact opens the form; help shows even after "don't show again"; Buy opens nothing.
	@Test
	public void contactOpensTheFormHelpAlwaysShowsAndBuyOpensNothing() {
		MenuBabyMonitor menu = openAccepted();
		shadowOf(menu).clickMenuItem(R.id.opcio_actionbar_contactar);
		assertEquals(Contactar.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// commit() writes synchronously, so the flag is set before the help item is clicked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("menu.ajuda", true).commit();
		AlertDialog before = latestDialog();
		shadowOf(menu).clickMenuItem(R.id.opcio_ajudamenu);
		idle();
		// Help must open a new dialog instance, even with "don't show again" set.
		assertTrue(before != latestDialog() && latestDialog().isShowing());
		assertEquals(app.getString(R.string.dlg_Titol_AjudaMenu), title(latestDialog()));

		shadowOf(menu).clickMenuItem(R.id.opcio_menucomprar);
		// Buy is reachable from both the overflow item and the action bar item; neither may start
		// anything.
		shadowOf(menu).clickMenuItem(R.id.opcio_actionbar_menucomprar);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	// Job 4: about shows the version and a text with its link; Rate opens nothing, Contact opens
	// the form.
	@Test
	public void aboutShowsVersionAndLinkWithRateAndContactButtons() {
		MenuBabyMonitor menu = openAccepted();
		shadowOf(menu).clickMenuItem(R.id.opcio_mes);
		idle();
		AlertDialog about = latestDialog();
		assertEquals(app.getString(R.string.app_name) + " v." + app.getString(R.string.versio), title(about));
		TextView text = about.findViewById(R.id.textSobre2);
		// At least one URLSpan means the about text holds a tappable link.
		assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);

		click(about, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(menu).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.opcio_mes);
		idle();
		// The reopened about dialog is the same instance, so the reference taken earlier still
		// works.
		click(about, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Contactar.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	// Job 9: with night mode on, a dark reading darkens the menu and a light one restores it.
	@Test
	public void nightModeDarkensTheMenuInTheDarkAndRestoresItInTheLight() throws Exception {
		// The preference and the light sensor must exist before the menu opens, because the menu
		// reads them when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("modeNocturn", true).commit();
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		sensors.addSensor(light);
		MenuBabyMonitor menu = openAccepted();
		View window = menu.getWindow().getDecorView();
		TextView title = menu.findViewById(R.id.etqTitolCangur);
		Drawable dayBackground = window.getBackground();
		int dayText = title.getCurrentTextColor();

		read(sensors, light, 3f);
		// A reading of 3 lux is dark: opaque black background and grey text.
		assertEquals(0xff000000, ((ColorDrawable) window.getBackground()).getColor());
		assertEquals(0xff888888, title.getCurrentTextColor());

		// The sensor is read once every 5 s; leaving and coming back reads it at once.
		controller.pause().resume();
		read(sensors, light, 200f);
		assertSame(dayBackground, window.getBackground());
		assertEquals(dayText, title.getCurrentTextColor());
	}

	private static void read(ShadowSensorManager sensors, Sensor light, float lux) throws InterruptedException {
		// This waits at most 200 × 10 ms = 2 s for the menu's listener. If none is registered, the
		// event reaches nobody and the assertions after it fail.
		for (int i = 0; i < 200 && sensors.getListeners().isEmpty(); i++) Thread.sleep(10);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build());
		idle();
	}

	/** Uses the baby unit from the menu, each time for more than the counted three minutes. */
	private void useBabyUnit(MenuBabyMonitor menu, int sessions) throws Exception {
		// The service is created and bound once, then reused on later calls.
		if (walkie == null) {
			walkie = Robolectric.buildService(ServeiWalkieTalkie.class).create().startCommand(0, 1);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServeiWalkieTalkie.class), walkie.get().onBind(null));
		}
		for (int i = 0; i < sessions; i++) {
			menu.findViewById(R.id.btnModeNado).performClick();
			// The baby unit is built from the intent the menu started, so it receives the MODE
			// extra.
			ActivityController<BMWalkieTalkie> babyUnit = Robolectric.buildActivity(BMWalkieTalkie.class, shadowOf(menu).getNextStartedActivity()).setup();
			// The start is set back before the unit closes, so the session measured at close lasts
			// over three minutes.
			sessionStartedMinutesAgo(3);
			babyUnit.pause().stop().destroy();
			idle();
		}
	}

	/**
	 * The app times a session with the wall clock, which Robolectric's clock does not move: the
	 * session's start is set back instead, as if the minutes had passed.
	 */
	private static void sessionStartedMinutesAgo(int minutes) throws Exception {
		Field start = BabyMonitorApp.class.getDeclaredField("darrerRecordatoriMinuts");
		start.setAccessible(true);
		// For 3 minutes the start moves back 3 × 60 × 1000 + 1000 = 181000 ms. The extra second
		// makes the session strictly longer than three minutes.
		start.setLong(null, start.getLong(null) - minutes * 60 * 1000L - 1000);
	}

	private static void running(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setServices(Collections.singletonList(info));
	}

	private MenuBabyMonitor open() {
		controller = Robolectric.buildActivity(MenuBabyMonitor.class).setup();
		idle();
		return controller.get();
	}

	/** Opens the menu and answers the first-run dialogs as a user does: licence, novelties, help. */
	private MenuBabyMonitor openAccepted() {
		MenuBabyMonitor menu = open();
		// This relies on fresh preferences, so that all three first-run dialogs appear in this
		// order.
		for (int i = 0; i < 3; i++) click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		return menu;
	}

	private static void assertOpens(MenuBabyMonitor menu, int button, Class<?> screen, int mode) {
		menu.findViewById(button).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		// The -1 default tells a missing MODE extra apart from mode 0.
		assertEquals(mode, opened.getIntExtra("MODE", -1));
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private static void idle() {
		// idle() runs only the tasks already due; it never moves the looper clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
