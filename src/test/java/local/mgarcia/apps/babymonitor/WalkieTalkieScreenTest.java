/*
 * Drives the walkie screen under Robolectric through a WalkieUnit, which opens the real
 * BMWalkieTalkie activity bound to a started ServeiWalkieTalkie. Each test first sets up the
 * simulated radios, permissions or preferences, then opens the unit. It acts on the UI through
 * switch slides, dialog buttons, menu items and keys, and checks what the screen and the service
 * report. Work posted to the main looper runs only when a test idles it. So each posting action is
 * followed by idle(), or by waitFor(), which polls up to 320 times at 25 ms.
 */
package local.mgarcia.apps.babymonitor;

import static local.mgarcia.apps.babymonitor.WalkieUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import local.mgarcia.apps.babymonitor.demo.MenuBabyMonitor;
import local.mgarcia.apps.babymonitor.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The walkie screen before any link: opening it from the menu, the choice of radio, the paired
 * devices, the radios switched off, the options menu and the volume keys.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieScreenTest {
	/**
	 * JUnit builds a new test object for each test, so each test gets its own unit, and stop()
	 * acts only on what that test opened.
	 */
	private final WalkieUnit unit = new WalkieUnit();

	/**
	 * Runs even after a failed test, so one test's peers, screen, service and integrity-check
	 * threads cannot act on the next test.
	 */
	@After
	public void stop() throws Exception {
		unit.stop();
	}

	private String text(int id) {
		return ((TextView) unit.screen.findViewById(id)).getText().toString();
	}

	private boolean wifiChosen() {
		// Reads the same default preferences the screen writes: true once the switch picks Wi-Fi,
		// and false after Bluetooth or when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(unit.app).getBoolean("tipusConnexioWalkieTalkie", false);
	}

	/**
	 * Starts from a real menu, so the intent under test carries the extras the menu itself adds;
	 * the click's work is posted, hence the idle before the started activity is read.
	 */
	private Intent openFromMenu(int button) {
		MenuBabyMonitor menu = Robolectric.buildActivity(MenuBabyMonitor.class).setup().get();
		menu.findViewById(button).performClick();
		WalkieUnit.idle();
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(BMWalkieTalkie.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void menuOpensTheBabyOrTheParentsUnitBoundToItsService() throws Exception {
		unit.open(openFromMenu(R.id.btnModeNado));
		assertEquals(ServeiWalkieTalkie.modeListener, BMWalkieTalkie.walkieMode);
		// Identity checks: the screen must hold the very service instance registered for binding
		// in open(), and the service must hold the screen's own handler.
		assertTrue("bound", unit.screen.service == unit.service && unit.service.uiHandler == unit.screen.uiHandler);
		assertEquals(unit.app.getString(R.string.etq_DispositiuNado), text(R.id.etqExtremWalkieTalkie));
		assertEquals(View.INVISIBLE, unit.screen.findViewById(R.id.walkietalkie_layoutBotonera).getVisibility());
		// demo: the countdown is shown
		assertEquals(unit.app.getString(R.string.tempsDemoRestant, "15:00"), text(R.id.etqTempsDemoWalkieTalkie));
		// The second open() overwrites the unit's fields, so the first screen and service are
		// destroyed here, and the @After stop() then ends only the second.
		unit.stop();

		unit.open(openFromMenu(R.id.btnModeResponsables));
		assertEquals(ServeiWalkieTalkie.modeSender, BMWalkieTalkie.walkieMode);
		assertEquals(unit.app.getString(R.string.etq_DispositiuResponsable), text(R.id.etqExtremWalkieTalkie));
		assertEquals(View.VISIBLE, unit.screen.findViewById(R.id.walkietalkie_layoutBotonera).getVisibility());
	}

	@Test
	public void selectorChoosesWifiOrBluetooth() throws Exception {
		unit.open(ServeiWalkieTalkie.modeSender);

		// slide() drags the switch from edge to edge and then idles, so the service and the
		// preferences are already updated when the asserts run.
		WalkieUnit.slide(unit.screen.connectionTypeSwitch, true);
		assertEquals(ServeiWalkieTalkie.canalWifi, unit.service.getChannelType());
		assertTrue(wifiChosen());
		assertEquals(View.INVISIBLE, unit.screen.findViewById(R.id.etqAvisTipusConnexio).getVisibility());

		WalkieUnit.slide(unit.screen.connectionTypeSwitch, false);
		assertEquals(ServeiWalkieTalkie.canalBluetooth, unit.service.getChannelType());
		assertFalse(wifiChosen());
		assertEquals(View.VISIBLE, unit.screen.findViewById(R.id.etqAvisTipusConnexio).getVisibility());
	}

	@Test
	public void parentsPickTheBabyAmongThePairedBluetoothDevices() throws Exception {
		// The permission is granted before the adapter is used, since recent Android versions
		// require BLUETOOTH_CONNECT for name and bonded-device calls.
		shadowOf(unit.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice nado = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(nado).setName("Nado");
		// The pairing is set before open(); with a single bonded device, index 0 of the list shown
		// after the slide must be this one.
		shadowOf(adapter).setBondedDevices(Collections.singleton(nado));
		unit.open(ServeiWalkieTalkie.modeSender);

		WalkieUnit.slide(unit.screen.connectSwitch, true);
		AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nado", devices.getListView().getAdapter().getItem(0));
		shadowOf(devices).clickOnItem(0);
		WalkieUnit.idle();
		assertEquals("Nado", unit.service.getRemoteName());
		assertEquals(ServeiWalkieTalkie.canalBluetooth, unit.service.getChannelType());
		assertTrue(unit.service.getLinkState() != 0);
	}

	@Test
	public void wifiOffIsOfferedAndOnceUpTheParentsAreAskedForThePin() throws Exception {
		WifiManager wifi = (WifiManager) unit.app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// Commits tipusConnexioWalkieTalkie true, read as Wi-Fi the same way wifiChosen() reads
		// it, and connexioAutomaticaWifi false before open(). With the radio off, the slide must
		// first offer to enable it.
		unit.preference("tipusConnexioWalkieTalkie", true).preference("connexioAutomaticaWifi", false).open(ServeiWalkieTalkie.modeSender);

		WalkieUnit.slide(unit.screen.connectSwitch, true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(unit.app.getString(R.string.dlg_Desc_ActivarWifi), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WalkieUnit.idle();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(unit.screen.wifiWaitDialog.isShowing());

		// wifiOn() only sets the simulated state and sends no broadcast, so the test sends
		// CONNECTIVITY_ACTION itself, after the state is set, so the receiver finds the network
		// connected.
		unit.wifiOn();
		unit.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// waitFor gives up silently after 8 s, so the assertNull below is what fails if the wait
		// dialog never closes.
		waitFor(() -> unit.screen.wifiWaitDialog == null);
		assertNull(unit.screen.wifiWaitDialog);
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pin.isShowing());
		assertEquals(unit.app.getString(R.string.dlg_Desc_pinConnexio), shadowOf(pin).getMessage().toString());
	}

	@Test
	public void bluetoothOffIsOfferedAndOnceOnTheBabyWaits() throws Exception {
		shadowOf(unit.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter.getDefaultAdapter().disable();
		unit.open(ServeiWalkieTalkie.modeListener);

		WalkieUnit.slide(unit.screen.connectSwitch, true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(unit.app.getString(R.string.dlg_Desc_ActivarBluetooth), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WalkieUnit.idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// The state change is broadcast by hand with STATE_ON so the screen's receiver sees the
		// radio come on; link state 1 is the same value babyWaits() waits for.
		unit.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		waitFor(() -> unit.service.getLinkState() == 1);
		assertEquals(1, unit.service.getLinkState());
		assertEquals(ServeiWalkieTalkie.canalBluetooth, unit.service.getChannelType());
		assertNull(unit.screen.wifiWaitDialog);
	}

	@Test
	public void optionsMenuOpensSettingsListsRadiosAndHelp() throws Exception {
		unit.open(ServeiWalkieTalkie.modeListener);

		shadowOf(unit.screen).clickMenuItem(R.id.opcio_action_preferencies);
		Intent settings = shadowOf(unit.app).getNextStartedActivity();
		assertEquals(Preferencies.class.getName(), settings.getComponent().getClassName());
		assertEquals(2, settings.getIntExtra("MODE", 0));
		assertEquals(ServeiWalkieTalkie.modeListener, settings.getIntExtra("MODE_WALKIETALKIE", 0));

		shadowOf(unit.screen).clickMenuItem(R.id.opcio_gestionargravacions);
		assertEquals(LlistaGravacions.class.getName(), shadowOf(unit.app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(unit.screen).clickMenuItem(R.id.opcio_gestionarmusiques);
		assertEquals(LlistaMusiques.class.getName(), shadowOf(unit.app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(unit.screen).clickMenuItem(R.id.configurar_wifi);
		// Wi-Fi settings are started for a result from the screen and so are read from the
		// activity's shadow, while Bluetooth settings are read from the application's started
		// activities.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(unit.screen).getNextStartedActivityForResult().intent.getAction());
		shadowOf(unit.screen).clickMenuItem(R.id.configurar_bluetooth);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(unit.app).getNextStartedActivity().getAction());

		shadowOf(unit.screen).clickMenuItem(R.id.opcio_ajudawalkietalkie);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(unit.app.getString(R.string.dlg_Titol_AjudaWalkieTalkie), shadowOf(help).getTitle().toString());
	}

	@Test
	public void volumeKeysOnTheBabyUnitSetItsVolume() throws Exception {
		unit.open(ServeiWalkieTalkie.modeListener);
		AudioManager audio = (AudioManager) unit.app.getSystemService(Context.AUDIO_SERVICE);
		// Uses the same integer arithmetic as the level set below, turned back into a percentage.
		// With a maximum of 15: 15*60/100 = 9 and 9*100/15 = 60. With a maximum of 7: 7*60/100 = 4
		// and 4*100/7 = 57. So the expected value follows the truncation rather than being a flat
		// 60.
		int percent = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, 0);

		unit.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		unit.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(percent, unit.screen.volumeSeekBar.getProgress());
		assertEquals(percent, unit.service.getVolumeLevel());
	}
}
